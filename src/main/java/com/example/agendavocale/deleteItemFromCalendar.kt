package com.example.agendavocale

import android.app.AlarmManager
import androidx.lifecycle.lifecycleScope
import com.example.agendavocale.data.AgendaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The entry leaves the in-memory list and its alarms stop at once, as in the list's own delete;
 * the repository delete runs off the main thread.
 */
fun deleteItemFromCalendar(activity: MainActivity, item: AgendaItem) {
    activity.promemoriaItems.remove(item)
    PromemoriaCleanup.cancelAllPromemoriaAlarms(activity, activity.getSystemService(AlarmManager::class.java), item)
    activity.lifecycleScope.launch(Dispatchers.IO) { activity.runDeleteItemFromCalendar(item) }
}
