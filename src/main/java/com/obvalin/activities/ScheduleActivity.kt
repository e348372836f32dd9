/*
 * Displays a week of availability as a seven-column grid built from the AvailabilityData in the
 * intent. buildCells flattens the days' slot lists into hour-major cells for AvailabilityAdapter.
 * When an edited Day comes back under request code 528, it replaces the day with the same date in
 * availabilityData, and the whole grid is rebuilt from that data.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.AvailabilityAdapter
import com.obvalin.adapter.HourViewAdapter
import com.obvalin.appdata.Restring
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.Day
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * The week's availability: a row an hour beside the hour column, a column a day. Each cell shows
 * the four quarter-hour slots of its hour as dots; a tap opens that day for editing (528).
 */
class ScheduleActivity : BaseActivity() {
    /**
     * This is both the grid's span and the number of days read per hour, and the cell order built
     * in buildCells relies on the two being equal.
     */
    val NO_OF_DAYS = 7
    private var availabilityData: AvailabilityData? = null
    private lateinit var availabilityAdapter: AvailabilityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        // A missing extra leaves availabilityData null, which gives an empty grid.
        availabilityData = intent.getSerializableExtra(AvailabilityData::class.java.name) as AvailabilityData?
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.schedule)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        findViewById<RecyclerView>(R.id.rvHours).apply {
            layoutManager = LinearLayoutManager(this@ScheduleActivity)
            adapter = HourViewAdapter(this@ScheduleActivity)
        }
        availabilityAdapter = AvailabilityAdapter(this, buildCells())
        findViewById<RecyclerView>(R.id.rvAvailability).apply {
            layoutManager = GridLayoutManager(this@ScheduleActivity, NO_OF_DAYS)
            adapter = availabilityAdapter
        }
    }

    fun getAvailabilityData(): AvailabilityData? = availabilityData

    /** A cell per hour and day, hour by hour, each holding that hour's four slots. */
    private fun buildCells(): ArrayList<AvailabilityCustomData> {
        val cells = ArrayList<AvailabilityCustomData>()
        val days = availabilityData?.days ?: return cells
        // The order is hour-major, so a cell's index is hour * 7 + day and the grid row is the
        // hour; for example, index 9 is hour 1, day 2.
        for (hour in 0 until 24) {
            for (day in 0 until NO_OF_DAYS) {
                val cell = AvailabilityCustomData()
                // A missing day or null slots still adds an empty cell, which keeps every later
                // index in its column.
                days.getOrNull(day)?.slots?.let { slots ->
                    cell.availabilityCustomDatas.addAll(slots.subList(minOf(hour * 4, slots.size), minOf(hour * 4 + 4, slots.size)))
                }
                cells.add(cell)
            }
        }
        return cells
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result of request 528 that carries data is handled.
        if (requestCode != 528 || resultCode != RESULT_OK || data == null) return
        val day = data.getSerializableExtra(Day::class.java.name) as Day? ?: return
        val days = availabilityData?.days ?: return
        // Days are matched by their date string; a returned Day whose date is not in the list is
        // ignored.
        val index = days.indexOfFirst { it.date == day.date }
        if (index < 0) return
        days[index] = day
        // One day spans 24 cells, one per hour, so the cells are rebuilt whole rather than
        // patched.
        availabilityAdapter.updateList(buildCells())
    }
}
