// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.hedan.piechart_library.PieChartView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

/**
 * Each read calls findViewById, and a missing id throws on the non-null type; Kotlin Android
 * Extensions cached views and let null through.
 */
val Activity.ll_recent: LinearLayout get() = findViewById(R.id.ll_recent)
val Activity.img_click: TextView get() = findViewById(R.id.img_click)
val Activity.tv_title_main: TextView get() = findViewById(R.id.tv_title_main)
val Activity.rb_house_check_1: RadioButton get() = findViewById(R.id.rb_house_check_1)
val Activity.rb_house_check_2: RadioButton get() = findViewById(R.id.rb_house_check_2)
val Activity.pieView: PieChartView get() = findViewById(R.id.pieView)
val Activity.twinklingRefreshLayout: TwinklingRefreshLayout get() = findViewById(R.id.twinklingRefreshLayout)
val Activity.rlvRecordMain: RecyclerView get() = findViewById(R.id.rlvRecordMain)
val Activity.mMapView: MapView get() = findViewById(R.id.mMapView)

// Views of activity_base (the frame BaseActivity puts activity_main in), used through this import.
val Activity.base_title: TextView? get() = findViewById(R.id.base_title)
val Activity.base_menu: ImageView? get() = findViewById(R.id.base_menu)
