/*
 * Converts between date text in a pattern such as "dd/MM/yyyy" and a date picker dialog. The
 * constructor keeps the pattern and works out its separator. parseValue reads existing text into
 * year, month and day, and showDialog passes these to the dialog as its starting date. When a date
 * is picked, onDateSet stores it in fields, rebuilds the text from the pattern and passes it to
 * the listener.
 */
package app.action

import android.app.DatePickerDialog
import android.widget.DatePicker
import androidx.fragment.app.FragmentManager
import app.log.ValueFormatter
import java.util.Locale

class DatePickerFormatter : DatePickerDialog.OnDateSetListener {

    private var dialog:DatePickerFragment = DatePickerFragment()

    private var pattern:String = ""
    private var separator:String? = ""
    private val fields:MutableMap<String, Int> = mutableMapOf()
    private var formattedValue: String = ""
    private var listener: FormattedListener? = null

    private var year: Int = -1
    private var month: Int = -1
    private var day: Int = -1

    constructor(format:ValueFormatter, ccmdDateSetListener:FormattedListener) {
        pattern = format.string
        separator = detectSeparator(format.string)
        var keys = Regex(separator!!).split(format.string, 0).dropLastWhile{ x -> x.isEmpty()}.toTypedArray()
        for(t in keys) {
            // keys are only looked up here; values are filled in by onDateSet
            fields[t]
        }
        listener = ccmdDateSetListener

        val isDatePicker = format.string.contains("MM")
                && format.string.contains("dd")
                && format.string.contains("yyyy")

        dialog.setListener(this)
        // Update picker
        if(!isDatePicker)
            // A pattern lacking any of "MM", "dd" or "yyyy" is passed to the dialog's
            // setDialogType.
            dialog.setDialogType(pattern)
    }

    /**
     * Starts from the pattern and replaces each field key with its value. "MM" and "dd" are padded
     * to two digits, and the year is not padded; for example, day 5 and month 3 become "05" and
     * "03".
     */
    private fun updateFormattedValue() {
        formattedValue = pattern
        for (field in fields) {
            var key = field.key
            var value = field.value
            var replaced:String = ""
            if(key == "MM" || key == "dd") {
                replaced = String.format(Locale.ENGLISH, "%02d", value)
                formattedValue = formattedValue.replace(key,replaced)
            }else
            {
                replaced = value.toString()
                formattedValue = formattedValue.replace(key,replaced)
            }
        }
    }
    /**
     * Takes the character right after a leading two-letter field or a leading "yyyy", so
     * "MM-dd-yyyy" gives "-" and "yyyy.MM.dd" gives ".". Patterns of length 2 or less, and
     * patterns starting any other way, give "".
     */
    private fun detectSeparator(format: String):String? {
        try {
            // too short to contain a separator
            if(format.length <= 2) return ""

            if(format.startsWith("MM") || format.startsWith("dd")) {
                // mm_dd_yyyy // dd/mm/yyyy
                return format[2].toString()
            }else if(format.length <= 4) return ""
            else if(format.startsWith("yyyy")) {
                // yyyy_mm_dd // yyyy/mm/dd
                return format[4].toString()
            }

            return ""
        }catch(e:DatePickerException) {
            return null
        }
    }
    fun parseValue(formattedValue:String) {
        try
        {
            if(pattern.isEmpty())
                return
            if(formattedValue.isEmpty())
                return
            // single field without separator: MM, dd or yyyy
            if(separator!!.isEmpty())
            {
                // With no separator, the pattern is a single field, so the whole text is its
                // number. The month is lowered by one to match the dialog's zero-based month.
                when(pattern) {
                    "MM" -> month = formattedValue.toInt() - 1
                    "dd" -> day = formattedValue.toInt()
                    "yyyy" -> year = formattedValue.toInt()
                }
                return
            }else {

                // Both pattern and text are split on the same escaped separator and paired by
                // position, so pattern "dd/MM" with text "05/03" sets day 5 and month index 2.
                var sep_format = Regex(Regex.escape(separator!!)).split(pattern, 0).dropLastWhile{ x -> x.isEmpty()}.toTypedArray()
                var sep_text = Regex(Regex.escape(separator!!)).split(formattedValue, 0).dropLastWhile{ x -> x.isEmpty()}.toTypedArray()
                for((index, value) in sep_format.withIndex()) {
                    when(value) {
                        "MM" -> month = sep_text[index].toInt() - 1
                        "dd" -> day = sep_text[index].toInt()
                        "yyyy" -> year = sep_text[index].toInt()

                    }
                }
            }
        }catch (e: DatePickerException){

        }
    }
    fun showDialog(fragmentManager:FragmentManager, tag:String)
    {
        try {
            // only patterns containing a date field can be picked
            if(!(pattern.contains("yyyy") ||
                            pattern.contains("MM") ||
                            pattern.contains("dd")))
                return

            // A value of -1 means it was never parsed, so the dialog keeps its own default for
            // that field.
            if(year != -1)
                dialog.setYear(year)
            if(month != -1)
                dialog.setMonth(month)
            if(day != -1)
                dialog.setDay(day)

            dialog.show(fragmentManager, tag)
        }catch (e:DatePickerException) {

        }
    }
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        fields["yyyy"] = year
        fields["dd"] = day
        // The picker's month is zero-based, so month index 2 is stored as 3 and prints as "03".
        fields["MM"] = month + 1
        updateFormattedValue()
        listener?.onFormatted(formattedValue)
    }

    public interface FormattedListener {
        public fun onFormatted(value: String)
    }
}
