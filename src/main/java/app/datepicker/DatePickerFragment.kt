/*
 * Shows a DatePickerDialog opened on the date from the arguments and limited to the min and max
 * times, and passes the picked day to the parent fragment, or else the activity, when it is a
 * DatePickerListener.
 */
package app.datepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** Lets the user pick a day between a first and a last allowed time; tells the parent's [DatePickerListener]. */
class DatePickerFragment : DialogFragment() {
    interface DatePickerListener {
        fun onDateSelected(fragment: DatePickerFragment, newDate: Long)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val calendar = Calendar.getInstance().apply { timeInMillis = args.getLong(ARG_DATE) }
        return DatePickerDialog(requireContext(), { _, year, month, day ->
            val picked = Calendar.getInstance().apply {
                // Starting from the original time keeps its time of day: 14:30 on one day, picked
                // as another day, gives 14:30 on the new day.
                timeInMillis = args.getLong(ARG_DATE)
                set(year, month, day)
            }
            (parentFragment as? DatePickerListener ?: activity as? DatePickerListener)?.onDateSelected(this, picked.timeInMillis)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
            // Limits are applied as given, so the picker cannot move before minDate or after
            // maxDate set by newInstance.
            datePicker.minDate = args.getLong(ARG_MIN)
            datePicker.maxDate = args.getLong(ARG_MAX)
        }
    }

    companion object {
        private const val ARG_DATE = "date"
        private const val ARG_MIN = "min_date"
        private const val ARG_MAX = "max_date"

        @JvmStatic
        fun newInstance(date: Long, minDate: Long, maxDate: Long): DatePickerFragment = DatePickerFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_DATE, date)
                putLong(ARG_MIN, minDate)
                putLong(ARG_MAX, maxDate)
            }
        }
    }
}
