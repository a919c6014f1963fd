// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_profile.
package kotlinx.android.synthetic.main.activity_profile

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.widget.WeekNavigationView

// base_menu and refresh are the toolbar buttons of activity_base, which holds the page
val Activity.base_menu: ImageView get() = findViewById(R.id.base_menu)
/**
 * Each read searches anew and throws if the view is absent; Kotlin Android Extensions cached
 * activity views and let null through.
 */
val Activity.refresh: ImageView get() = findViewById(R.id.refresh)
val Activity.layout_navigation: WeekNavigationView get() = findViewById(R.id.layout_navigation)
val Activity.img_head_pf: ImageView get() = findViewById(R.id.img_head_pf)
val Activity.tv_htime_pf: TextView get() = findViewById(R.id.tv_htime_pf)
val Activity.tv_mtime_pf: TextView get() = findViewById(R.id.tv_mtime_pf)
val Activity.tv_name_pf: TextView get() = findViewById(R.id.tv_name_pf)
val Activity.tv_workno_pf: TextView get() = findViewById(R.id.tv_workno_pf)
val Activity.tv_department_pf: TextView get() = findViewById(R.id.tv_department_pf)
val Activity.tv_desig_pf: TextView get() = findViewById(R.id.tv_desig_pf)
val Activity.tv_ads_pf: TextView get() = findViewById(R.id.tv_ads_pf)
val Activity.tv_worktime_pf: TextView get() = findViewById(R.id.tv_worktime_pf)
val Activity.tv_remaining_pf: TextView get() = findViewById(R.id.tv_remaining_pf)
val Activity.tv_overtime_pf: TextView get() = findViewById(R.id.tv_overtime_pf)
