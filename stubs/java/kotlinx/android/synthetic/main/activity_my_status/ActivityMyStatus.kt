// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_my_status.
package kotlinx.android.synthetic.main.activity_my_status

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

val Activity.refreshLayout: TwinklingRefreshLayout get() = findViewById(R.id.refreshLayout)
val Activity.recyclerview: RecyclerView get() = findViewById(R.id.recyclerview)
val Activity.placeholderInclude: View get() = findViewById(R.id.placeholderInclude)
val Activity.approvedRejectedLayout: View get() = findViewById(R.id.approvedRejectedLayout)
val Activity.indicatorLeft: View get() = findViewById(R.id.indicatorLeft)
val Activity.indicatorRight: View get() = findViewById(R.id.indicatorRight)
// refresh is the toolbar button of activity_base, which holds the page
val Activity.refresh: View? get() = findViewById(R.id.refresh)
val Activity.tv_approve_ms: TextView get() = findViewById(R.id.tv_approve_ms)
val Activity.tv_reject_ms: TextView get() = findViewById(R.id.tv_reject_ms)
val Activity.pendingRadio: View get() = findViewById(R.id.pendingRadio)
val Activity.approvalsRadio: View get() = findViewById(R.id.approvalsRadio)
