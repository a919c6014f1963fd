// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_attendance_detail.
package kotlinx.android.synthetic.main.activity_attendance_detail

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

/**
 * Each read calls findViewById; Kotlin Android Extensions cached activity views instead.
 */
val Activity.rlv_attendance: RecyclerView get() = findViewById(R.id.rlv_attendance)
val Activity.ll_scwu: View get() = findViewById(R.id.ll_scwu)
val Activity.refresh_attendance: TwinklingRefreshLayout get() = findViewById(R.id.refresh_attendance)
val Activity.tv_date_attendance: TextView get() = findViewById(R.id.tv_date_attendance)
