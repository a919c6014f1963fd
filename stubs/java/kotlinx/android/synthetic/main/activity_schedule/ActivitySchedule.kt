// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_schedule.
package kotlinx.android.synthetic.main.activity_schedule

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.widget.calendarView.RobotoCalendarViewNew

// base_menu is the toolbar button of activity_base, which holds the page
val Activity.base_menu: ImageView get() = findViewById(R.id.base_menu)
val Activity.calend_schedule: RobotoCalendarViewNew get() = findViewById(R.id.calend_schedule)
val Activity.tv_date_schedule: TextView get() = findViewById(R.id.tv_date_schedule)
val Activity.tv_intime_schedule: TextView get() = findViewById(R.id.tv_intime_schedule)
val Activity.tv_outtime_schedule: TextView get() = findViewById(R.id.tv_outtime_schedule)
val Activity.tv_work_schedule: TextView get() = findViewById(R.id.tv_work_schedule)
val Activity.tv_type_schedule: TextView get() = findViewById(R.id.tv_type_schedule)
val Activity.btn_schedule: View get() = findViewById(R.id.btn_schedule)
