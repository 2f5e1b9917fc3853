/*
 * Pairs a timestamp with a header map and renders the time as a 12-hour clock string, with
 * toString delegating to form.
 */
package ca.ralmerix.attendantbellserver

import java.util.Calendar
import java.util.Date

class LogEntry(val time: Date, val headers: Map<String, String>) {

    override fun toString(): String {
        return form()
    }

    /** Formats the entry time as a 12-hour clock string, e.g. "3:07 09s pm ". */
    fun form(): String {
        val cal = Calendar.getInstance()
        cal.time = time

        var hour: String
        val am_pm: String

        // Integer division gives 0 before noon and 1 from noon onward.
        val half = cal.get(Calendar.HOUR_OF_DAY) / 12
        var min = "" + cal.get(Calendar.MINUTE)
        var sec = "" + cal.get(Calendar.SECOND)

        if (half >= 1) {
            am_pm = " pm "
        } else {
            am_pm = " am "
        }

        // Pads single digits, so minute 7 prints as 07.
        if (min.length == 1) {
            min = "0$min"
        }

        if (sec.length == 1) {
            sec = "0$sec"
        }

        hour = "" + cal.get(Calendar.HOUR_OF_DAY)

        // Hour 0 stays 0 and hour 12 stays 12; hour 15 becomes 3.
        if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
            hour = "" + (cal.get(Calendar.HOUR_OF_DAY) - 12)
        }

        return hour + ":" + min + " " + sec + "s" + am_pm

    }
}
