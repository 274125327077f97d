/*
 * Checks the about screen's version line, checks that each policy button opens its page through a
 * view intent, and checks that close finishes the screen.
 */
package com.lanrotix.quickreads.business

import android.content.Intent
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionOpensPoliciesAndCloses() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The expected text is the app name plus " 1.5", the same appVersion that PaywallTest
        // expects in notices.
        assertEquals(about.getString(R.string.app_name) + " 1.5", about.findViewById<TextView>(R.id.txtVersion).text)
        for ((button, page) in listOf(R.id.btnTermsOfService to "terms-of-service", R.id.btnPrivacyPolicy to "privacy-policy")) {
            about.findViewById<MaterialCardView>(button).performClick()
            // nextStartedActivity takes the recorded intent off the queue, so each loop pass sees
            // only the click just made.
            val tab = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, tab.action)
            assertEquals("https://publisher.example/quickreads-business/$page.htm", tab.dataString)
        }
        about.findViewById<MaterialCardView>(R.id.btnClose).performClick()
        assertTrue(about.isFinishing)
    }
}
