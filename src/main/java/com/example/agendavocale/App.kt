package com.example.agendavocale

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.example.agendavocale.data.AppuntamentoDatabase
import com.example.agendavocale.data.AppuntamentoRepository

/**
 * Classe principale dell'app.
 *
 * COSA FA:
 * 1. Crea i canali di notifica
 * 2. Inizializza il database (lazy - solo quando serve)
 * 3. Crea il repository (lazy - solo quando serve)
 */
class App : Application() {
    val database: AppuntamentoDatabase by lazy {
        // Il database viene creato solo quando il primo componente ne ha bisogno
        // FLOW: App.repository → richiede database → database viene inizializzato
        AppuntamentoDatabase.get(this)
    }

    val repository: AppuntamentoRepository by lazy {
        // Il repository wrappa il DAO
        AppuntamentoRepository(database.appuntamentoDao())
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating an id that already exists again on each start
        // leaves user-changed settings, such as importance, as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Promemoria agenda",
                NotificationManager.IMPORTANCE_HIGH
            )
            val alarmChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ALARM,
                "Sveglia",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avvisi sveglia manuale"
                // Only the alarm channel turns vibration off. The agenda channel keeps the
                // defaults.
                enableVibration(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
            manager?.createNotificationChannel(alarmChannel)
        }
    }

    companion object {
        /**
         * Notifications must be posted with exactly these ids. A changed id creates a new channel
         * next to the old one.
         */
        const val NOTIFICATION_CHANNEL_ID = "agenda_channel"
        const val NOTIFICATION_CHANNEL_ALARM = "alarm_channel"
    }
}
