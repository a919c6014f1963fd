// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_notify_list.
package kotlinx.android.synthetic.main.activity_notify_list

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

// refresh is the toolbar button of activity_base, which holds the page
val Activity.refresh: ImageView get() = findViewById(R.id.refresh)
val Activity.notificationTwinklingRefreshlayout: TwinklingRefreshLayout get() = findViewById(R.id.notificationTwinklingRefreshlayout)
val Activity.notificationRecyclerView: RecyclerView get() = findViewById(R.id.notificationRecyclerView)
val Activity.ll_scwu: View get() = findViewById(R.id.ll_scwu)
