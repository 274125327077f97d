/*
 * Launches the manifest's launcher activity under Robolectric after loading stubs/database.json,
 * starting StubServers, listing the trial product in PlayStoreStandIn and fixing the Android ID.
 * All of this happens before buildActivity, whose setup() runs create, start and resume in one go.
 * It then pumps the main looper until the location reaches Constants and all three rows have
 * items, or 10 s pass, and then idles two more seconds. Finally it prints the title, the greeting,
 * each row's titles, the panel state and the location, and draws the window into target/home.png.
 */
package com.lanrotix.quickreads.business

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PlayStoreStandIn
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.google.firebase.database.FirebaseDatabase
import com.lanrotix.quickreads.Book
import com.lanrotix.quickreads.stubs.StubServers
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: opens the manifest's launcher activity under Robolectric as a phone would, with the stand-in
 * database seeded from stubs/database.json, the stand-in servers and the store's catalogue, prints what Home
 * shows and writes a screenshot of it to target/home.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        FirebaseDatabase.load(File("stubs/database.json").readText())
        StubServers.start(File("."))
        PlayStoreStandIn.addSku("quickreads_business_subscription_7_day_trial", "$4.99")
        val app = RuntimeEnvironment.getApplication()
        // Same value as Home.ANDROID_ID, so the app works with the same Users/<id> record the
        // tests read.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9e7d1b4c60")

        // The !! ends the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(type, launch).setup().get()
        val rows = mapOf("Free to Read" to R.id.recyclerViewFree, "New Releases" to R.id.recyclerViewNew,
            "Latest Releases" to R.id.recyclerViewAll).mapValues { home.findViewById<RecyclerView>(it.value) }
        val end = System.currentTimeMillis() + 10_000
        // A timeout leaves the loop without failing, so the printout can show empty rows. The
        // adapter!! throws if a row has no adapter yet.
        while (System.currentTimeMillis() < end && (Constants.CITY.isEmpty() || rows.values.any { it.adapter!!.itemCount == 0 })) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives network and timer threads time to post their results.
            Thread.sleep(20)
        }
        // Two more seconds of looper time let the loader's fade finish before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("${home.title}: ${home.findViewById<TextView>(R.id.txtGreeting).text} / ${home.findViewById<TextView>(R.id.txtHi).text}")
        for ((label, row) in rows) {
            val adapter = row.adapter as FirebaseRecyclerAdapter<*, *>
            println("$label: " + (0 until adapter.itemCount).joinToString { (adapter.getItem(it) as Book).bookTitle!! })
        }
        val panel = home.findViewById<View>(R.id.panelSubscribe).visibility == View.VISIBLE
        println("Subscribe panel shown: $panel; location: ${Constants.CITY}, ${Constants.REGION_NAME}, ${Constants.COUNTRY}")

        val root = home.window.decorView
        // The window size comes from the qualifiers: 360dp by 760dp at xhdpi (2x) gives 720 by
        // 1520 pixels.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The target folder must already exist, or opening the stream throws.
        File("target/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
        StubServers.stop()
    }
}
