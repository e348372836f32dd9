/*
 * Lets the user change the times of a list of connected tasks and submits them in one
 * editMultipleTasks request. The task list and reason-dialog flag come from the fragment
 * arguments, and the adapter reports each edit through onTaskDateChange, which writes back into
 * the same Task objects. Pressing update runs isTimeValid, optionally asks for a reason, then
 * updateTaskDetails rebuilds three JSON arrays through fillTaskDetails and enqueues the call. The
 * host activity must implement TaskReschedule.
 */
package com.obvalin.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.RescheduleTaskAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import java.util.Calendar

class RescheduleTaskFragment : BaseFragmentX(), RescheduleTaskAdapter.TaskDateChangeInterface {
    private var rvConnectedTasks: RecyclerView? = null
    /**
     * These three arrays are rebuilt from scratch on every submit, so nothing from an earlier
     * attempt carries over.
     */
    private var pickupJsonArray = JSONArray()
    private var deliveryJsonArray = JSONArray()
    private var appointmentJsonArray = JSONArray()
    private var btnUpdate: Button? = null
    private var connectedTaskList: ArrayList<Task>? = null
    private lateinit var mAdapter: RescheduleTaskAdapter
    private var manager: FragmentManager? = null
    lateinit var listener: TaskReschedule
    /**
     * When false, submit sends an empty reason instead of opening the dialog.
     */
    private var isReasonDialogEnabled = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.fragment_reschedule_task, container, false)
        manager = activity?.supportFragmentManager
        rvConnectedTasks = view?.findViewById(R.id.rvConnectedTasks)
        btnUpdate = view?.findViewById(R.id.btnUpdate)
        rvConnectedTasks?.run {
            layoutManager = LinearLayoutManager(requireContext())
        }
        val args = arguments
        // The arguments must hold a "task_list" parcelable list; the cast to a non-null ArrayList
        // throws if it is absent.
        connectedTaskList = args?.getParcelableArrayList<Task>("task_list") as ArrayList<Task>
        isReasonDialogEnabled = args!!.getBoolean("is_show_reason_dialog_enabled")
        mAdapter = RescheduleTaskAdapter(requireActivity(), requireContext(), connectedTaskList!!, this)
        rvConnectedTasks?.run {
            adapter = mAdapter
        }

        btnUpdate?.run {
            setOnClickListener {
                // A failed check has already shown a snackbar, so nothing is sent and the user can
                // edit again.
                if (isTimeValid()) {
                    if (isReasonDialogEnabled) showReasonDialog()
                    else updateTaskDetails("")
                }
            }
        }

        return view
    }

    /**
     * position indexes directly into connectedTaskList, so it must match the order the adapter was
     * given.
     */
    override fun onTaskDateChange(position: Int, time: String, isStartTime: Boolean) {
        // The start time goes to jobPickupDatetime and the end time to jobDeliverDatetime.
        if (isStartTime) connectedTaskList!![position].jobPickupDatetime = time
        else connectedTaskList!![position].jobDeliverDatetime = time
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement TaskReschedule.
        listener = context as TaskReschedule
    }

    private fun updateTaskDetails(reason: String) {
        fillTaskDetails()
        val obvalinRequest: Call<CommonResponse>
        // The arrays were just refreshed by fillTaskDetails; the reason is an empty string when
        // the dialog is disabled.
        val commonParams = CommonParams.Builder()
            .add("pickups", pickupJsonArray)
            .add("deliveries", deliveryJsonArray)
            .add("appointments", appointmentJsonArray)
            .add("access_token", Dependencies.getAccessToken(requireContext()))
            .add("reschedule_reason", reason)

        Utils.logRequestBody(commonParams.build().map)
        obvalinRequest = RestClient.getApiInterface(requireContext()).editMultipleTasks(commonParams.build().map)
        // Handling of the server response is left to UpdateTaskDetailsCallback, given this
        // fragment and its activity.
        obvalinRequest.enqueue(UpdateTaskDetailsCallback(this, requireActivity()))
    }

    private fun fillTaskDetails() {
        pickupJsonArray = JSONArray()
        deliveryJsonArray = JSONArray()
        appointmentJsonArray = JSONArray()
        for (i in connectedTaskList!!.indices) {
            val task = connectedTaskList!![i]
            // For example, a pickup A and a delivery B give pickups [{job_id A, time from
            // jobPickupDatetime}], deliveries [{job_id B, time from jobDeliverDatetime}] and an
            // empty appointments array; task types outside these four are not sent.
            if (task.taskType == Constants.TaskType.PICK_UP) {
                val pickupDetail = JSONObject()
                pickupDetail.put("job_id", task.jobId)
                pickupDetail.put("time", task.jobPickupDatetime)
                pickupJsonArray.put(pickupDetail)
            } else if (task.taskType == Constants.TaskType.DELIVERY) {
                val deliveryDetail = JSONObject()
                deliveryDetail.put("job_id", task.jobId)
                deliveryDetail.put("time", task.jobDeliverDatetime)
                deliveryJsonArray.put(deliveryDetail)
            } else if (task.taskType == Constants.TaskType.APPOINTMENT || task.taskType == Constants.TaskType.MOBILE_WORKFORCE) {
                val appointmentDetail = JSONObject()
                appointmentDetail.put("job_id", task.jobId)
                appointmentDetail.put("start_time", task.jobPickupDatetime)
                appointmentDetail.put("end_time", task.jobDeliverDatetime)
                appointmentJsonArray.put(appointmentDetail)
            }
        }
    }

    /**
     * Returns false at the first broken rule after showing a snackbar; pickup tasks on their own
     * are never checked.
     */
    private fun isTimeValid(): Boolean {
        for (i in connectedTaskList!!.indices) {
            val task = connectedTaskList!![i]
            if (task.taskType == Constants.TaskType.APPOINTMENT || task.taskType == Constants.TaskType.MOBILE_WORKFORCE) {
                val startDate = Calendar.getInstance()
                // Appointment-type times are parsed with getRescheduleDate, while delivery and
                // pickup times use getDate with the stored date-and-time format.
                startDate.time = DateUtils.getInstance().getRescheduleDate(task.jobPickupDatetime, requireContext())
                val endDate = Calendar.getInstance()
                endDate.time = DateUtils.getInstance().getRescheduleDate(task.jobDeliverDatetime, requireContext())
                // Example: start 10:00 and end 09:30 give a negative difference and are rejected;
                // an end equal to the start passes.
                if (endDate.timeInMillis - startDate.timeInMillis < 0) {
                    Utils.snackBar(context as Activity, Restring.getString(context, R.string.invalid_end_date))
                    return false
                }
            } else if (task.taskType == Constants.TaskType.DELIVERY) {
                val newDelivery = Calendar.getInstance()
                newDelivery.time = DateUtils.getInstance().getDate(task.jobDeliverDatetime, Dependencies.getDateAndTimeFormat(requireContext()))
                // Each delivery is compared against every pickup in the list, so a 14:00 delivery
                // fails if any pickup is set for 15:00.
                for (j in connectedTaskList!!.indices) {
                    val calendarPickUp = Calendar.getInstance( )
                    val connectedTask = connectedTaskList!![j]
                    if (connectedTask.taskType == Constants.TaskType.PICK_UP) {
                        calendarPickUp.time = DateUtils.getInstance().getDate(connectedTask.jobPickupDatetime, Dependencies.getDateAndTimeFormat(requireContext()))
                        if ((newDelivery.timeInMillis - calendarPickUp.timeInMillis) < 0) {
                            Utils.snackBar(context as Activity, Restring.getString(context, R.string.delivery_time_pickup_time_error))
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        listener.hideSlider()
    }

    fun onListUpdate(list: ArrayList<Task>) {
        // The same list object is cleared and refilled rather than replaced, keeping the instance
        // that was passed to the adapter.
        this.connectedTaskList!!.clear()
        this.connectedTaskList!!.addAll(list)
        mAdapter.notifyDataSetChanged()
    }

    interface TaskReschedule {
        fun hideSlider()
        fun onTaskRescheduled()
    }

    private fun showReasonDialog() {
        val dialog = AlertDialog.Builder(requireContext(), R.style.MyAlertDialogTheme)
        dialog.setTitle(Restring.getString(requireContext(), R.string.add_a_reason_text))

        val inflater = LayoutInflater.from(requireContext())
        val layout = inflater.inflate(R.layout.text_inpu_password, requireActivity().window.decorView.rootView as ViewGroup, false)
        val etReason = layout.findViewById<EditText>(R.id.input).apply {
            hint = Restring.getString(requireContext() , R.string.add_a_reason_text)
        }
        dialog.setView(layout)
        // The listener is empty here and replaced after show(), because a builder-set positive
        // button always dismisses the dialog, which would lose an empty reason.
        dialog.setPositiveButton(Restring.getString(requireContext(), R.string.submit)) { _: DialogInterface?, _: Int -> }
        dialog.setNegativeButton(Restring.getString(requireContext(), R.string.discard_text)) { dialogInterface: DialogInterface, _: Int ->
            Utils.hideSoftKeyboard(requireActivity(), etReason)
            dialogInterface.cancel()
        }
        val alertDialog = dialog.create()
        alertDialog.show()
        // The dialog can only close through discard or a valid submit.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        // getButton returns the button only after show(), which is why this listener is attached
        // here.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The trim drops leading and trailing characters up to a space, so a reason made only
            // of whitespace is rejected.
            val reason = etReason.text.toString().trim { it <= ' ' }
            if (reason.isNotEmpty()) {
                Utils.hideSoftKeyboard(requireActivity(), etReason)
                updateTaskDetails(reason)
                alertDialog.dismiss()
            } else {
                etReason.error = Restring.getString(requireContext(),R.string.please_add_text_to_proceed_text)
            }
        }
    }
}
