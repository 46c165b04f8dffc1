/*
 * Checks the Pro tab and the subscription flow, using values set on BillingClient before each
 * launch: owned purchases, offered product details and the billing flow's response code. At
 * startup MainActivity stores the subscription state as subscription_status in subscription_prefs.
 * When unlocked it also puts the purchase token into the WebView url. The Pro tab shows a
 * ProSubscriptionDialog fragment to free users and a manage dialog to subscribers. Subscribe and
 * restore lead to toasts and, on success, a delayed recreate of the screen; close leads to an
 * analytics log.
 */
package com.sytaro.zefoynew

import android.content.DialogInterface
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The Pro tab, ProSubscriptionDialog and SubscriptionManager against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProSubscriptionTest {
    @Before fun setUp() = TestSupport.freshProcess()

    /**
     * A purchased subscription with token tok; acknowledged decides whether startup treats it as
     * active.
     */
    private fun purchase(acknowledged: Boolean) = Purchase(listOf("zefoy_pro"), Purchase.PurchaseState.PURCHASED, "tok", acknowledged)
    private fun offerProduct() {
        // One product with a single offer, so that subscribing has something to buy.
        BillingClient.productDetailsForTest = listOf(ProductDetails("zefoy_pro", listOf(ProductDetails.SubscriptionOfferDetails("offer"))))
    }
    private fun subscribed(a: MainActivity) = a.getSharedPreferences("subscription_prefs", 0).getBoolean("subscription_status", false)
    private fun loadedUrl(a: MainActivity) = shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl
    /**
     * Dialog fragments found by their tag; more than one would mean the tab stacked dialogs.
     */
    private fun proDialogs(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.tag == "ProSubscriptionDialog" }

    private fun openPro(a: MainActivity) {
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_pro
        // Lets 100 ms of queued work run so the dialog fragment has been added and shown.
        TestSupport.idle(100)
    }

    /** Opens the Pro tab and presses one of the subscription dialog's buttons. */
    private fun press(a: MainActivity, which: Int) {
        openPro(a)
        ((proDialogs(a).single() as DialogFragment).dialog as AlertDialog).getButton(which).performClick()
        TestSupport.idle(300)
    }

    @Test
    fun proTabForFreeUserShowsSubscriptionDialogOnlyOnce() {
        val a = TestSupport.launchMain().get()
        openPro(a)
        // Switching away and back to the Pro tab must not add a second dialog.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_booster
        openPro(a)
        assertEquals(1, proDialogs(a).size)
        assertTrue((proDialogs(a)[0] as DialogFragment).dialog!!.isShowing)
    }

    @Test
    fun startupUnlocksAcknowledgedSubscriberAndProTabOffersManageSubscription() {
        BillingClient.purchasesForTest = listOf(purchase(acknowledged = true))
        val a = TestSupport.launchMain().get()
        assertTrue(subscribed(a))
        // An unlocked startup loads the url with the token appended as p_token.
        assertTrue(loadedUrl(a).contains("p_token=tok"))
        openPro(a)
        assertTrue(proDialogs(a).isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestSupport.idle()
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun startupLocksWhenNoAcknowledgedPurchase() {
        BillingClient.purchasesForTest = listOf(purchase(acknowledged = false))
        // A stale stored true is overwritten with false when the only purchase is unacknowledged.
        RuntimeEnvironment.getApplication().getSharedPreferences("subscription_prefs", 0).edit().putBoolean("subscription_status", true).commit()
        val a = TestSupport.launchMain().get()
        assertFalse(subscribed(a))
        assertFalse(loadedUrl(a).contains("p_token"))
    }

    @Test
    fun subscribeWithoutProductToastsUnavailable() {
        val a = TestSupport.launchMain().get()
        press(a, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Subscription not available", ShadowToast.getTextOfLatestToast())
        assertTrue(proDialogs(a).isEmpty())
    }

    @Test
    fun subscribePurchaseIsAcknowledgedUnlockedToastedAndRecreatesScreen() {
        offerProduct()
        // An OK flow with an unacknowledged purchase leads to acknowledgement, logged as Purchase
        // acknowledged: tok.
        BillingClient.billingFlowResponseCodeForTest = BillingClient.BillingResponseCode.OK
        BillingClient.purchasesForTest = listOf(purchase(acknowledged = false))
        val controller = TestSupport.launchMain()
        val a = controller.get()
        press(a, DialogInterface.BUTTON_POSITIVE)
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Purchase acknowledged: tok" })
        assertTrue(subscribed(a))
        assertEquals(a.getString(R.string.subscription_activated), ShadowToast.getTextOfLatestToast())
        // The recreate is delayed. The activity is still alive right after the toast and destroyed
        // once 1500 ms pass. The controller then holds a new instance that still reads as
        // subscribed.
        assertFalse(a.isDestroyed)
        TestSupport.idle(1500)
        assertTrue(a.isDestroyed)
        assertNotSame(a, controller.get())
        assertTrue(subscribed(controller.get()))
    }

    @Test
    fun acknowledgedPurchaseUnlocksWithoutAcknowledging() {
        offerProduct()
        BillingClient.billingFlowResponseCodeForTest = BillingClient.BillingResponseCode.OK
        BillingClient.purchasesForTest = listOf(purchase(acknowledged = true))
        val a = TestSupport.launchMain().get()
        // Clears the stored status, so the unlock checked below comes from this click alone.
        a.getSharedPreferences("subscription_prefs", 0).edit().clear().commit()
        a.onSubscribeClicked()
        TestSupport.idle(300)
        assertTrue(subscribed(a))
        assertEquals(a.getString(R.string.subscription_activated), ShadowToast.getTextOfLatestToast())
        // A purchase that is already acknowledged is not acknowledged again.
        assertFalse(ShadowLog.getLogsForTag("BillingClient").any { it.msg.startsWith("Purchase acknowledged") })
    }

    @Test
    fun cancelledAndFailedFlowsToastAndStayFree() {
        offerProduct()
        val a = TestSupport.launchMain().get()
        // With no flow code set, the cancelled toast is expected. After the code is set to 6, the
        // failure toast is expected instead.
        a.onSubscribeClicked()
        TestSupport.idle(300)
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast())
        BillingClient.billingFlowResponseCodeForTest = 6
        a.onSubscribeClicked()
        TestSupport.idle(300)
        assertEquals("Purchase failed. Please try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(subscribed(a))
    }

    @Test
    fun restoreToastsNotFoundOrRestoredAfterAPause() {
        val controller = TestSupport.launchMain()
        val a = controller.get()
        press(a, DialogInterface.BUTTON_NEUTRAL)
        // Restore shows nothing at once; its result toast appears only after a pause of about 1200
        // ms.
        assertNull(ShadowToast.getTextOfLatestToast())
        TestSupport.idle(1200)
        assertEquals(a.getString(R.string.subscription_not_found), ShadowToast.getTextOfLatestToast())
        // Once an acknowledged purchase exists, restore succeeds, the screen is recreated and the
        // new instance reads as subscribed.
        BillingClient.purchasesForTest = listOf(purchase(acknowledged = true))
        a.onRestorePurchasesClicked()
        TestSupport.idle(1500)
        assertEquals(a.getString(R.string.subscription_restored), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isDestroyed)
        assertTrue(subscribed(controller.get()))
    }

    @Test
    fun closeLogsTheCancel() {
        val a = TestSupport.launchMain().get()
        press(a, DialogInterface.BUTTON_NEGATIVE)
        // Close logs action=dialog_cancelled and removes the dialog fragment.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "action=dialog_cancelled" in it.msg })
        assertTrue(proDialogs(a).isEmpty())
    }
}
