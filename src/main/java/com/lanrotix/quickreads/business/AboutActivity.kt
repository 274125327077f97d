/*
 * Shows the app name with its build version and offers three buttons: one closes the screen and
 * two open fixed web pages in a Custom Tab. Both page buttons build the same Custom Tabs setup,
 * with all bars set to the white color resource and slide-and-fade animations, and differ only in
 * the address they load. Back is overridden so the close button and the system back key share one
 * exit transition.
 */
package com.lanrotix.quickreads.business

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        /** SET APP VERSION NUMBER */
        val version = resources.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME
        val txtVersion = findViewById<TextView>(R.id.txtVersion)
        txtVersion.text = version

        /** CLOSE ABOUT PAGE */
        val btnClose = findViewById<MaterialCardView>(R.id.btnClose)
        btnClose.setOnClickListener {
            // Goes through the overridden onBackPressed so a tap on close plays the same exit
            // transition as the system back key.
            onBackPressed()
        }

        /** TERMS OF SERVICE WEB PAGE */
        val btnTermsOfService = findViewById<MaterialCardView>(R.id.btnTermsOfService)
        btnTermsOfService.setOnClickListener {
            val termsOfService = "https://publisher.example/quickreads-business/terms-of-service.htm"
            val termsUri = Uri.parse(termsOfService)
            val intentBuilder = CustomTabsIntent.Builder()
            // Toolbar, secondary toolbar and navigation bar all get the same white resource, and
            // the params are registered only for the light color scheme.
            val params = CustomTabColorSchemeParams.Builder()
                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .build()
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)
            // Exit animations run when the tab closes: this activity comes back with fade_to_light
            // while the tab leaves with slide_out_to_bottom.
            intentBuilder.setExitAnimations(
                this,
                R.anim.fade_to_light,
                R.anim.slide_out_to_bottom
            )
            // Start animations run when the tab opens: the tab slides in from the bottom while
            // this activity plays fade_to_dark.
            intentBuilder.setStartAnimations(
                this,
                R.anim.slide_in_from_bottom,
                R.anim.fade_to_dark
            )
            intentBuilder.setShowTitle(true)
            val customTabsIntent = intentBuilder.build()
            // The tab opens on top of this activity, which stays in the back stack and shows again
            // when the tab closes.
            customTabsIntent.launchUrl(this, termsUri)
        }

        /** PRIVACY POLICY WEB PAGE */
        val btnPrivacyPolicy = findViewById<MaterialCardView>(R.id.btnPrivacyPolicy)
        btnPrivacyPolicy.setOnClickListener {
            // Same tab setup as the terms button; only the address differs, so a look change must
            // be made in both blocks.
            val privacy = "https://publisher.example/quickreads-business/privacy-policy.htm"
            val privacyUri = Uri.parse(privacy)
            val intentBuilder = CustomTabsIntent.Builder()
            val params = CustomTabColorSchemeParams.Builder()
                .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .setToolbarColor(ContextCompat.getColor(this, R.color.colorWhite))
                .build()
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)
            intentBuilder.setExitAnimations(
                this,
                R.anim.fade_to_light,
                R.anim.slide_out_to_bottom
            )
            intentBuilder.setStartAnimations(
                this,
                R.anim.slide_in_from_bottom,
                R.anim.fade_to_dark
            )
            intentBuilder.setShowTitle(true)
            val customTabsIntent = intentBuilder.build()
            customTabsIntent.launchUrl(this, privacyUri)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Follows the finish done by super.onBackPressed, so the default exit animation is
        // replaced by a fade and a slide to the right.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_right)
    }
}
