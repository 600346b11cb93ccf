/*
 * Shows a date-picking dialog. The dialog's form depends on dialogType: "default" gives the
 * platform DatePickerDialog, and any other value gives a custom layout with month, day and year
 * NumberPickers. In the custom layout, each picker stays visible only if dialogType contains "MM",
 * "dd" or "yyyy". The setters must run before onCreateDialog, because it reads the stored fields
 * when it builds the dialog. Tapping OK sends the picker values to the listener.
 */
package app.action

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.quaridor.shellfleet.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    val views: MutableMap<Int, View> = mutableMapOf<Int, View>()
    /**
     * These -1 values never reach the dialog, because init replaces them with today's date. Month
     * is zero-based, as in Calendar.MONTH.
     */
    private var year = -1
    private var month = -1
    private var day = -1
    private var dateListener: DatePickerDialog.OnDateSetListener? = null
    private var dialogType: String = "default"
    private var maxYear = 2099

    /**
     * The day is fixed to 1 so that setting the month cannot roll over into the next month. For
     * example, year 2024 with month 1 (February) gives 29.
     */
    private fun daysInMonth(year: Int, month: Int): Int {
        val gc = GregorianCalendar()
        gc.set(year, month, 1)
        return gc.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    private var minYear: Int
    /**
     * The stored year is used, not the year picker's current value, so changing the year does not
     * update the day range. Only the upper limit changes. For example, switching to month 1 with a
     * stored year of 2023 sets the maximum to 28.
     */
    private fun updateDayRange(dayPicker: NumberPicker, datePickerFragment: DatePickerFragment, picker: NumberPicker, oldVal: Int, newVal: Int) {
        val maxDays: Int = daysInMonth(datePickerFragment.year, newVal)
        dayPicker.maxValue = maxDays
    }

    /**
     * The view argument is null because no DatePicker exists here. Hidden pickers still report
     * their starting values. The month is the picker index from 0 to 11.
     */
    private fun notifyDateSet(datePickerFragment: DatePickerFragment, yearPicker: NumberPicker, monthPicker: NumberPicker, dayPicker: NumberPicker, dialog: DialogInterface, which: Int) {
        if (dateListener != null)
            dateListener!!.onDateSet(null, yearPicker.value, monthPicker.value, dayPicker.value)
    }

    private fun cancelDialog(datePickerFragment: DatePickerFragment, dialog: DialogInterface, which: Int) {
        datePickerFragment.dialog?.cancel()
    }

    fun setDay(day: Int) {
        try {
            this.day = day
        } catch (e: SetterException) {
        }
    }

    fun setListener(listener: DatePickerDialog.OnDateSetListener) {
        try {
            this.dateListener = listener
        } catch (e: SetterException) {
        }
    }

    fun setMonth(month: Int) {
        try {
            this.month = month
        } catch (e: SetterException) {
        }
    }

     fun setDialogType(dialogType: String) {
        try {
            this.dialogType = dialogType
        } catch (e: SetterException) {
        }
    }

    fun setYear(year: Int) {
        try {
            this.year = year
        } catch (e: SetterException) {
        }
    }

    init {
        val c: Calendar = Calendar.getInstance()
        year = c.get(Calendar.YEAR)
        month = c.get(Calendar.MONTH)
        day = c.get(Calendar.DAY_OF_MONTH)

        // The year picker spans 150 years on either side of the current year
        maxYear = year + 150
        minYear = year
        // For example, if the current year is 2024, the range is 1874 to 2174.
        minYear -= 150
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        if (dialogType == "default") {
            // This throws if the fragment is not attached to an activity.
            val datePicker = DatePickerDialog(activity!!,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                this.dateListener, year, month, day)
            datePicker.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return datePicker;
        } else {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AlertDialogCustom))
            val inflater = activity!!.layoutInflater

            // Pass null as the parent view because its going in the dialog layout
            val view: View = inflater.inflate(R.layout.date_picker_dialog, null)
            val monthPicker = view.findViewById<View>(R.id.picker_month) as NumberPicker
            val dayPicker = view.findViewById<View>(R.id.picker_day) as NumberPicker
            val yearPicker = view.findViewById<View>(R.id.picker_year) as NumberPicker

            // A dialogType such as "MM/yyyy" hides the day picker, while the month and year
            // pickers stay visible.
            if (!dialogType.contains("MM")) {
                monthPicker.visibility = View.GONE
            }
            if (!dialogType.contains("dd")) {
                dayPicker.visibility = View.GONE
            }
            if (!dialogType.contains("yyyy")) {
                yearPicker.visibility = View.GONE
            }

            // The array must supply labels for the month values 0 to 11.
            val months = activity?.resources?.getStringArray(R.array.months)

            monthPicker.minValue = 0
            monthPicker.maxValue = 11
            monthPicker.displayedValues = months
            monthPicker.value = month
            // This stops the picker's inner text field from taking focus, so values can only be
            // changed by scrolling.
            monthPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            monthPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener {
                    picker, oldVal, newVal -> updateDayRange(dayPicker, this, picker, oldVal, newVal)
            })

            dayPicker.minValue = 1
            // The maximum starts at 31 whatever the initial month is. It is narrowed only after
            // the month picker changes.
            dayPicker.maxValue = 31
            dayPicker.value = day
            dayPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS


            yearPicker.minValue = minYear
            yearPicker.maxValue = maxYear
            yearPicker.value = year
            yearPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

            builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.ok) { dialog, which ->
                    notifyDateSet(this, yearPicker, monthPicker, dayPicker, dialog, which)
                }
                .setNegativeButton(R.string.cancel) { dialog, which ->
                    cancelDialog(this, dialog, which)
                }
            return builder.create();
        }
    }


    fun clearViews() {
        try {
            views.clear()
        } catch (e: SetterException) {
        }
    }

    override fun onDestroyView() {
        try {
            // The parent teardown runs first, and the views map is emptied afterward.
            super.onDestroyView()
            clearViews()
        } catch (e: SetterException) {
        }
    }

}
