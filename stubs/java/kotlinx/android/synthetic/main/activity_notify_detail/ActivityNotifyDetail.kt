// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_notify_detail.
package kotlinx.android.synthetic.main.activity_notify_detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

// refresh is the toolbar button of activity_base, which holds the page
val Activity.refresh: ImageView get() = findViewById(R.id.refresh)
/**
 * Each read calls findViewById anew and a missing view throws on the non-null type, where Kotlin
 * Android Extensions cached activity views and passed null through.
 */
val Activity.profileImage: ImageView get() = findViewById(R.id.profileImage)
val Activity.emplyoyeeName: TextView get() = findViewById(R.id.emplyoyeeName)
val Activity.type1Text: TextView get() = findViewById(R.id.type1Text)
val Activity.type2Text: TextView get() = findViewById(R.id.type2Text)
val Activity.date1: TextView get() = findViewById(R.id.date1)
val Activity.time1: TextView get() = findViewById(R.id.time1)
val Activity.date2: TextView get() = findViewById(R.id.date2)
val Activity.time2: TextView get() = findViewById(R.id.time2)
val Activity.imgSplit: View get() = findViewById(R.id.imgSplit)
val Activity.time1Layout: View get() = findViewById(R.id.time1Layout)
val Activity.time2Layout: View get() = findViewById(R.id.time2Layout)
val Activity.twinklingRefresh: TwinklingRefreshLayout get() = findViewById(R.id.twinklingRefresh)
val Activity.notifyDetailRecyclerview: RecyclerView get() = findViewById(R.id.notifyDetailRecyclerview)
val Activity.placeholderInclude: View get() = findViewById(R.id.placeholderInclude)
val Activity.deleteButton: View get() = findViewById(R.id.deleteButton)
