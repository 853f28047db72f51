/*
 * Builds the calendar dialog's text from the activity's promemoria list. Month and day header
 * lines separate the entries, and each entry carries a CalendarDeleteSpan. One calendar and one
 * set of formatters are reused for every item. The same objects, the dialog holder and the content
 * view are passed into each span.
 */
package com.example.agendavocale

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The calendar text: the promemoria earliest first, under a line for each month and each day, every
 * entry clickable to delete it. Null when there is nothing to show.
 */
fun rebuildContent(
    activity: MainActivity,
    calendar: Calendar,
    monthFormatter: SimpleDateFormat,
    dayFormatter: SimpleDateFormat,
    timeFormatter: SimpleDateFormat,
    dialog: Ref.ObjectRef<AlertDialog?>,
    contentView: TextView,
): CharSequence? {
    val items = activity.promemoriaItems.sortedWith(FilterByDateComparator())
    // The null return lets the caller tell "nothing to show" apart from empty text.
    if (items.isEmpty()) return null
    val text = SpannableStringBuilder()
    var month = ""
    var day = ""
    for (item in items) {
        calendar.timeInMillis = item.eventTimeMillis
        val itemMonth = monthFormatter.format(calendar.time)
        val itemDay = dayFormatter.format(calendar.time)
        if (itemMonth != month) {
            month = itemMonth
            // A new month clears day, so that month's first day always gets its own header, even
            // when its day text equals the previous header.
            day = ""
            text.append(itemMonth.uppercase(Locale.ITALIAN)).append('\n')
        }
        if (itemDay != day) {
            day = itemDay
            text.append("  ").append(itemDay).append('\n')
        }
        // The span covers the indent, time and text, and stops before the newline appended after
        // it.
        val start = text.length
        text.append("    ").append(timeFormatter.format(calendar.time)).append("  ").append(item.testo)
        text.setSpan(
            CalendarDeleteSpan(activity, item, dialog, contentView, calendar, monthFormatter, dayFormatter, timeFormatter),
            start,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text.append('\n')
    }
    return text
}
