package com.example.agendavocale

import androidx.lifecycle.lifecycleScope
import com.example.agendavocale.data.AgendaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The entry leaves the in-memory list and its alarms stop at once; the repository delete runs off
 * the main thread.
 */
fun deleteItemFromCalendar(activity: MainActivity, item: AgendaItem) {
    activity.promemoriaItems.remove(item)
    NotificationReceiver.cancelShortTermPromemoriaAlarms(activity, item.id)
    NotificationReceiver.cancelAnnualScadenzaAlarms(activity, item.id)
    activity.lifecycleScope.launch(Dispatchers.IO) { activity.runDeleteItemFromCalendar(item) }
}
