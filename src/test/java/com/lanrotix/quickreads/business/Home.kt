package com.lanrotix.quickreads.business

import android.os.Looper
import android.provider.Settings
import com.android.billingclient.api.PlayStoreStandIn
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.lanrotix.quickreads.stubs.StubServers
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the seeded database, the device's Android ID, and waiting as the main thread would. */
object Home {
    /**
     * Database paths are Users/<this>/..., and seed() writes it as the device's ANDROID_ID.
     */
    const val ANDROID_ID = "5f3c2a9e7d1b4c60"

    /** The seeded database, the location and notice servers, an empty store, and no location yet. */
    fun seed() {
        FirebaseDatabase.load(File("stubs/database.json").readText())
        StubServers.start(File("."))
        // Notices left from an earlier test would break the single() checks.
        StubServers.clearNotices()
        PlayStoreStandIn.reset()
        // Tests treat a non-empty CITY as "location arrived". A leftover value would pass too
        // early.
        Constants.CITY = ""
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    /** Runs the main looper, letting network and timer threads work, until [done] holds or 10 s pass. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // idle() runs only what is due now. The sleep lets background threads post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun set(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value)

    /** The value stored at [path], read through the database's own listener. */
    fun read(path: String): Any? {
        var value: Any? = null
        var read = false
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; read = true }
            // A cancelled read leaves read false, so read() waits the full 10 s and returns null.
            override fun onCancelled(error: DatabaseError) {}
        })
        // On timeout the result is still null, the same as an empty path.
        idleUntil { read }
        return value
    }
}
