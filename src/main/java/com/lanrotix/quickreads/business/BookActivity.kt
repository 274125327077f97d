/*
 * Shows a book's title, author and description taken from the launching intent's extras, and opens
 * the "buyLink" extra in a Custom Tab when the buy button is tapped. Both the back button and the
 * system back key go through a confirmation dialog. Only "Stop" finishes the activity; "Cancel", a
 * tap outside or back on the dialog keep the book open.
 */
package com.lanrotix.quickreads.business

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class BookActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)

        // An absent extra gives null, and a TextView given null shows empty text.
        val bookTitle = intent.getStringExtra("bookTitle")
        val author = intent.getStringExtra("author")
        val description = intent.getStringExtra("description")

        /** DISPLAY BOOK TITLE AND DESCRIPTION */
        val txtBookTitle = findViewById<TextView>(R.id.txtBookTitle)
        txtBookTitle.text = bookTitle
        val txtAuthor = findViewById<TextView>(R.id.txtAuthor)
        txtAuthor.text = author
        val txtDescription = findViewById<TextView>(R.id.txtDescription)
        txtDescription.text = description

        /** CLOSE BOOK ACTIVITY */
        val btnBack = findViewById<MaterialCardView>(R.id.btnBack)
        btnBack.setOnClickListener {
            // Calls the overridden method, so the on-screen back button also asks for confirmation
            // first.
            onBackPressed()
        }

        /** LINK TO BUY BOOK */
        val btnBuyFullBook = findViewById<MaterialCardView>(R.id.btnBuyFullBook)
        btnBuyFullBook.setOnClickListener {
            // The link is read from the intent when the button is tapped, not when the screen is
            // created.
            val buyLink = intent.getStringExtra("buyLink")
            val url = Uri.parse(buyLink)
            val intentBuilder = CustomTabsIntent.Builder()
            val params = CustomTabColorSchemeParams.Builder()
                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .build()
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)
            // Same tab animations as the other screens: slide up on open, slide down on close.
            intentBuilder.setExitAnimations(this, R.anim.fade_to_light, R.anim.slide_out_to_bottom)
            intentBuilder.setStartAnimations(this, R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
            intentBuilder.setShowTitle(true)
            val customTabsIntent = intentBuilder.build()
            customTabsIntent.launchUrl(this, url)
        }
    }

    /** ALERTDIALOG TO PREVENT USER FROM QUITTING READING ACCIDENTALLY */
    override fun onBackPressed() {
        // Replaces the immediate finish with a dialog; setCancelable(true) lets back or a tap
        // outside close it just like "Cancel".
        MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle("Quit Reading")
            .setMessage("Are you sure you want to quit reading this book summary?")
            .setCancelable(true)
            .setPositiveButton("Stop") { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.cancel()
                // Calls the superclass implementation, which finishes the activity; calling
                // onBackPressed() here would open the dialog again.
                super.onBackPressed()
                // Runs after the finish, so the screen leaves by sliding down while the previous
                // one fades in.
                overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
            }
            .setNegativeButton("Cancel") { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.cancel()
            }.show()
    }
}
