/*
 * Opens the reading screen from intent extras and checks the text it shows. It checks that buy
 * opens the link as a custom tab. It also checks that leaving asks first: No keeps the screen, Yes
 * finishes it.
 */
package com.lanrotix.quickreads.business

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BookActivityTest {

    @Test
    fun readsBuysAndAsksBeforeQuitting() {
        val intent = Intent().putExtra("bookTitle", "Focus First").putExtra("author", "Ravi Nair")
            .putExtra("description", "Guard the hours.").putExtra("buyLink", "https://books.example/focus-first")
        // No database is seeded here; every asserted value comes from the intent.
        val book = Robolectric.buildActivity(BookActivity::class.java, intent).setup().get()
        assertEquals(listOf("Focus First", "Ravi Nair", "Guard the hours."),
            listOf(R.id.txtBookTitle, R.id.txtAuthor, R.id.txtDescription).map { book.findViewById<TextView>(it).text.toString() })

        book.findViewById<MaterialCardView>(R.id.btnBuyFullBook).performClick()
        val tab = shadowOf(book).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://books.example/focus-first", tab.dataString)
        // The Custom Tabs session extra shows the link was launched as a custom tab, not as a
        // plain browser intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        book.findViewById<MaterialCardView>(R.id.btnBack).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Both the back card and the system back, below, must raise this "Quit Reading" dialog.
        assertEquals("Quit Reading", ask.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling runs the dismissal that the button click queued, before the dialog's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ask.isShowing || book.isFinishing)
        book.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(book.isFinishing)
    }
}
