package com.quanetia.easytimepro.activity.reimbursement

/**
 * What the receipt grid (AddImageAdapter) asks of its screen: its add cell was tapped, or the
 * receipt at a position is to be removed.
 */
interface ReimbursementCallback {
    fun addImage()

    fun onDeleteReceipt(pos: Int)
}
