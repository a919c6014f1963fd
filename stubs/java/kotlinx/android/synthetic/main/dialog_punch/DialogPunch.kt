// Stands in for the removed Kotlin Android Extensions synthetic views of layout dialog_punch.
package kotlinx.android.synthetic.main.dialog_punch

import android.app.Dialog
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.quanetia.easytimepro.R

/**
 * A view absent from the dialog makes getters throw, as the types are non-null; Kotlin Android
 * Extensions let null through.
 */
val Dialog.dismissImage: ImageView get() = findViewById(R.id.dismissImage)
val Dialog.lay_camera_pp: FrameLayout get() = findViewById(R.id.lay_camera_pp)
val Dialog.out_lay_camera_pp: FrameLayout get() = findViewById(R.id.out_lay_camera_pp)
val Dialog.bt_ok: Button get() = findViewById(R.id.bt_ok)
val Dialog.out_bt_ok: Button get() = findViewById(R.id.out_bt_ok)
val Dialog.punchGroup: RadioGroup get() = findViewById(R.id.punchGroup)
val Dialog.attPunchRadio: RadioButton get() = findViewById(R.id.attPunchRadio)
val Dialog.attPunchLayout: LinearLayout get() = findViewById(R.id.attPunchLayout)
val Dialog.outdoorPunchLayout: LinearLayout get() = findViewById(R.id.outdoorPunchLayout)
val Dialog.attIndicator: LinearLayout get() = findViewById(R.id.attIndicator)
val Dialog.outdoorIndicator: LinearLayout get() = findViewById(R.id.outdoorIndicator)
val Dialog.scheduleNameLayout: LinearLayout get() = findViewById(R.id.scheduleNameLayout)
