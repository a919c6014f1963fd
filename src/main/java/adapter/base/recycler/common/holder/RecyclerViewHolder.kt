package adapter.base.recycler.common.holder

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A row holder that finds its views by id once and keeps them.
 */
class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    fun getView(id: Int): View = views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }

    fun setText(id: Int, text: String) {
        (getView(id) as TextView).text = text
    }
}
