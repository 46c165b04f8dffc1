// Stand-in for the Google Play Billing Library (com.android.billingclient:billing). It answers as for an
// unpaid user: the connection is set up, there are no purchases, the product catalogue is empty and the
// purchase flow answers USER_CANCELED; every answer is posted on the main looper. Acknowledging marks the
// matching test-set purchase acknowledged, as the store then reports it. Only a test's own call
// changes that, through BillingClient.purchasesForTest, productDetailsForTest and
// billingFlowResponseCodeForTest (never set them from app code). Own code written from the app's calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

private fun postOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(pendingPurchasesParams: PendingPurchasesParams): Builder = this

        fun build() = BillingClient(listener)
    }

    /**
     * Never calls onBillingServiceDisconnected, whereas the real client binds to the Play Store
     * service and calls it when that connection drops.
     */
    fun startConnection(listener: BillingClientStateListener) {
        postOnMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Ignores the product type in params and reports every test purchase, whereas the real client
     * returns only purchases of the requested type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = purchasesForTest
        postOnMain { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases) }
    }

    /** Answers the products of the catalogue whose ids were asked for. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        val found = productDetailsForTest.filter { it.productId in ids }
        postOnMain {
            listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
        }
    }

    /** The flow's answer goes to the PurchasesUpdatedListener, with purchasesForTest when it is OK. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val code = billingFlowResponseCodeForTest
        val purchases = if (code == BillingResponseCode.OK) purchasesForTest else null
        val products = params.productDetailsParamsList.map { it.productDetails?.productId }
        Log.d(TAG, "Billing flow launched for $products, answer $code")
        postOnMain { purchasesUpdatedListener?.onPurchasesUpdated(BillingResult(code), purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * An unknown token still answers OK here, whereas the real call sends the acknowledgement to
     * Google Play and reports its outcome.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        Log.d(TAG, "Purchase acknowledged: ${params.purchaseToken}")
        purchasesForTest = purchasesForTest.map {
            if (it.purchaseToken == params.purchaseToken) Purchase(it.products, it.purchaseState, it.purchaseToken, true) else it
        }
        postOnMain { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        private const val TAG = "BillingClient"

        /** Test hook: the purchases the store reports (queries, and an OK purchase flow). */
        @JvmStatic
        @Volatile
        var purchasesForTest: List<Purchase> = emptyList()

        /** Test hook: the product catalogue. */
        @JvmStatic
        @Volatile
        var productDetailsForTest: List<ProductDetails> = emptyList()

        /** Test hook: the response code the purchase flow answers. */
        @JvmStatic
        @Volatile
        var billingFlowResponseCodeForTest: Int = BillingResponseCode.USER_CANCELED

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class Purchase(
    val products: List<String>,
    val purchaseState: Int,
    val purchaseToken: String,
    val isAcknowledged: Boolean,
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts(): Builder = this
        fun enablePrepaidPlans(): Builder = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String): Builder = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(internal val productList: List<Product>) {
    class Product private constructor(internal val productId: String) {
        class Builder internal constructor() {
            private var productId = ""

            fun setProductId(productId: String): Builder = apply { this.productId = productId }
            fun setProductType(productType: String): Builder = this
            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()

        fun setProductList(productList: List<Product>): Builder = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(internal val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }
            /**
             * The offer token is dropped, whereas the real builder passes it on to pick the
             * subscription offer being bought.
             */
            fun setOfferToken(offerToken: String): Builder = this
            fun build() = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder =
            apply { this.productDetailsParamsList = productDetailsParamsList }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
