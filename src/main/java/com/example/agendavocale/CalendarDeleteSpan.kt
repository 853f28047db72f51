/*
 * A clickable span that asks the user to confirm deleting one agenda item from a text listing,
 * then refreshes the activity and the listing. On confirmation it deletes the item, refreshes the
 * activity UI and rebuilds the shown text with the same formatters. If nothing is left, it closes
 * the enclosing dialog instead. The dialog is passed as a shared reference, so it can be created
 * after the span.
 */
package com.example.agendavocale

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.example.agendavocale.data.AgendaItem

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.jvm.internal.Ref

class CalendarDeleteSpan(
    private val activity: MainActivity,
    private val item: AgendaItem,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val contentView: TextView,
    private val calendar: Calendar,
    private val monthFormatter: SimpleDateFormat,
    private val dayFormatter: SimpleDateFormat,
    private val timeFormatter: SimpleDateFormat,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        AlertDialog.Builder(activity)
            .setTitle("Conferma eliminazione")
            .setMessage("Sei sicuro di voler eliminare questo evento?")
            .setPositiveButton("Si") { _, _ ->
                deleteItemFromCalendar(activity, item)
                // The activity is refreshed before the text is rebuilt, so both reflect the
                // deletion.
                activity.aggiornaUI()
                val updated = rebuildContent(
                    activity,
                    calendar,
                    monthFormatter,
                    dayFormatter,
                    timeFormatter,
                    dialog,
                    contentView,
                )
                // A null result means there is nothing left to list, so the dialog is closed and a
                // toast is shown instead of empty text.
                if (updated == null) {
                    // The reference is read at click time; if no dialog is stored yet, dismissal
                    // is skipped.
                    dialog.element?.dismiss()
                    Toast.makeText(activity, "Nessuna scadenza nel calendario", Toast.LENGTH_SHORT).show()
                } else {
                    contentView.text = updated
                }
            }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * Super is not called, so the span keeps the normal text colour, and the underline is turned
     * off.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
