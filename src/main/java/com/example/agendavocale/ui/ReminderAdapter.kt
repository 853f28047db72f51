/*
 * Shows a list of Appuntamento entries in a RecyclerView, one row each with a number, description,
 * day, time, advance notice and a delete button. submitList replaces the whole list and rebinds
 * every row. A delete click only passes the bound item to onDelete and does not remove it from the
 * adapter, so the row stays until the caller submits a new list.
 */
package com.example.agendavocale.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.agendavocale.R
import com.example.agendavocale.data.Appuntamento

class ReminderAdapter(
    private val onDelete: (Appuntamento) -> Unit
) : RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder>() {

    private val items = mutableListOf<Appuntamento>()

    /**
     * Copies data into the adapter's own list, so later changes to the caller's list show only
     * after the next call.
     */
    fun submitList(data: List<Appuntamento>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reminder, parent, false)
        return ReminderViewHolder(v)
    }

    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        val appuntamento = items[position]

        // Numbering follows the adapter position from 1, so the first row reads "1.".
        holder.number.text = "${position + 1}."
        holder.title.text = appuntamento.descrizione
        holder.day.text = appuntamento.giorno ?: "Giorno non indicato"
        holder.hour.text = formatTime(appuntamento.ora, appuntamento.minuti)
        holder.anticipo.text =
            appuntamento.anticipo?.let { "Ricorda $it min prima" } ?: "Nessun anticipo"

        holder.title.textSize = 13f
        holder.day.textSize = 12f
        holder.hour.textSize = 12f
        holder.anticipo.textSize = 12f
        // Binds the listener again on every bind, so a recycled holder deletes the item it
        // currently shows and not the one it showed earlier.
        holder.delete.setOnClickListener { onDelete(appuntamento) }
    }

    override fun getItemCount(): Int = items.size

    private fun formatTime(ora: Int?, minuti: Int?): String {
        if (ora == null) return "Ora non indicata"
        // Missing minutes count as 0 and are clamped, then padded to two digits: ora 9 with minuti
        // 5 gives "Ore 9:05", and with minuti 75 it gives "Ore 9:59". The hour itself is neither
        // padded nor clamped.
        val mm = (minuti ?: 0).coerceIn(0, 59).toString().padStart(2, '0')
        return "Ore $ora:$mm"
    }

    class ReminderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val number: TextView = itemView.findViewById(R.id.textNumber)
        val title: TextView = itemView.findViewById(R.id.textReminder)
        val day: TextView = itemView.findViewById(R.id.textDay)
        val hour: TextView = itemView.findViewById(R.id.textHour)
        val anticipo: TextView = itemView.findViewById(R.id.textPrealert)
        val delete: ImageButton = itemView.findViewById(R.id.btnDelete)
    }
}
