// Stands in for the removed Kotlin Android Extensions synthetic views of layout dialog_punch (on a View).
package kotlinx.android.synthetic.main.dialog_punch.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.widget.spinner.NiceSpinner

/**
 * Each getter declares a non-null type, so an id that is missing from the receiver's view tree
 * throws here. The plugin's synthetic properties have platform types and give null instead.
 */
val View.attPunchLayout: LinearLayout get() = findViewById(R.id.attPunchLayout)
val View.outdoorPunchLayout: LinearLayout get() = findViewById(R.id.outdoorPunchLayout)
val View.lineContainer: LinearLayout get() = findViewById(R.id.lineContainer)
val View.scheduleNameLayout: LinearLayout get() = findViewById(R.id.scheduleNameLayout)
val View.punchGroup: RadioGroup get() = findViewById(R.id.punchGroup)
val View.attPunchRadio: RadioButton get() = findViewById(R.id.attPunchRadio)
val View.tv_isforce_wc: TextView get() = findViewById(R.id.tv_isforce_wc)
val View.tv_isforce_fk: TextView get() = findViewById(R.id.tv_isforce_fk)
val View.tv_isforce_photo: TextView get() = findViewById(R.id.tv_isforce_photo)
val View.errorText: TextView get() = findViewById(R.id.errorText)
val View.spinner_wordcode: NiceSpinner get() = findViewById(R.id.spinner_wordcode)
val View.spinner_function: NiceSpinner get() = findViewById(R.id.spinner_function)
val View.scheduleTypeSpinner: NiceSpinner get() = findViewById(R.id.scheduleTypeSpinner)
val View.outdoor_spinner_function: NiceSpinner get() = findViewById(R.id.outdoor_spinner_function)
val View.scheduleNameSpinner: NiceSpinner get() = findViewById(R.id.scheduleNameSpinner)
val View.companyNameSpinner: NiceSpinner get() = findViewById(R.id.companyNameSpinner)
val View.img_camera_pp: ImageView get() = findViewById(R.id.img_camera_pp)
val View.outdoor_img_camera_pp: ImageView get() = findViewById(R.id.outdoor_img_camera_pp)
val View.summary: EditText get() = findViewById(R.id.summary)
