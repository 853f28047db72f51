package com.example.agendavocale

import android.os.Looper
import com.example.agendavocale.data.AgendaDatabase
import com.example.agendavocale.data.AppuntamentoDatabase
import com.example.agendavocale.data.ReminderDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the tests: fresh singletons for each test, and waiting for background work. */
object TestSupport {
    /** The stores are process-wide singletons; each Robolectric test has its own files. */
    fun resetSingletons() {
        listOf(AgendaDatabase::class.java to "instance", AppuntamentoDatabase::class.java to "INSTANCE",
            ReminderDatabase::class.java to "INSTANCE").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds, for work that Room or Dispatchers.IO do elsewhere. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("condition not reached", done())
    }
}
