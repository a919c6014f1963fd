package com.quanetia.easytimepro.widget.arcmenu

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.quanetia.easytimepro.R

/**
 * A menu laid over the page: its first item sits at a point and the others fan out around it
 * when toggleMenu opens it, and fold back into it when toggleMenu closes it. A tap on an item is
 * reported with the item's position; a tap beside the items is a click on the menu itself. The
 * view handed to toggleMenu (the tile that opened the menu) is faded while the menu is open.
 */
class CustomArcMenu(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun interface OnMenuItemClickListener {
        fun onClick(view: View?, pos: Int)
    }

    private val point = Point()
    private val radius = resources.getDimensionPixelSize(R.dimen.arc_menu_radius)
    private var isOpen = false
    private var onMenuItemClickListener: OnMenuItemClickListener? = null

    init {
        visibility = View.GONE
    }

    /** The point, in this view's coordinates, that the first item sits on. */
    fun setPoint(point: Point) {
        this.point.set(point.x, point.y)
    }

    /** Replaces the items: one inflated item_arc_menu per bean, in order. */
    fun setDataBeans(inflater: LayoutInflater, dataBeans: List<DataBean>) {
        removeAllViews()
        dataBeans.forEachIndexed { pos, dataBean ->
            val item = inflater.inflate(R.layout.item_arc_menu, this, false)
            item.findViewById<ImageView>(R.id.img_arc_item).setImageResource(dataBean.imgId)
            item.findViewById<TextView>(R.id.tv_arc_item).text = dataBean.name
            item.setOnClickListener { onMenuItemClickListener?.onClick(it, pos) }
            addView(item)
        }
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        onMenuItemClickListener = listener
    }

    /** Opens the menu if it is closed, else closes it. */
    fun toggleMenu(view: View?) {
        isOpen = !isOpen
        view?.animate()?.alpha(if (isOpen) FADED else 1f)?.setDuration(DURATION)?.start()
        if (isOpen) {
            visibility = View.VISIBLE
            // After the layout pass, so that the items have their sizes.
            post { if (isOpen) spread() }
        } else {
            fold()
        }
    }

    private fun spread() {
        val others = childCount - 1
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            item.animate().cancel()
            item.x = centredX(item, point.x.toDouble())
            item.y = centredY(item, point.y.toDouble())
            // The first item stays on the point; the others are spread evenly on a circle around
            // it, the first of them straight above.
            if (i == 0) continue
            val angle = Math.toRadians(-90.0 + 360.0 * (i - 1) / others)
            item.animate()
                .x(centredX(item, point.x + radius * Math.cos(angle)))
                .y(centredY(item, point.y + radius * Math.sin(angle)))
                .setDuration(DURATION)
                .start()
        }
    }

    private fun fold() {
        if (childCount == 0) {
            visibility = View.GONE
            return
        }
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            val animator = item.animate()
                .x(centredX(item, point.x.toDouble()))
                .y(centredY(item, point.y.toDouble()))
                .setDuration(DURATION)
            if (i == 0) {
                animator.withEndAction { if (!isOpen) visibility = View.GONE }
            }
            animator.start()
        }
    }

    /** The left edge that centres the item on x, kept inside this view. */
    private fun centredX(item: View, x: Double): Float =
        (x - item.width / 2).coerceIn(0.0, Math.max(0, width - item.width).toDouble()).toFloat()

    /** The top edge that centres the item on y, kept inside this view. */
    private fun centredY(item: View, y: Double): Float =
        (y - item.height / 2).coerceIn(0.0, Math.max(0, height - item.height).toDouble()).toFloat()

    companion object {
        private const val DURATION = 250L
        private const val FADED = 0.3f
    }
}
