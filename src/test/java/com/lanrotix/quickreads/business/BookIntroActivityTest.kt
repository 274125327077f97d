/*
 * Drives the intro screen for one book given by intent extras. open builds it with a chosen "free"
 * extra. startReading clicks the start button and returns the intent that click launched. The
 * tests check the shown fields, the LastUsed value written for this device, sharing and closing,
 * and where start reading leads: to the book when the book is free or the user is subscribed, and
 * to the paywall otherwise.
 */
package com.lanrotix.quickreads.business

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookIntroActivityTest {

    @Before
    fun setUp() = Home.seed()

    /**
     * With null, the "free" extra reads back as null, which the locked case relies on.
     */
    private fun open(free: String?): BookIntroActivity {
        val intent = Intent().putExtra("bookTitle", "Money Habits").putExtra("author", "Tom Becker")
            .putExtra("genre", "Finance").putExtra("releaseYear", "2021").putExtra("releaseDate", "3 June")
            .putExtra("intro", "Saving is a habit.").putExtra("description", "Small daily choices.")
            .putExtra("buyLink", "https://books.example/money-habits").putExtra("free", free)
        return Robolectric.buildActivity(BookIntroActivity::class.java, intent).setup().get()
    }

    private fun startReading(intro: BookIntroActivity): Intent {
        intro.findViewById<MaterialCardView>(R.id.btnStartReading).performClick()
        return shadowOf(intro).nextStartedActivity
    }

    @Test
    fun showsBookSharesAndCloses() {
        val intro = open(null)
        val shown = listOf(R.id.txtBookTitle, R.id.txtAuthor2, R.id.txtGenre, R.id.txtReleaseYear,
            R.id.txtReleaseDate, R.id.txtIntro, R.id.txtDescription2).map { intro.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Money Habits", "Tom Becker", "Finance", "2021", "3 June", "Saving is a habit.",
            "Small daily choices."), shown)
        // Opening the intro must write LastUsed under this device's user record. The test polls
        // because the write can come after setup.
        assertTrue(Home.idleUntil { Home.read("Users/${Home.ANDROID_ID}/LastUsed") != null })

        // Registers a plain-text ACTION_SEND receiver so the share intent has an activity to
        // resolve to.
        shadowOf(intro.packageManager).addActivityIfNotPresent(ComponentName("share.app", "Share"))
        shadowOf(intro.packageManager).addIntentFilterForActivity(ComponentName("share.app", "Share"),
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        intro.findViewById<MaterialCardView>(R.id.btnShare).performClick()
        val share = shadowOf(intro).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text must hold the title in curly quotes, then "by" and the author.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("‘Money Habits’ by Tom Becker"))
        intro.findViewById<MaterialCardView>(R.id.btnClose).performClick()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun startReadingOpensBookOnlyWhenFreeOrBought() {
        val free = open("yes")
        val book = startReading(free)
        assertEquals(BookActivity::class.java.name, book.component!!.className)
        assertEquals("https://books.example/money-habits", book.getStringExtra("buyLink"))
        // A free book opens BookActivity directly, and the intro finishes itself.
        assertTrue(free.isFinishing)

        val locked = open(null)
        // With no "free" extra and no subscription, start reading goes to
        // ReadWithoutLimitsActivity.
        assertEquals(ReadWithoutLimitsActivity::class.java.name, startReading(locked).component!!.className)

        // Subscription is set to yes before opening. The intro turns this into the isPurchased
        // flag in its activity preferences, and the test waits for that flag before clicking.
        Home.set("Users/${Home.ANDROID_ID}/Subscription", "yes")
        val bought = open(null)
        assertTrue(Home.idleUntil { bought.getPreferences(0).getBoolean("isPurchased", false) })
        assertEquals(BookActivity::class.java.name, startReading(bought).component!!.className)
    }
}
