/*
 * Tests task rescheduling, the weekly availability grid, tag incentives and two earnings adapters.
 * The w360dp-h760dp qualifier fixes the window size, so which rows are laid out and how far the
 * test must scroll stays the same on every run. Rescheduling signs in, passes three tasks as a
 * parcelable list extra, changes times through the real date and time picker dialogs, and checks
 * what the backend saved. ScheduleActivity gets a week of 96 slots per day and shows it as a grid
 * of 24 hour rows by 7 days, and a tap opens EditScheduleActivity for that day. The last tests
 * bind each adapter through its own layout in a host activity.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.adapter.HourlyEarningAdapter
import com.obvalin.adapter.JobEarningReportAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.backend
import com.obvalin.model.FleetInfo
import com.obvalin.model.FormulaField
import com.obvalin.model.Task
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.Day
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.TagIncentive
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.signIn
import com.obvalin.snackbarText
import com.obvalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class ScheduleJobsTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun task(json: String) = Gson().fromJson(json, Task::class.java)

    /**
     * The first task has only a pickup time, the second only a delivery time, and the third both;
     * rows 1 and 2 have the end times the tests change.
     */
    private val tasks = """[{"job_id": 1, "job_type": 0, "job_pickup_datetime": "2026-12-16 10:00"},
        {"job_id": 2, "job_type": 1, "job_delivery_datetime": "2026-12-16 12:00"},
        {"job_id": 3, "job_type": 2, "job_pickup_datetime": "2026-12-17 09:00", "job_delivery_datetime": "2026-12-17 10:00"}]"""

    /** The server's records: Ana's account holding these tasks. */
    private fun account(tasks: String) = """{"accounts": [{"login_id": "ana", "fleet_id": "7", "access_token": "tok", "tasks": $tasks}]}"""

    /**
     * withReason sets the extra that makes Update ask for a reason in a dialog before sending.
     */
    private fun reschedule(withReason: Boolean): RescheduleTaskActivity {
        signIn(FleetInfo().apply { fleet_id = "7"; access_token = "tok" })
        val list = ArrayList(Gson().fromJson(tasks, Array<Task>::class.java).toList())
        val intent = Intent(context, RescheduleTaskActivity::class.java)
            .putParcelableArrayListExtra("task_list", list).putExtra("is_show_reason_dialog_enabled", withReason)
        return Robolectric.buildActivity(RescheduleTaskActivity::class.java, intent).setup().get()
    }

    /** Taps a time of a row and picks the day and time in the two pickers. */
    private fun pick(activity: Activity, row: Int, timeId: Int, day: Int, hour: Int) {
        // Measures and lays out the list so the row's holder exists, taps the time view, and then
        // fills the date dialog and, after idling so the time dialog opens, the time dialog. Month
        // index 11 is the twelfth month, because DatePicker months start at 0; minutes are always
        // set to 0.
        val list = activity.findViewById<RecyclerView>(R.id.rvConnectedTasks)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(timeId).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 11, day); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rescheduledTimesWithAReasonReachTheServerAndEndTheScreen() {
        val backend = backend(account(tasks))
        val activity = reschedule(withReason = true)
        // Moves the second task's delivery to hour 15 of day 16, and the third task's end to hour
        // 11 of day 17.
        pick(activity, 1, R.id.tvEndTime, 16, 15)
        pick(activity, 2, R.id.tvEndTime, 17, 11)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // OK with an empty reason is refused: the input gets an error and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Please add text to proceed", dialog.findViewById<EditText>(R.id.input).error.toString())
        dialog.findViewById<EditText>(R.id.input).setText("Traffic")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val saved = backend.account("ana")!!.getAsJsonArray("tasks").map { it.asJsonObject }
        assertEquals("2026-12-16 15:00", saved[1].get("job_delivery_datetime").asString)
        assertEquals("2026-12-17 11:00", saved[2].get("job_delivery_datetime").asString)
        // The reason is stored with the rescheduled tasks; it is checked here on the last one.
        assertEquals("Traffic", saved[2].get("reschedule_reason").asString)
    }

    @Test
    fun updateRetriedAfterARefusalSendsEachTaskOnce() {
        // An account with no tasks, so the first Update is refused with a task-not-found message.
        val backend = backend(account("[]"))
        val activity = reschedule(withReason = false)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        waitUntil { snackbarText(activity) == "Task 1 not found" }
        // Moves the looper clock on 4 seconds, so the refusal's message has run out before the
        // retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // the message times out
        // Loads the tasks into the backend, so the retry can succeed.
        backend.load(account(tasks))
        // Clears the log so only the retry is seen; single() fails if more than one request was
        // logged under the tag "Request".
        ShadowLog.clear()
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        waitUntil { activity.isFinishing }
        val request = ShadowLog.getLogsForTag("Request").single().msg
        // Each job_id appears exactly once in the retried request, so the refused first attempt
        // did not double the task list; \b stops job_id 1 from matching a longer number.
        assertEquals(listOf(1, 1, 1), (1..3).map { Regex("\"job_id\":$it\\b").findAll(request).count() })
    }

    @Test
    fun endBeforeStartAndDeliveryBeforePickupAreRefused() {
        val activity = reschedule(withReason = false)
        // Sets the third task's end to hour 8 on its day, before its start at hour 9.
        pick(activity, 2, R.id.tvEndTime, 17, 8)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The end time cannot be before the start time.", snackbarText(activity))
        // Moves the third task's end to hour 11 so that check passes, then sets the second task's
        // delivery to hour 9, before the first task's pickup at hour 10 that day.
        pick(activity, 2, R.id.tvEndTime, 17, 11)
        pick(activity, 1, R.id.tvEndTime, 16, 9)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The delivery time cannot be before the pickup time.", snackbarText(activity))
        assertTrue(!activity.isFinishing)
    }

    /**
     * Seven days of 96 slots each; only day 0's slots 36 to 39, which fall in hour 9 since 36 / 4
     * = 9, are marked 1.
     */
    private fun week(isEdit: Boolean) = AvailabilityData(isEdit, ArrayList((0 until 7).map { day ->
        Day("2026-12-${14 + day}", ArrayList((0 until 96).map { slot -> AvailabilityCustomData(if (slot in 36..39 && day == 0) 1 else 0) }))
    }))

    private fun schedule(isEdit: Boolean): ScheduleActivity {
        val intent = Intent(context, ScheduleActivity::class.java).putExtra(AvailabilityData::class.java.name, week(isEdit))
        return Robolectric.buildActivity(ScheduleActivity::class.java, intent).setup().get()
    }

    /**
     * The row at this position as the activity lays it out in its window, scrolled into sight as a
     * user would scroll to it; the hour column's row beside it stands level with it.
     */
    private fun row(activity: Activity, listId: Int, position: Int, hour: Int): View {
        // Lays the screen out, scrolls the list's grandparent so the row's top is at the top of
        // the view, and checks the row is visible. It also checks that the hour column's row has
        // the same y in the window, so the labels line up with the grid.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(listId)
        val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: throw AssertionError("row $position is not laid out")
        (list.parent.parent as View).scrollTo(0, list.top + row.top)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("row $position can't be scrolled into the window", row.getGlobalVisibleRect(Rect()))
        val hourRow = activity.findViewById<RecyclerView>(R.id.rvHours).findViewHolderForAdapterPosition(hour)!!.itemView
        assertEquals(IntArray(2).also { hourRow.getLocationInWindow(it) }[1], IntArray(2).also { row.getLocationInWindow(it) }[1])
        return row
    }

    /**
     * The grid has 7 cells per hour row, so position / 7 is the hour; for example, 9 * 7 = 63 is
     * hour 9 of day 0.
     */
    private fun cell(activity: Activity, position: Int) = row(activity, R.id.rvAvailability, position, position / 7)

    /**
     * The resource id the status dot's background was created from tells an available slot from an
     * unavailable one.
     */
    private fun dot(cell: View) = shadowOf(cell.findViewById<View>(R.id.vStatus).background).createdFromResId

    @Test
    fun weekShowsEachSlotsStatusAndATapEditsThatDay() {
        val activity = schedule(isEdit = true)
        // 168 cells, 24 hour rows by 7 days, so the week's 96 slots per day are shown by the hour
        // here.
        assertEquals(24 * 7, activity.findViewById<RecyclerView>(R.id.rvAvailability).adapter!!.itemCount)
        assertEquals(24, activity.findViewById<RecyclerView>(R.id.rvHours).adapter!!.itemCount)
        // Hour 9 of day 0 holds the marked slots; the same hour of day 1 holds none.
        assertEquals(R.drawable.available_oval, dot(cell(activity, 9 * 7)))
        assertEquals(R.drawable.unavailable_oval, dot(cell(activity, 9 * 7 + 1)))
        // The last cell, hour 23 of day 6, must also scroll into view and line up with its hour
        // label.
        cell(activity, 23 * 7 + 6)
        cell(activity, 9 * 7).findViewById<View>(R.id.llParent).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(528, edit.requestCode)

        val day = Robolectric.buildActivity(EditScheduleActivity::class.java, edit.intent).setup().get()
        val slots = day.findViewById<RecyclerView>(R.id.rvSlots)
        assertEquals(96, slots.adapter!!.itemCount)
        assertEquals(96, day.findViewById<RecyclerView>(R.id.rvHours).adapter!!.itemCount)
        // The day screen lists all 96 slots, each with its own label row; the last row must line
        // up, and then tapping slot 36 toggles it.
        row(day, R.id.rvSlots, 95, 95)
        row(day, R.id.rvSlots, 36, 36).performClick()
        // Back returns the edited day as the screen's result, which the test hands to the week
        // screen.
        day.onBackPressed()
        shadowOf(activity).receiveResult(edit.intent, shadowOf(day).resultCode, shadowOf(day).resultIntent)
        // Once slot 36 is turned off, the cell for hour 9 of day 0 shows as unavailable.
        assertEquals(R.drawable.unavailable_oval, dot(cell(activity, 9 * 7)))
    }

    @Test
    fun withoutUpdatePermissionATapDoesNothing() {
        // Saves only the agent rules, with update_schedule set to 0.
        Dependencies.saveAgentRules(context, """{"update_schedule": 0}""")
        val activity = schedule(isEdit = true)
        cell(activity, 0).findViewById<View>(R.id.llParent).performClick()
        // No activity was started, so the tap opened no edit screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun incentivesShowTodayAndTheHistoryOfEachTag() {
        val data = IncentiveData().apply {
            currency = "€"; todayIncentive = 12.5
            tagIncentives = arrayListOf(TagIncentive("Express", "€", arrayListOf(
                WeeklyReport("2026-12-05T10:00:00.000Z", 3, 7.5), WeeklyReport("2026-12-06T10:00:00.000Z", 1, 2.0))))
        }
        val intent = Intent(context, AgentTagBasedIncentivesActivity::class.java).putExtra(IncentiveData::class.java.name, data)
        val controller = Robolectric.buildActivity(AgentTagBasedIncentivesActivity::class.java, intent).setup()
        // Today's incentive is shown with two decimals: 12.5 becomes "12.50".
        assertEquals("12.50", controller.get().findViewById<TextView>(R.id.tvTodayIncentive).text.toString())
        // turned: the pager's pages come back from the saved state and still show the data
        val activity = controller.recreate().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("Today", "History"), (0..1).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals("12.50", activity.findViewById<TextView>(R.id.tvTodayIncentive).text.toString())
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val history = activity.findViewById<RecyclerView>(R.id.rvHistory)
        history.measure(0, 0); history.layout(0, 0, 1000, 1000)
        val row = history.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(2, history.adapter!!.itemCount)
        // The row splits the report's timestamp into the day and the month with year, puts "Tasks:
        // " before the count, and puts the tag's currency before the amount.
        assertEquals(listOf("05", "Dec 2026", "Tasks: 3", "€7.5"), listOf(R.id.dateTV, R.id.monthTV, R.id.tasksCountTV, R.id.totalIncentiveTV)
            .map { row.findViewById<TextView>(it).text.toString() })
    }

    /** Binds the adapter's first row in a RecyclerView of an app screen and reads these views. */
    private fun firstRow(adapter: RecyclerView.Adapter<*>, vararg ids: Int): List<String> {
        // Any app screen can host the list, so the adapter's rows inflate with the app's theme;
        // the list replaces the screen's content.
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get() as AppCompatActivity
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        return ids.map { row.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun hourlyEarningAndJobEarningRowsBindThroughTheirLayouts() {
        // Built without setup, used only as the context the adapters take.
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).get()
        // The hours value is in minutes: 150.0 is shown as 2 hr 30 min, and 45.0, under an hour,
        // stays as "45.0 min"; the earning is shown as given.
        assertEquals(listOf("05 Dec", "2 hr 30 min", "42.0"), firstRow(HourlyEarningAdapter(activity,
            arrayListOf(HourlyEarningData("2026-12-05 00:00:00", "150.0", 42.0))), R.id.dateTV, R.id.hoursTV, R.id.earningTV))
        assertEquals(listOf("45.0 min"), firstRow(HourlyEarningAdapter(activity,
            arrayListOf(HourlyEarningData("2026-12-05 00:00:00", "45.0", 1.0))), R.id.hoursTV))
        assertEquals(listOf("Distance", "12.4"), firstRow(JobEarningReportAdapter(activity,
            arrayListOf(FormulaField("Distance", "12.4"))), R.id.tvLabel, R.id.tvValue))
    }
}
