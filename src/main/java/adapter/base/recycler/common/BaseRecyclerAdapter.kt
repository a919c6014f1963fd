/*
 * Each row's view is inflated from layoutId into a RecyclerViewHolder in onCreateViewHolder, and
 * onBindViewHolder hands that holder, the item at the row's position and the position itself to
 * the subclass's convert, which fills the views.
 */
package adapter.base.recycler.common

import adapter.base.recycler.common.holder.RecyclerViewHolder
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter that inflates one layout per item and hands each row to convert.
 */
abstract class BaseRecyclerAdapter<T>(
    private val mContext: Context,
    private val layoutId: Int,
    private val datas: List<T?>?
) : RecyclerView.Adapter<RecyclerViewHolder>() {

    abstract fun convert(viewHolder: RecyclerViewHolder, item: T, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder =
        RecyclerViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false))

    /**
     * The cast is unchecked, so a null element of datas reaches convert unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) =
        convert(holder, datas!![position] as T, position)

    /**
     * A null list counts as zero rows, so onBindViewHolder, and with it the !! on datas, is never
     * reached for it.
     */
    override fun getItemCount(): Int = datas?.size ?: 0
}
