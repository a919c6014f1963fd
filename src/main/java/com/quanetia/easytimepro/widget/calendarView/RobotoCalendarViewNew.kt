package com.quanetia.easytimepro.widget.calendarView

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.Date

/**
 * The month calendar with what the schedule tells of each day: a note under the day (its shift)
 * and a coloured circle round its number for late, early leave, absent, leave or overtime. Notes
 * and marks hold for the shown month; the arrows clear them for the next month's.
 */
class RobotoCalendarViewNew @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RobotoCalendarView(context, attrs) {

    interface RobotoCalendarListener : RobotoCalendarView.RobotoCalendarListener

    private val notes = HashMap<Int, String?>()
    private val marks = HashMap<Int, Int>()

    fun ShowDayofMonthNote(date: Date, note: String?) {
        val day = dayOf(date)
        notes[keyOf(day)] = note
        cellOf(day)?.let { bindDay(it, day) }
    }

    fun markLateCircle(date: Date) = mark(date, LATE)

    fun markEarlyLeaveCircle(date: Date) = mark(date, EARLY_LEAVE)

    fun markAbsentCircle(date: Date) = mark(date, ABSENT)

    fun markLeaveCircle(date: Date) = mark(date, LEAVE)

    fun markOvertimeCircle(date: Date) = mark(date, OVERTIME)

    private fun mark(date: Date, color: Int) {
        val day = dayOf(date)
        marks[keyOf(day)] = color
        cellOf(day)?.let { bindDay(it, day) }
    }

    private fun dayOf(date: Date): Calendar {
        val day = Calendar.getInstance()
        day.time = date
        return day
    }

    override fun bindDay(cell: DayCell, day: Calendar) {
        val note = notes[keyOf(day)]
        cell.note.text = note
        cell.note.visibility = if (note.isNullOrEmpty()) View.GONE else View.VISIBLE
        val color = marks[keyOf(day)] ?: return
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(color)
        cell.number.background = circle
        cell.number.setTextColor(Color.WHITE)
    }

    override fun onMonthChanged() {
        notes.clear()
        marks.clear()
    }

    companion object {
        // The colours of the same flags in the schedule screen's day details.
        private val LATE = Color.parseColor("#ff3366")
        private val EARLY_LEAVE = Color.parseColor("#a2cb3c")
        private val ABSENT = Color.parseColor("#0494e3")
        private val LEAVE = Color.parseColor("#f6b621")
        private val OVERTIME = Color.parseColor("#5bd7a3")
    }
}
