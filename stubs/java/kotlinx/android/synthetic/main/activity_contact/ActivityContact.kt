// Stands in for the removed Kotlin Android Extensions synthetic views of layout activity_contact.
package kotlinx.android.synthetic.main.activity_contact

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.quanetia.easytimepro.R

/**
 * Each read calls findViewById again; Kotlin Android Extensions cached found activity views.
 */
val Activity.refresh_contact: TwinklingRefreshLayout get() = findViewById(R.id.refresh_contact)
val Activity.rlv_contact: RecyclerView get() = findViewById(R.id.rlv_contact)
val Activity.et_search_contact: EditText get() = findViewById(R.id.et_search_contact)
val Activity.ivDone: ImageView get() = findViewById(R.id.ivDone)
val Activity.lay_root_contact: View get() = findViewById(R.id.lay_root_contact)
