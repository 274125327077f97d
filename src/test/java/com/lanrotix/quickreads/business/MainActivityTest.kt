/*
 * Exercises the home screen on the seeded database. The helpers start the activity, optionally
 * with a launch intent, return its three rows in the order free, new, latest, and fetch a bound
 * card. The tests cover the greeting and name, each row's books and the extras a tap passes on,
 * and live hiding when Subscription changes. They also cover the menu, view all, the location in
 * Constants, the trial purchase and its notice, and push and launch payloads.
 */
package com.lanrotix.quickreads.business

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.google.android.material.card.MaterialCardView
import com.google.firebase.messaging.RemoteMessage
import com.lanrotix.quickreads.stubs.StubServers
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = Home.seed()

    /**
     * With a null intent, Robolectric supplies a default one.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun rows(home: MainActivity) =
        listOf(R.id.recyclerViewFree, R.id.recyclerViewNew, R.id.recyclerViewAll).map { home.findViewById<RecyclerView>(it) }

    /**
     * Only cards that are already laid out have a holder; for any other position the cast fails.
     */
    private fun card(row: RecyclerView, position: Int) = row.findViewHolderForAdapterPosition(position) as BookHolder

    @Test
    fun startShowsGreetingAndName() {
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        val home = start()
        // Priya is the name seeded for this device's user, and it arrives after a database read.
        assertTrue(Home.idleUntil { home.findViewById<TextView>(R.id.txtHi).text == "Hi, Priya!" })
        val greeting = home.findViewById<TextView>(R.id.txtGreeting).text
        // Before 12 gives Good Morning, 12 to 15 gives Good Afternoon, and 16 onward gives Good
        // Evening; for example, hour 15 gives Good Afternoon.
        assertEquals(if (hour < 12) "Good Morning" else if (hour < 16) "Good Afternoon" else "Good Evening", greeting)
        val lastUsed = Home.read("Users/${Home.ANDROID_ID}/LastUsed") as String
        // LastUsed must be a two-digit day, a three-letter month and a four-digit year, then an
        // unpadded 12-hour time with AM or PM.
        assertTrue(lastUsed, lastUsed.matches(Regex("\\d\\d [A-Z][a-z]{2} \\d{4}, \\d{1,2}:\\d\\d [AP]M")))
    }

    @Test
    fun rowsShowOnlyTheirBooksAndOpenTheIntro() {
        val home = start()
        val (free, new, latest) = rows(home)
        // Each row settles on two books, although AllBooksActivityTest sees four in all.
        assertTrue(Home.idleUntil { listOf(free, new, latest).all { it.adapter!!.itemCount == 2 } })
        assertEquals(listOf("Tom Becker", "Anna Lind"), (0..1).map { card(new, it).txtAuthor.text.toString() })
        assertEquals(listOf("Maya Ortiz", "Tom Becker"), (0..1).map { card(latest, it).txtAuthor.text.toString() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val loader = home.findViewById<MotionLayout>(R.id.layoutMainLoader)
        // targetPosition 1 means the loader's motion reached its end state, and alpha 0 means it
        // has faded out.
        assertEquals(listOf(1f, 0f), listOf(loader.targetPosition, loader.alpha))

        card(free, 1).itemView.performClick()
        val intro = shadowOf(home).nextStartedActivity
        assertEquals(BookIntroActivity::class.java.name, intro.component!!.className)
        assertEquals("Focus First", intro.getStringExtra("bookTitle"))
        assertEquals("https://books.example/focus-first", intro.getStringExtra("buyLink"))
        // Books from the free row pass free="yes", which lets the intro open the book directly.
        // Books from other rows pass nothing.
        assertEquals("yes", intro.getStringExtra("free"))
        card(new, 1).itemView.performClick()
        val newIntro = shadowOf(home).nextStartedActivity
        assertEquals("Anna Lind", newIntro.getStringExtra("author"))
        assertNull(newIntro.getStringExtra("free"))
    }

    @Test
    fun subscriptionHidesFreeRowAndPanelLive() {
        val home = start()
        val views = listOf(R.id.txtFreeToRead, R.id.recyclerViewFree, R.id.panelSubscribe).map { home.findViewById<View>(it) }
        // Changes arrive through the database without restarting the screen: yes hides the free
        // heading, the free row and the panel, and no shows them again.
        Home.set("Users/${Home.ANDROID_ID}/Subscription", "yes")
        assertTrue(Home.idleUntil { views.all { it.visibility == View.GONE } })
        Home.set("Users/${Home.ANDROID_ID}/Subscription", "no")
        assertTrue(Home.idleUntil { views.all { it.visibility == View.VISIBLE } })
    }

    @Test
    fun overflowMenuOpensAboutAndRateUs() {
        val home = start()
        home.findViewById<MaterialCardView>(R.id.btnMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Clicks go straight to the popup's registered listener, using the real menu items.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menuAbout))
        // peek leaves the intent in place for nextStartedActivity to take on the next line.
        assertTrue(Home.idleUntil { shadowOf(home).peekNextStartedActivity() != null })
        assertEquals(AboutActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menuRateUs))
        assertTrue(Home.idleUntil { shadowOf(home).peekNextStartedActivity() != null })
        val rate = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.lanrotix.quickreads.business", rate.dataString)
    }

    @Test
    fun viewAllOpensAllBooks() {
        val home = start()
        home.findViewById<MaterialCardView>(R.id.btnViewAll).performClick()
        assertEquals(AllBooksActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationIsKeptInConstants() {
        start()
        assertTrue(Home.idleUntil { Constants.CITY == "Maple Hollow" })
        // Besides the city, the queried address, the country and the latitude are copied into
        // Constants.
        assertEquals("127.0.0.1", Constants.QUERY)
        assertEquals("Canada", Constants.COUNTRY)
        assertEquals(44.3091, Constants.LATITUDE, 1e-9)
    }

    @Test
    fun subscribingPostsNoticeMarksUserAndCloses() {
        PlayStoreStandIn.addSku("quickreads_business_subscription_7_day_trial", "$4.99")
        PlayStoreStandIn.setNextPurchase(Purchase.PurchaseState.PURCHASED)
        val home = start()
        // The test waits for the location first because the purchase notice carries the city.
        assertTrue(Home.idleUntil { Constants.CITY.isNotEmpty() })
        home.findViewById<MaterialCardView>(R.id.btnStartFreeTrial).performClick()
        // A PURCHASED result must post exactly one notice to the mail relay, set Subscription to
        // yes, acknowledge one token and finish Home.
        assertTrue(Home.idleUntil { StubServers.notices().isNotEmpty() && home.isFinishing })
        val notice = StubServers.notices().single()
        assertEquals("mail-relay.example", notice.host)
        assertEquals("Priya", notice.fields["name"])
        assertEquals("Maple Hollow", notice.fields["city"])
        assertEquals(Home.ANDROID_ID, notice.fields["deviceID"])
        assertEquals("yes", Home.read("Users/${Home.ANDROID_ID}/Subscription"))
        assertEquals(1, PlayStoreStandIn.acknowledgedTokens().size)
    }

    @Test
    fun pushChannelMessagesAndLaunchPayload() {
        // Home must log this launch extra as a background payload.
        val home = start(Intent().putExtra("text", "Open the new titles"))
        val channel = home.getSystemService(NotificationManager::class.java).getNotificationChannel("new_books")
        assertEquals(home.getString(R.string.channel_name), channel.name)
        assertEquals(home.getString(R.string.channel_description), channel.description)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The service copies the message data into a local "MyData" broadcast, which Home logs as
        // "Data: " followed by the message.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("message", "Two new summaries") }))
        // The result is ignored; on failure, the assertion below prints the Main log.
        Home.idleUntil { ShadowLog.getLogsForTag("Main").any { it.msg == "Data: Two new summaries" } }
        val logs = ShadowLog.getLogsForTag("Main").map { it.msg }
        assertTrue(logs.toString(), "Data: Two new summaries" in logs)
        assertTrue("Background Payload: Open the new titles" in logs)
    }
}
