/*
 * Runs the same checks over three paywall screens. Each screen is described by a Screen: its
 * class, log tag, buy button, price text, expected price and notice host. setUp seeds the database
 * and lists both subscription products in PlayStoreStandIn. build opens FreeFullAccess through its
 * action intent, and open waits until the price is shown. The tests cover a completed purchase,
 * pending and cancelled purchases, and where close leads.
 */
package com.lanrotix.quickreads.business

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.lanrotix.quickreads.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaywallTest {

    private class Screen(val type: Class<out Activity>, val tag: String, val buy: Int, val text: Int, val price: String, val host: String)

    private val screens = listOf(
        Screen(ReadWithoutLimitsActivity::class.java, "ReadWithoutLimits", R.id.btnStartFreeTrial, R.id.txtSubscribeSubtitle2, "$4.99", "subscriptions.example"),
        Screen(DiscountActivity::class.java, "Discount", R.id.btnContinue, R.id.txtSubscribeTitle, "$2.99", "payments.example"),
        Screen(FreeFullAccessActivity::class.java, "FreeFullAccess", R.id.btnStartFreeTrial, R.id.txtSubscribeSubtitle2, "$4.99", "notify.example"))

    private val subscription = "Users/${Home.ANDROID_ID}/Subscription"

    @Before
    fun setUp() {
        Home.seed()
        PlayStoreStandIn.addSku("quickreads_business_subscription_7_day_trial", "$4.99")
        PlayStoreStandIn.addSku("quickreads_business_subscription_discount", "$2.99")
    }

    /** Builds the screen as the phone opens it: FreeFullAccess through a push notification's click action. */
    private fun build(screen: Screen): Activity {
        if (screen.type != FreeFullAccessActivity::class.java) return Robolectric.buildActivity(screen.type).setup().get()
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent("com.lanrotix.quickreads.business.FREE_FULL_ACCESS").setPackage(context.packageName)
        // Resolving the action shows that the manifest maps it to FreeFullAccessActivity; the !!
        // fails if nothing handles it.
        val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(screen.type.name, target.name)
        return Robolectric.buildActivity(screen.type, intent.setClassName(target.packageName, target.name)).setup().get()
    }

    private fun open(screen: Screen): Activity {
        val activity = build(screen)
        // The price comes from the store's product query on the main looper, so the text is polled
        // rather than read right after setup.
        assertTrue(Home.idleUntil { activity.findViewById<TextView>(screen.text).text.contains(screen.price) })
        return activity
    }

    @Test
    fun eachScreenShowsPriceSubscribesAndCloses() {
        for (screen in screens) {
            // Each pass clears Subscription and the notices, so the single notice and the yes
            // value checked belong to this screen.
            Home.set(subscription, null)
            StubServers.clearNotices()
            PlayStoreStandIn.setNextPurchase(Purchase.PurchaseState.PURCHASED)
            val activity = open(screen)
            assertFalse(activity.findViewById<TextView>(screen.text).text.contains("???"))
            assertTrue(Home.idleUntil { Constants.CITY.isNotEmpty() })
            activity.findViewById<View>(screen.buy).performClick()
            assertTrue(screen.tag, Home.idleUntil { StubServers.notices().isNotEmpty() && activity.isFinishing })
            val notice = StubServers.notices().single()
            assertEquals(screen.host, notice.host)
            // Every screen's notice carries the same user, location and app version 1.5, whatever
            // its host.
            assertEquals(listOf("Priya", "Canada", "Ontario", "1.5"), listOf("name", "country", "region", "appVersion").map { notice.fields[it] })
            assertEquals("yes", Home.read(subscription))
        }
    }

    @Test
    fun pendingShowsToastAndUnpaidChangesNothing() {
        for (screen in screens) {
            val activity = open(screen)
            // PENDING first shows a toast. The second click has no purchase set, which the stub
            // billing client reports as USER_CANCELED, and each screen logs this under its tag.
            PlayStoreStandIn.setNextPurchase(Purchase.PurchaseState.PENDING)
            activity.findViewById<View>(screen.buy).performClick()
            assertTrue(Home.idleUntil { ShadowToast.getTextOfLatestToast() == "Purchase is pending, please complete transaction" })
            ShadowToast.reset()
            activity.findViewById<View>(screen.buy).performClick()
            assertTrue(Home.idleUntil { ShadowLog.getLogsForTag(screen.tag).any { it.msg == "User cancelled the purchase flow" } })
            // Neither outcome may set Subscription, finish the screen or send a notice.
            assertNull(Home.read(subscription))
            assertFalse(activity.isFinishing)
        }
        assertTrue(StubServers.notices().isEmpty())
    }

    @Test
    fun closeMovesBetweenPaywalls() {
        // Close takes ReadWithoutLimits to Discount, takes Discount nowhere, and takes
        // FreeFullAccess back to Home. Every screen finishes.
        for ((screen, next) in screens.zip(listOf(DiscountActivity::class.java, null, MainActivity::class.java))) {
            val activity = build(screen)
            activity.findViewById<View>(R.id.btnClose).performClick()
            assertEquals(next?.name, shadowOf(activity).nextStartedActivity?.component?.className)
            assertTrue(activity.isFinishing)
        }
    }
}
