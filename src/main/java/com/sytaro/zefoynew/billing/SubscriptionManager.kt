/*
 * Keeps the subscription state for one product in private SharedPreferences and keeps it in step
 * with Google Play Billing. initialize builds the BillingClient and connects. On success it
 * queries owned subscriptions, writes a status flag and a purchase token, and then posts the ready
 * callback to the main looper inside a SubscriptionInitTask. A purchase starts with
 * querySubscriptionDetails, which fetches product details, takes the first offer and launches the
 * billing flow. Play reports the result back through onPurchasesUpdated, which acknowledges new
 * purchases before unlocking. isSubscribed and getPurchaseToken only read what was last stored,
 * and the query and purchase methods silently do nothing until initialize has set
 * billingClientRef.
 */
package com.sytaro.zefoynew.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import callback.SubscriptionCallback

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

class SubscriptionManager(private val context: Context) : PurchasesUpdatedListener {

    /**
     * Holds the stored state across launches, and isSubscribed and getPurchaseToken read only from
     * here, so a stored value stays until a later query or purchase overwrites it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Stays null until initialize runs, and each later initialize call replaces it with a newly
     * built client.
     */
    private var billingClientRef: BillingClient? = null

    /**
     * Work posted through this handler runs on the main looper whatever thread the billing
     * callback was delivered on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds only one listener, and the shown code passes it only true, through
     * notifyPurchaseCompleted.
     */
    private var onPurchaseCompletedListener: ((Boolean) -> Unit)? = null

    companion object {
        private const val TAG = "SubscriptionManager"
        private const val PREFS_NAME = "subscription_prefs"
        private const val KEY_SUBSCRIPTION_STATUS = "subscription_status"
        private const val KEY_PURCHASE_TOKEN = "purchaseToken"
        private const val PRODUCT_ID = "zefoy_pro"

        /**
         * These static helpers take the manager as an explicit argument, and with(manager) lets
         * them reach its private context and listener.
         */
        @JvmStatic
        fun invokeCallback(onReady: SubscriptionCallback?) {
            onReady?.invoke()
        }

        @JvmStatic
        fun notifyPurchaseCompleted(manager: SubscriptionManager): Unit = with(manager) {
            onPurchaseCompletedListener?.invoke(true)
        }

        @JvmStatic
        fun showDetailsFailedToast(manager: SubscriptionManager): Unit = with(manager) {
            Toast.makeText(context, "Failed to load subscription details", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showPurchaseCancelledToast(manager: SubscriptionManager): Unit = with(manager) {
            Toast.makeText(context, "Purchase cancelled", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showPurchaseFailedToast(manager: SubscriptionManager): Unit = with(manager) {
            Toast.makeText(context, "Purchase failed. Please try again.", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun notifyPurchaseUpdatedOnUi(manager: SubscriptionManager): Unit = with(manager) {
            (context as? Activity)?.runOnUiThread(SubscriptionManagerTask(manager, 2))
        }

        @JvmStatic
        fun notifyPurchaseFailedUi(manager: SubscriptionManager): Unit = with(manager) {
            (context as? Activity)?.runOnUiThread(SubscriptionManagerTask(manager, 3))
        }

        @JvmStatic
        fun showSubscriptionUnavailableToast(manager: SubscriptionManager): Unit = with(manager) {
            Toast.makeText(context, "Subscription not available", Toast.LENGTH_SHORT).show()
        }

        /**
         * Takes an Activity instead of a manager, so it can show the toast without a manager
         * instance.
         */
        @JvmStatic
        fun showUnavailableToast(activity: Activity) {
            Toast.makeText(activity, "Subscription not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Setting a new listener replaces the previous one.
     */
    fun setOnPurchaseCompletedListener(listener: (Boolean) -> Unit) {
        onPurchaseCompletedListener = listener
    }

    /**
     * The library requires pending purchases to be enabled before build(). onReady is passed to a
     * SubscriptionInitTask on the success path, on setup failure and on disconnect, each with a
     * different code.
     */
    fun initialize(onReady: SubscriptionCallback? = null) {
        val billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .build()

        // The client is stored before startConnection, so querySubscription can find it when the
        // setup callback fires.
        billingClientRef = billingClient

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing setup finished successfully")
                    // The query runs only on OK, and it posts onReady itself after writing prefs,
                    // so the ready signal comes after the stored flag has been refreshed.
                    querySubscription(onReady)
                } else {
                    Log.e(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                    // A failed setup leaves prefs untouched, so isSubscribed keeps reporting the
                    // value stored by an earlier run.
                    mainHandler.post(SubscriptionInitTask(onReady, 1))
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected")
                // This can also fire after a successful setup, so a second SubscriptionInitTask
                // can be posted for the same onReady.
                mainHandler.post(SubscriptionInitTask(onReady, 2))
            }
        })
    }

    /**
     * Handles purchase results from launchBillingFlow. A matching PURCHASED item is unlocked
     * directly if Play already shows it acknowledged, or only after acknowledgePurchase succeeds.
     * Either way the listener is notified, and items in any other state, such as PENDING, are
     * skipped.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.products.contains(PRODUCT_ID) &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                ) {
                    Log.d(TAG, "New purchase detected: $PRODUCT_ID")

                    if (!purchase.isAcknowledged) {
                        acknowledgePurchase(purchase)
                    } else {
                        unlockSubscription(purchase, notifyListener = true)
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User canceled purchase")
            // A cancel and any other non-OK result post different task codes, and neither changes
            // the stored state.
            mainHandler.post(SubscriptionManagerTask(this, 4))
        } else {
            Log.e(TAG, "Purchase update failed: ${billingResult.debugMessage}")
            mainHandler.post(SubscriptionManagerTask(this, 5))
        }
    }

    /**
     * The unlock waits for the acknowledge callback, so the stored flag never turns true for a
     * purchase that Play has not acknowledged.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClientRef?.acknowledgePurchase(params) { billingResult ->
            handleAcknowledgeResult(purchase, billingResult)
        }
    }

    /**
     * On failure nothing is stored and no task is posted. A later querySubscription also skips
     * this purchase, because it requires isAcknowledged.
     */
    private fun handleAcknowledgeResult(purchase: Purchase, billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase acknowledged successfully")
            unlockSubscription(purchase, notifyListener = true)
        } else {
            Log.e(TAG, "Failed to acknowledge purchase: ${billingResult.debugMessage}")
        }
    }

    /**
     * apply() updates the in-memory values at once and writes to disk later, so isSubscribed sees
     * true straight after this call.
     */
    private fun unlockSubscription(purchase: Purchase, notifyListener: Boolean = false) {
        val editor = prefs.edit()
        editor.putBoolean(KEY_SUBSCRIPTION_STATUS, true)
            .putString(KEY_PURCHASE_TOKEN, purchase.purchaseToken)
        editor.apply()

        if (notifyListener) {
            // Only onPurchasesUpdated and a successful acknowledgment pass true here, while the
            // refresh paths unlock without notifying.
            mainHandler.post(SubscriptionManagerTask(this, 0))
        }
    }

    private fun lockSubscription() {
        val editor = prefs.edit()
        editor.putBoolean(KEY_SUBSCRIPTION_STATUS, false)
            .putString(KEY_PURCHASE_TOKEN, null)
        editor.apply()
    }

    /**
     * Called only from the setup callback in initialize, and it carries onReady through to the
     * result handler.
     */
    private fun querySubscription(onReady: SubscriptionCallback? = null) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClientRef?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            handleSubscriptionQueryResult(onReady, billingResult, purchasesList)
        }
    }

    /**
     * A purchase counts only if it matches PRODUCT_ID, is PURCHASED and is acknowledged. For
     * example, a list holding just an unacknowledged zefoy_pro purchase leads to lockSubscription.
     * A failed query also locks, and SubscriptionInitTask code 0 is posted in every branch.
     */
    private fun handleSubscriptionQueryResult(
        onReady: SubscriptionCallback?,
        billingResult: BillingResult,
        purchasesList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            var hasActiveSubscription = false

            for (purchase in purchasesList) {
                if (purchase.products.contains(PRODUCT_ID) &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    purchase.isAcknowledged
                ) {
                    unlockSubscription(purchase, notifyListener = false)
                    hasActiveSubscription = true
                    Log.d(TAG, "Active subscription found: $PRODUCT_ID")
                }
            }

            if (!hasActiveSubscription) {
                lockSubscription()
                Log.d(TAG, "No active subscription found")
            }
        } else {
            lockSubscription()
            Log.e(TAG, "Query purchases failed: ${billingResult.debugMessage}")
        }

        mainHandler.post(SubscriptionInitTask(onReady, 0))
    }

    /**
     * Public refresh with no callback, and unlike the startup query it does not check
     * purchaseState.
     */
    fun queryPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClientRef?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            handlePurchasesQueryResult(billingResult, purchasesList)
        }
    }

    private fun handlePurchasesQueryResult(billingResult: BillingResult, purchasesList: List<Purchase>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchasesList) {
                // Stops at the first acknowledged match, so the return skips the lockSubscription
                // call below. An empty list falls through and locks.
                if (purchase.products.contains(PRODUCT_ID) && purchase.isAcknowledged) {
                    unlockSubscription(purchase)
                    return
                }
            }
            lockSubscription()
        } else {
            lockSubscription()
            Log.e(TAG, "Failed to query purchases: ${billingResult.debugMessage}")
        }
    }

    /**
     * Throws if called before initialize, unlike the other methods, which skip the call when the
     * client is null.
     */
    fun getBillingClient(): BillingClient {
        return billingClientRef ?: throw IllegalStateException("BillingClient not initialized")
    }

    fun getPurchaseToken(): String? = prefs.getString(KEY_PURCHASE_TOKEN, null)

    /**
     * Returns false when nothing has ever been stored.
     */
    fun isSubscribed(): Boolean = prefs.getBoolean(KEY_SUBSCRIPTION_STATUS, false)
    /**
     * The activity passed in is used to launch the flow, but the error toasts below go through the
     * manager's context. With a non-Activity context those failures show nothing.
     */
    fun querySubscriptionDetails(activity: Activity) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        billingClientRef?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, queryProductDetailsResult ->
            handleProductDetailsResult(activity, billingResult, queryProductDetailsResult)
        }
    }

    private fun handleProductDetailsResult(
        activity: Activity,
        billingResult: BillingResult,
        queryProductDetailsResult: QueryProductDetailsResult
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productDetailsList: List<ProductDetails> = queryProductDetailsResult.productDetailsList

            if (productDetailsList.isNotEmpty()) {
                for (productDetails in productDetailsList) {
                    // If details come back but none has the matching ID, the loop ends without
                    // launching anything and without showing a message.
                    if (PRODUCT_ID == productDetails.productId) {
                        launchSubscriptionPurchaseFlow(activity, productDetails)
                        break
                    }
                }
            } else {
                Log.e(TAG, "No product details found")
                (context as? Activity)?.runOnUiThread(SubscriptionManagerTask(this, 6))
            }
        } else {
            Log.e(TAG, "Failed to query product details: ${billingResult.debugMessage}")
            (context as? Activity)?.runOnUiThread(SubscriptionManagerTask(this, 1))
        }
    }

    private fun launchSubscriptionPurchaseFlow(activity: Activity, productDetails: ProductDetails) {

        val subscriptionOfferDetails = productDetails.subscriptionOfferDetails
        if (subscriptionOfferDetails.isNullOrEmpty()) {
            Log.e(TAG, "No subscription offers available for product: ${productDetails.productId}")
            // An empty or null offer list stops the flow here, before any billing call is made.
            activity.runOnUiThread(ActivityRecreateTask(activity, 0))
            return
        }

        // Select the first available offer
        val selectedOffer = subscriptionOfferDetails[0]

        // A subscription purchase needs an offer token. The first offer is used as returned,
        // without comparing price or eligibility.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(selectedOffer.offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        billingClientRef?.launchBillingFlow(activity, billingFlowParams)

        // Only confirms the launch call was made, since the outcome of the purchase arrives later
        // in onPurchasesUpdated.
        Log.d(TAG, "Launched billing flow for $PRODUCT_ID")
    }
}
