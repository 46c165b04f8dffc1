/*
 * Hosts the app's main screen: a WebView whose start page and tab pages come from stored remote
 * URLs, with a bottom navigation bar, a loading overlay, a lock overlay, and banner, app-open,
 * rewarded and interstitial ads for users without an active subscription. onCreate sets up
 * Firebase, preferences and the subscription manager first. It binds views, configures the
 * WebView, starts consent and ads, and loads the first page only once
 * SubscriptionManager.initialize calls back. After that, WebView callbacks drive the screen: a
 * finished load may show the rewarded-ad gate or schedule a delayed custom tab, and a URL
 * containing thanks tries an interstitial. Delayed work runs on main-looper Handlers, and
 * onDestroy cancels the tracked ones.
 */
package com.sytaro.zefoynew

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.airbnb.lottie.LottieAnimationView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sytaro.zefoynew.ads.ActionDispatcher
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.GoogleMobileAdsConsentManager
import com.sytaro.zefoynew.ads.InterstitialAdManager
import com.sytaro.zefoynew.ads.RewardedAdManager
import com.sytaro.zefoynew.auth.AuthManager
import com.sytaro.zefoynew.auth.AuthStateManager
import com.sytaro.zefoynew.billing.SubscriptionManager
import com.sytaro.zefoynew.data.preferences.PreferencesManager
import com.sytaro.zefoynew.firebase.FirebaseManager
import com.sytaro.zefoynew.permissions.PermissionManager
import com.sytaro.zefoynew.ui.InterstitialRequest
import com.sytaro.zefoynew.ui.dialog.ProSubscriptionDialog
import com.sytaro.zefoynew.update.InAppUpdateManager
import com.sytaro.zefoynew.utils.WebViewManager
import dialogs.AdRequiredDialog
import dialogs.ProSubscriptionListener
import app.ui.AuthStateCallback
import app.ui.BannerAdListener
import app.ui.MainActivityAction
import app.ui.MainActivityLambda
import app.ui.MainActivityLifecycleObserver
import app.ui.WebViewUrlCallback
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements ProSubscriptionListener so that ProSubscriptionDialog can send its subscribe, restore
 * and cancel buttons back here; showProSubscriptionDialog sets this activity as the dialog's
 * listener before showing it.
 */
class MainActivity :
    AppCompatActivity(),
    ProSubscriptionListener
{
    // Bound in initializeComponents, which runs only inside the SubscriptionManager.initialize
    // callback. Lifecycle methods that can run before that callback therefore check
    // ::webView.isInitialized before touching it.
    private lateinit var webView: WebView
    private lateinit var bottomNavigation: BottomNavigationView
    // Made visible with a playing Lottie animation on onLoadingStarted. It is hidden again on
    // finish, on a load error, and when showUnauthorizedOverlay runs.
    lateinit var loadingOverlay: ConstraintLayout
    lateinit var lottieLoading: LottieAnimationView
    // Lock overlay shown by showUnauthorizedOverlay. It is hidden by its own close button or by
    // hideUnauthorizedOverlay, and both also pause lottieLock.
    private lateinit var unauthorizedOverlay: ConstraintLayout
    private lateinit var lottieLock: LottieAnimationView
    private lateinit var webViewManager: WebViewManager
    private lateinit var preferencesManager: PreferencesManager
    // Assigned first in onCreate because nearly every later step logs through it, including the
    // permission launcher callbacks and the purchase listener.
    lateinit var firebaseManager: FirebaseManager
    // Its isSubscribed() answer gates every ad path. When it returns true, banner, interstitial
    // and rewarded logic return early, and loadDefaultPage adds the purchase token to the start
    // URL.
    private lateinit var subscriptionManager: SubscriptionManager

    // URL currently loaded in the WebView
    private var currentUrl: String? = null

    // Ticket URL from authentication
    private var ticketUrl: String? = null

    // Banner ad properties
    lateinit var bannerAdContainer: FrameLayout
    // Replaced by each loadBannerAd call. refreshBannerAd reloads this same view rather than
    // creating a new one, and onDestroy detaches it from its parent before destroying it and
    // setting it to null.
    private var bannerAdView: AdView? = null
    // Lazy because applicationContext is not available while the activity object is being
    // constructed. The first access comes from the consent flow or the ad managers created during
    // setup.
    private val googleMobileAdsConsentManager by lazy {
        GoogleMobileAdsConsentManager.getInstance(applicationContext)
    }
    // Set once through getAndSet in startLoadingAds. Whichever of the SDK initialization callback
    // or the timeout path arrives first loads ads, and the other returns. onAdInitTimeout also
    // reads it and does nothing once loading has begun.
    private val hasStartedLoadingAds = AtomicBoolean(false)
    // Guards initializeMobileAdsSdk. requestConsentAndLoadAds can call it both from the consent
    // callback and directly after gatherConsent, and only the first call registers the init
    // callback and posts the timeout.
    private val hasScheduledAdInitFallback = AtomicBoolean(false)
    // Kept so that both the init callback and onDestroy can remove the pending timeout from
    // adInitHandler. It is null when nothing is posted.
    private var adInitTimeoutRunnable: Runnable? = null
    private val adInitHandler = Handler(Looper.getMainLooper())

    // Custom Tab tracking for delayed opening
    private var pendingCustomTabUrl: String? = null
    // Runs the delayed custom tab. customTabRunnable keeps the posted Runnable so that a tab
    // switch, a new finished load or onDestroy can cancel it before it fires.
    private val customTabHandler = Handler(Looper.getMainLooper())
    private var customTabRunnable: Runnable? = null

    // Rewarded ads
    private var rewardedAdManager: RewardedAdManager? = null
    // At most one ad-required dialog is kept here. showAdRequiredDialog dismisses the previous one
    // before replacing it, and loading a rewarded ad dismisses it too.
    private var adRequiredDialog: AdRequiredDialog? = null
    // Created with rewardedAdManager inside the initialize callback, then destroyed and nulled in
    // onDestroy. Every use goes through ?., so calls before creation or after destruction do
    // nothing.
    private var interstitialAdManager: InterstitialAdManager? = null

    // Banner ad refresh
    private var bannerRefreshHandler: Handler? = null
    // Default delay for scheduleBannerRefresh; a caller may pass a different delay, for example a
    // retry delay.
    private val BANNER_REFRESH_INTERVAL_MS = 60_000L // 1 minute (60 seconds)

    // Each @JvmStatic function takes the activity explicitly and runs its body inside
    // with(activity). A companion object shares its outer class's private access, so these bodies
    // can read private fields such as subscriptionManager and bannerAdView.
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Returned by getBoosterUrl when no booster URL is stored. For subscribers,
         * loadDefaultPage appends pro to this string directly, so the trailing slash turns pro
         * into a new path segment.
         */
        private const val FALLBACK_URL_GOOGLE = "https://booster.example/"
        /**
         * Fallback for both getZefoyUrl and getFreerUrl when their stored values are empty.
         */
        private const val FALLBACK_URL_ZEFOY = "https://zefoy.com/"
        /**
         * Ad unit set on every banner AdView that loadBannerAd creates.
         */
        private const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        /**
         * recreate destroys this instance and builds a new one, so onCreate runs again, re-reads
         * the subscription state and reloads the default page.
         */
        @JvmStatic
        fun recreateActivity(activity: MainActivity) {
            activity.recreate()
        }

        /**
         * Logs a partial permission outcome and sets permissions_requested in the preferences it
         * is given. When that is the store requestRuntimePermissions reads, later launches skip
         * the prompt.
         */
        @JvmStatic
        fun onSomePermissionsDenied(
            activity: MainActivity,
            sharedPrefs: SharedPreferences,
            granted: List<String>,
            denied: List<String>,
        ): Unit = with(activity) {
            Log.d(TAG, "Some permissions denied - Granted: $granted, Denied: $denied")
            // Each list is joined with commas, so two denied permissions arrive as one
            // comma-separated string, and an empty list arrives as an empty string.
            firebaseManager.logEvent(
                "permissions_some_denied",
                mapOf(
                    "granted" to granted.joinToString(","),
                    "denied" to denied.joinToString(","),
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
            sharedPrefs.edit { putBoolean("permissions_requested", true) }
        }

        /**
         * Fallback for an ads SDK that has not reported initialization. If loading already started
         * it does nothing. Otherwise it reads the current status, and only when that status is
         * non-null does it log the adapters and call startLoadingAds, whose own flag still blocks
         * a second load.
         */
        @JvmStatic
        fun onAdInitTimeout(activity: MainActivity): Unit = with(activity) {
            if (!hasStartedLoadingAds.get()) {
                Log.w(TAG, "Ad initialization timeout reached after 10s - forcing initialization")
                val initializationStatus = MobileAds.getInitializationStatus()
                // With a null status nothing is logged or loaded here, and this function schedules
                // no retry.
                if (initializationStatus != null) {
                    logAdapterInitialization(initializationStatus)
                    startLoadingAds()
                }
            }
        }

        /**
         * Starts the banner and app-open loads together and logs the start. loadBannerAd creates
         * and attaches views, so this must run on the main thread, as its name states.
         */
        @JvmStatic
        fun startLoadingAdsOnUiThread(activity: MainActivity): Unit = with(activity) {
            loadBannerAd()
            loadAppOpenAd()

            firebaseManager.logEvent(
                "ads_loading_started",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "source" to "admob_initialized"
                )
            )
        }

        /**
         * Refreshes only while the activity is alive and the user is not subscribed. A
         * subscription bought mid-session therefore turns later ticks into no-ops.
         */
        @JvmStatic
        fun onBannerRefreshTick(activity: MainActivity): Unit = with(activity) {
            if (!isDestroyed && !isFinishing && !subscriptionManager.isSubscribed()) {
                refreshBannerAd(activity)
            }
        }

        /**
         * Reloads the existing bannerAdView with a fresh collapsible request. When no banner was
         * ever created, the load is skipped, but the refresh event is still logged.
         */
        @JvmStatic
        fun refreshBannerAd(activity: MainActivity): Unit = with(activity) {
            Log.d(TAG, "Refreshing banner ad")
            bannerAdView?.loadAd(buildBannerAdRequest())
            firebaseManager.logEvent(
                "banner_ad_refreshed",
                mapOf("timestamp" to System.currentTimeMillis()),
            )
        }

        /**
         * Dismisses the loading dialog carried in the InterstitialRequest, then shows the ad for
         * url. When the activity is finishing or destroyed, neither the dismiss nor the show
         * happens.
         */
        @JvmStatic
        fun onInterstitialReady(activity: MainActivity, request: InterstitialRequest, url: String): Unit = with(activity) {
            if (!isDestroyed && !isFinishing) {
                request.loadingDialog.dismiss()
                // Immediately show - we're at the right moment
                interstitialAdManager?.showAdIfLoaded(url, {
                    Log.d(TAG, "Interstitial ad shown after loading")
                    firebaseManager.logEvent(
                        "interstitial_ad_shown_after_load",
                        mapOf(
                            "url" to url,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                })
            }
        }

        /**
         * Checks the subscription state after a restore query. If a subscription is found, it
         * shows a toast, logs, and recreates the activity so onCreate skips the ad setup.
         * Otherwise it shows a not-found toast and logs that no subscription was found.
         */
        @JvmStatic
        fun onRestorePurchasesRequested(activity: MainActivity): Unit = with(activity) {
            if (subscriptionManager.isSubscribed()) {
                Toast.makeText(this, getString(R.string.subscription_restored), Toast.LENGTH_LONG).show()

                firebaseManager.logEvent(
                    "subscription_restored_success",
                    mapOf(
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )

                // Recreate activity to refresh UI
                recreate()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.subscription_not_found),
                    Toast.LENGTH_LONG,
                ).show()

                firebaseManager.logEvent(
                    "subscription_restore_none_found",
                    mapOf(
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    // Registered as a property initializer because registerForActivityResult must be called before
    // the activity reaches STARTED. The result is logged and then forwarded to permissionManager
    // whether granted or not.
    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted ->
            Log.d(TAG, "Notification permission result: $isGranted")
            if (isGranted) {
                Log.d(TAG, "Notification permission granted")
                firebaseManager.logEvent(
                    "notification_permission_granted",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            } else {
                Log.d(TAG, "Notification permission denied")
                firebaseManager.logEvent(
                    "notification_permission_denied",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            }
            permissionManager.onNotificationPermissionResult(isGranted)
        }

    private val locationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { permissions ->
            val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            // A missing key counts as not granted, and either permission alone counts as location
            // granted. For example, fine=false and coarse=true takes the granted branch and
            // forwards true.
            val coarseGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
            Log.d(TAG, "Location permission results - Fine: $fineGranted, Coarse: $coarseGranted")
            if (!fineGranted && !coarseGranted) {
                Log.d(TAG, "Location permission denied")
                firebaseManager.logEvent(
                    "location_permission_denied",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
            } else {
                Log.d(TAG, "Location permission granted")
                firebaseManager.logEvent(
                    "location_permission_granted",
                    mapOf(
                        "fine" to fineGranted,
                        "coarse" to coarseGranted,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }
            permissionManager.onLocationPermissionResult(fineGranted || coarseGranted)
        }

    // Lazy, so the launchers it captures are read on first use, by which point every property
    // initializer of the activity has already run.
    private val permissionManager: PermissionManager by lazy {
        Log.d(TAG, "Creating PermissionManager instance")
        PermissionManager(
            this,
            notificationPermissionLauncher,
            locationPermissionLauncher,
        )
    }

    // Receives the result of the update flow and passes its result code to inAppUpdateManager.
    // onCreate assigns that manager early, so it exists before onResume's checks can start a flow.
    private val updateLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { result -> inAppUpdateManager.handleUpdateResult(result.resultCode) }

    private lateinit var inAppUpdateManager: InAppUpdateManager

    // Order matters here. firebaseManager must exist before any logEvent call, and everything that
    // touches views, the WebView or ads waits for SubscriptionManager.initialize, where
    // isSubscribed() decides whether ads start.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Added before any other setup, so the observer sees this instance's later lifecycle
        // events.
        lifecycle.addObserver(MainActivityLifecycleObserver(this))

        // Initialize Firebase and preferences first
        initializeFirebase()
        initializePreferences()
        subscriptionManager = SubscriptionManager(this)

        // Created outside the initialize callback, so onResume's isInitialized check already
        // passes on the first resume even if subscription setup is still running.
        inAppUpdateManager = InAppUpdateManager(this, updateLauncher)

        // Restart the activity once a purchase has been activated
        subscriptionManager.setOnPurchaseCompletedListener { activated ->
            if (activated) {
                Toast.makeText(this, getString(R.string.subscription_activated), Toast.LENGTH_LONG).show()
                firebaseManager.logEvent(
                    "subscription_activated",
                    mapOf("timestamp" to System.currentTimeMillis()),
                )
                // Posts a MainActivityAction built with code 1 on the main looper 1500 ms after
                // the toast. It is posted only when the purchase reports activated.
                Handler(Looper.getMainLooper()).postDelayed(MainActivityAction(this, 1), 1500)
            }
        }

        // Initialize subscription manager, then set up the screen
        subscriptionManager.initialize {
            // Runs before loadDefaultPage because it fills ticketUrl, which decides the start
            // page.
            handleTicketUrl()
            // Binds the views and creates webViewManager. The WebView, navigation and back-press
            // setup below all use them, so this call must come first.
            initializeComponents()
            setupWindowInsets()
            setupWebView()
            setupBottomNavigation()
            setupTelegramFab()
            // Registered after initializeComponents because its callback reads webView.
            setupBackPressedCallback()

            // Both ad managers are created even for subscribers; only the consent and SDK start
            // below is skipped for them.
            rewardedAdManager = RewardedAdManager(this, googleMobileAdsConsentManager)
            interstitialAdManager = InterstitialAdManager(this, googleMobileAdsConsentManager)

            if (!subscriptionManager.isSubscribed()) {
                requestConsentAndLoadAds()
            }

            firebaseManager.logAppOpen()
            firebaseManager.logScreenView("MainActivity", "MainActivity")

            logAvailableUrls()
            // Loads the ticket or booster page. handleNotificationData runs next and may load a
            // notification URL on top of it.
            loadDefaultPage()
            // Handle notification data if present
            handleNotificationData()
            checkAndShowAnnouncement()
            // Last step of setup; the method waits another 2 s itself before prompting.
            requestRuntimePermissions()
        }
    }

    // Pads the root view by the system bar insets so content sits inside the status and navigation
    // bars. The insets are returned unconsumed, so child views still receive them.
    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    // Prompts at most until the permissions_requested flag in ZefoyPreferences is set. This method
    // sets it on full grant and on both error branches, and once it is set every later call
    // returns at once.
    private fun requestRuntimePermissions() {
        Log.d(TAG, "requestRuntimePermissions called")

        // Check if we've already requested permissions
        val sharedPrefs = getSharedPreferences("ZefoyPreferences", MODE_PRIVATE)
        val hasRequestedPermissions = sharedPrefs.getBoolean("permissions_requested", false)

        if (hasRequestedPermissions) {
            Log.d(TAG, "Permissions already requested, skipping")
            return
        }

        // Safety check for lifecycle state
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            Log.w(TAG, "Cannot request permissions - Activity not in valid lifecycle state")
            return
        }

        Log.d(TAG, "Requesting runtime permissions for the first time")

        // Always use a Handler post to ensure UI is ready
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // Runs 2 s after the call on the main looper. An IllegalStateException from an
                // unusable launcher, or any other exception, still sets the flag, so a failing
                // prompt is not retried on each launch.
                try {
                    Log.d(TAG, "Attempting to request permissions")
                    // The first lambda handles all permissions granted: it shows a toast, logs,
                    // and sets the flag. The second argument is a MainActivityLambda built with
                    // code 0, this activity and the same preferences.
                    permissionManager.requestAllPermissions(
                        {
                            Log.d(TAG, "All permissions granted")
                            Toast.makeText(this, "Thank you! All permissions granted.", Toast.LENGTH_SHORT).show()
                            firebaseManager.logEvent(
                                "permissions_all_granted",
                                mapOf("timestamp" to System.currentTimeMillis()),
                            )
                            sharedPrefs.edit { putBoolean("permissions_requested", true) }
                        },
                        MainActivityLambda(0, this, sharedPrefs),
                    )
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "IllegalStateException when requesting permissions - launcher not registered", e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    firebaseManager.logEvent(
                        "permission_request_error",
                        mapOf(
                            "error_type" to "IllegalStateException",
                            "error_message" to (e.message ?: "unknown"),
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                    sharedPrefs.edit { putBoolean("permissions_requested", true) }
                } catch (e: Exception) {
                    Log.e(TAG, "Unexpected error when requesting permissions", e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    firebaseManager.logEvent(
                        "permission_request_error",
                        mapOf(
                            "error_type" to e.javaClass.simpleName,
                            "error_message" to (e.message ?: "unknown"),
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                    sharedPrefs.edit { putBoolean("permissions_requested", true) }
                }
            },
            2000,
        )
    }

    /**
     * Requests consent from the user to display personalized ads.
     *
     * This method initiates the Google Mobile Ads consent flow. If the user consents to
     * personalized advertising, the Mobile Ads SDK is initialized to begin loading ads.
     */
    private fun requestConsentAndLoadAds() {
        // Skip ad initialization for subscribed users
        if (subscriptionManager.isSubscribed()) {
            Log.d(TAG, "User is subscribed - skipping ad initialization")
            return
        }

        // Log the Mobile Ads SDK version.
        Log.d(TAG, "Google Mobile Ads SDK Version: ${MobileAds.getVersion()}")

        // A consent error is logged but does not stop ads, because canRequestAds is still checked
        // afterwards. Both this callback and the check after gatherConsent may call
        // initializeMobileAdsSdk, and its flag lets only the first through.
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                // Consent gathering failed.
                Log.d(TAG, "Consent error: ${consentError.errorCode}: ${consentError.message}")

                firebaseManager.logEvent(
                    "consent_error",
                    mapOf(
                        "error_code" to consentError.errorCode,
                        "error_message" to (consentError.message ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }

            if (googleMobileAdsConsentManager.canRequestAds) {
                initializeMobileAdsSdk()
            }

            // If the user changed their preference and there is a privacy options entry point, log it.
            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired) {
                Log.d(TAG, "Privacy options required - can be accessed via settings")
            }
        }

        // Consent obtained in the previous session can be used to request ads.
        if (googleMobileAdsConsentManager.canRequestAds) {
            // Lets consent stored in an earlier session start the SDK without waiting for the
            // consent callback.
            initializeMobileAdsSdk()
        }
    }

    /**
     * Initializes the Google Mobile Ads SDK and starts loading ads once initialization
     * completes, or after a 10 second timeout.
     */
    private fun initializeMobileAdsSdk() {
        // Returns on every call after the first, because the first call sets
        // hasScheduledAdInitFallback below. For example, with consent already stored this runs
        // directly after gatherConsent, and the later call from its callback stops here.
        if (hasScheduledAdInitFallback.get()) return

        AdSdkInitializer.initialize(application)
        // On completion the pending timeout is removed first, so it cannot fire after a normal
        // initialization. The adapters are then logged and ad loading starts.
        AdSdkInitializer.onInitialized { status ->
            adInitTimeoutRunnable?.let {
                adInitHandler.removeCallbacks(it)
            }
            adInitTimeoutRunnable = null
            logAdapterInitialization(status)
            startLoadingAds()
        }

        // Posts a MainActivityAction built with code 3 on adInitHandler 10 s out. If
        // initialization reports first, the callback above removes it.
        if (hasScheduledAdInitFallback.compareAndSet(false, true)) {
            adInitTimeoutRunnable = MainActivityAction(this, 3)
            adInitHandler.postDelayed(adInitTimeoutRunnable!!, 10_000)
        }
    }

    // Counts adapters in the READY state against the total and logs each adapter's state and
    // latency. For example, 3 adapters with 2 READY log ready_adapters=2 and total_adapters=3.
    // Exceptions are logged and swallowed, so loading continues either way.
    private fun logAdapterInitialization(initializationStatus: InitializationStatus) {
        try {
            val readyCount = initializationStatus.adapterStatusMap.values.count {
                it.initializationState == AdapterStatus.State.READY
            }
            val totalCount = initializationStatus.adapterStatusMap.size
            initializationStatus.adapterStatusMap.forEach { (adapter, status) ->
                Log.d(TAG, "Adapter $adapter initState=${status.initializationState} latency=${status.latency}")
            }
            firebaseManager.logEvent(
                "mobile_ads_initialized",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "ready_adapters" to readyCount,
                    "total_adapters" to totalCount
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to log adapter initialization status", e)
        }
    }

    private fun startLoadingAds() {
        // getAndSet returns the old value, so only the first caller sees false and continues.
        // Later calls from the init callback or the timeout path return here.
        if (hasStartedLoadingAds.getAndSet(true)) return
        // runOnUiThread runs at once when already on the main thread and otherwise posts, so the
        // action runs on the main thread either way.
        runOnUiThread(MainActivityAction(this, 4))
    }

    /**
     * Loads the App Open Ad using our AppOpenAdManager.
     */
    private fun loadAppOpenAd() {
        // The safe cast and ?. chain mean that when the application is not a ZefoyApplication, or
        // has no appOpenAdManager, nothing loads, but the initiated log and event are still
        // written.
        try {
            // Access the application class to get the AppOpenAdManager
            (application as? ZefoyApplication)?.appOpenAdManager?.loadAd()

            Log.d(TAG, "App open ad loading initiated")
            firebaseManager.logEvent("app_open_ad_load_initiated", mapOf(
                "timestamp" to System.currentTimeMillis()
            ))

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load app open ad", e)
            firebaseManager.logException(e, "Failed to load app open ad")
        }
    }

    /**
     * Loads an adaptive anchored banner ad at the bottom of the screen.
     */
    private fun loadBannerAd() {
        // Skip banner ad for subscribed users
        if (subscriptionManager.isSubscribed()) {
            Log.d(TAG, "User is subscribed - skipping banner ad load")
            // The container is hidden rather than left empty, so subscribers see no reserved
            // banner space.
            bannerAdContainer.visibility = View.GONE
            return
        }

        // Create a new ad view.
        bannerAdView = AdView(this).apply {
            adUnitId = AD_UNIT_ID

            // Set the adaptive ad size.
            val adWidth = getAdWidth()
            // getAdWidth returns dp, and the anchored adaptive size picks a banner height for that
            // width in the current orientation.
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this@MainActivity, adWidth)
            setAdSize(adSize)
        }

        // Add the ad view to the container.
        bannerAdContainer.removeAllViews()
        // The container was cleared just before this, so a repeated call leaves exactly one banner
        // in it, the new one.
        bannerAdContainer.addView(bannerAdView)

        // Create and load the ad request.
        bannerAdView?.loadAd(buildBannerAdRequest())

        Log.d(TAG, "Banner ad request sent")

        // Set the ad listener for banner ad events.
        bannerAdView?.adListener = BannerAdListener(this)
    }

    /**
     * Schedules the next banner ad refresh.
     */
    fun scheduleBannerRefresh(retryDelay: Long = BANNER_REFRESH_INTERVAL_MS) {
        // Cancels anything the previous handler had pending, then posts a MainActivityAction built
        // with code 0 on a new main-looper Handler. The new handler is stored so the next call or
        // onDestroy can clear it, which keeps at most one refresh pending from this method.
        bannerRefreshHandler?.removeCallbacksAndMessages(null)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(
            MainActivityAction(this, 0),
            retryDelay,
        )
        bannerRefreshHandler = handler
    }

    /**
     * Gets the ad width for the adaptive banner.
     */
    private fun getAdWidth(): Int {
        // Uses the window's current bounds on API 30 and later, and the display width before that,
        // then converts pixels to dp. For example, 1080 px at density 2.625 gives 411.43,
        // truncated to 411.
        val displayMetrics = resources.displayMetrics
        val adWidthPixels =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowManager.currentWindowMetrics.bounds.width()
            } else {
                displayMetrics.widthPixels
            }
        return (adWidthPixels / displayMetrics.density).toInt()
    }

    /**
     * Builds an AdRequest for banner ads with collapsible extras.
     */
    private fun buildBannerAdRequest(): AdRequest {
        // Passes collapsible=bottom as AdMobAdapter network extras, which requests a collapsible
        // banner anchored at the bottom. Both the first banner load and every refresh use this
        // request.
        val extras = Bundle()
        extras.putString("collapsible", "bottom")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    /**
     * Handles incoming notification data.
     */
    private fun handleNotificationData() {
        // Returns when the launch intent has no extras. Otherwise the open is logged even for a
        // missing or unknown type, with unknown and none as the defaults.
        val extras = intent?.extras ?: return
        val url = extras.getString("url")
        val type = extras.getString("type")

        // Handle specific notification types
        if (type == "webview_navigation") {
            // A webview_navigation notification without a url extra loads nothing and leaves the
            // default page in place.
            url?.let {
                loadUrl(it) // Load the specific URL from notification
            }
        } else if (type == "app_update") {
            // Handle app update notification
            Toast.makeText(this, "App update available!", Toast.LENGTH_LONG).show()
        }

        // Log notification received
        firebaseManager.logEvent(
            "notification_opened",
            mapOf(
                "type" to (type ?: "unknown"),
                "url" to (url ?: "none"),
                "source" to "onesignal",
            ),
        )
    }

    /**
     * Handles the authentication ticket URL from intent
     */
    private fun handleTicketUrl() {
        // The intent extra takes priority. The AuthManager cache is read only when the extra is
        // absent, and a hit is cleared right away, so a cached ticket serves one launch.
        ticketUrl = intent.getStringExtra("ticket_url")
        when {
            ticketUrl != null -> {
                // Case 1: Ticket URL received from authentication
                Log.d(TAG, "Received ticket URL from intent: ${ticketUrl?.take(50)}...")

                // Log ticket URL received to Firebase
                firebaseManager.logEvent(
                    "ticket_url_received",
                    mapOf(
                        "url_length" to ticketUrl!!.length,
                        "source" to "splash_activity_intent",
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }

            else -> {
                // Try to retrieve from AuthManager cache (fallback)
                val authManager = AuthManager(this)
                ticketUrl = authManager.getStoredTicketUrl()

                if (ticketUrl != null) {
                    Log.d(TAG, "Retrieved ticket URL from AuthManager cache: ${ticketUrl!!.take(50)}...")

                    firebaseManager.logEvent(
                        "ticket_url_from_cache",
                        mapOf(
                            "url_length" to ticketUrl!!.length,
                            "source" to "auth_manager_cache",
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )

                    // Clear the cache after retrieving
                    authManager.clearStoredTicketUrl()
                } else {
                    Log.d(TAG, "No ticket URL found - user was already authenticated")

                    // Case 2: No ticket URL (user was already logged in)
                    firebaseManager.logEvent(
                        "no_ticket_url",
                        mapOf(
                            "reason" to "already_authenticated",
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Initializes UI components.
     */
    private fun initializeComponents() {
        // Must run before anything reads the lateinit views. onCreate calls it inside the
        // subscription callback, right after handleTicketUrl.
        webView = findViewById(R.id.webview)
        bottomNavigation = findViewById(R.id.bottom_navigation)
        loadingOverlay = findViewById(R.id.loading_overlay)
        lottieLoading = findViewById(R.id.lottie_loading)
        unauthorizedOverlay = findViewById(R.id.unauthorized_overlay)
        lottieLock = findViewById(R.id.lottie_lock)
        bannerAdContainer = findViewById(R.id.banner_ad_container)

        // Created here rather than in onCreate's body because it is used only by the WebView setup
        // and loads that follow in the same callback.
        webViewManager = WebViewManager(this)

        // Setup unauthorized overlay buttons
        setupUnauthorizedOverlay()

        // Hide banner container immediately if user is subscribed
        if (subscriptionManager.isSubscribed()) {
            bannerAdContainer.visibility = View.GONE
            Log.d(TAG, "User is subscribed - banner ad container hidden")
        }
    }

    /**
     * Initializes Firebase.
     */
    private fun initializeFirebase() {
        // Uses this activity as the context; assigned before anything else in onCreate logs.
        firebaseManager = FirebaseManager.getInstance(this)
        Log.d(TAG, "Firebase initialized successfully")
    }

    /**
     * Initializes preferences manager.
     */
    private fun initializePreferences() {
        preferencesManager = PreferencesManager(this)
        Log.d(TAG, "Preferences manager initialized")
    }

    /**
     * Logs all available URLs present in local storage after splash screen.
     */
    private fun logAvailableUrls() {
        // Each stored URL is only tested with isNotEmpty for the event, so an empty value is
        // reported as unavailable.
        val boosterUrl = preferencesManager.getBoosterV3()
        val zefoyUrl = preferencesManager.getZefoy2()
        val freerUrl = preferencesManager.getFreer2()
        // Cache age below is whole minutes since the last fetch. For example, a fetch 150 000 ms
        // ago gives 2. A timestamp of 0 or less is reported as -1.
        val lastFetchTimestamp = preferencesManager.getLastFetchTimestamp()

        Log.d(TAG, "Available URLs - Booster: $boosterUrl, Zefoy: $zefoyUrl, Freer: $freerUrl")

        // Calculate cache age
        val cacheAge =
            if (lastFetchTimestamp > 0) {
                (System.currentTimeMillis() - lastFetchTimestamp) / DateUtils.MINUTE_IN_MILLIS
            } else {
                -1L // Never fetched
            }

        // Log to Firebase for analytics
        firebaseManager.logEvent(
            "urls_availability_check",
            mapOf(
                "booster_available" to boosterUrl.isNotEmpty(),
                "zefoy_available" to zefoyUrl.isNotEmpty(),
                "freer_available" to freerUrl.isNotEmpty(),
                "last_fetch_timestamp" to lastFetchTimestamp,
                "cache_age_minutes" to cacheAge,
                "timestamp" to System.currentTimeMillis()
            )
        )
    }

    /**
     * Loads the ticket URL from authentication, or the booster URL when there is none.
     */
    private fun loadDefaultPage() {
        // Four outcomes. A non-subscriber's ticket URL loads unchanged, and a subscriber's ticket
        // URL gets toPro=1 and p_token parameters. Without a ticket, the booster URL loads
        // unchanged, or for a subscriber gets pro appended to its text plus a p_token parameter.
        val url: String
        if (ticketUrl != null) {
            Log.d(TAG, "Loading ticket URL from authentication")
            firebaseManager.logEvent(
                "default_page_loaded",
                mapOf(
                    "url_type" to "ticket_url",
                    "url_length" to ticketUrl!!.length,
                    "source" to "authentication",
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
            if (subscriptionManager.isSubscribed()) {
                // Uri.Builder encodes the token and picks ? or & as needed, so query parameters
                // already on the ticket URL are kept.
                url = Uri.parse(ticketUrl!!).buildUpon()
                    .appendQueryParameter("toPro", "1")
                    .appendQueryParameter("p_token", subscriptionManager.getPurchaseToken())
                    .build()
                    .toString()
                Log.d(TAG, "User is subscribed - appending PRO parameters to ticket URL")
            } else {
                url = ticketUrl!!
            }
        } else {
            Log.d(TAG, "Loading boosterv3 URL (user already authenticated)")
            val boosterUrl = getBoosterUrl()
            firebaseManager.logEvent(
                "default_page_loaded",
                mapOf(
                    "url_type" to "boosterv3",
                    "url" to boosterUrl,
                    "source" to "already_authenticated",
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
            if (subscriptionManager.isSubscribed()) {
                // pro is joined to the raw string before parsing, so a base ending in a slash
                // gains a pro path segment before p_token is added. The event above logs the base
                // URL, not this final one.
                url = Uri.parse(boosterUrl + "pro").buildUpon()
                    .appendQueryParameter("p_token", subscriptionManager.getPurchaseToken())
                    .build()
                    .toString()
                Log.d(TAG, "User is subscribed - appending PRO path and parameters to booster URL")
            } else {
                url = boosterUrl
            }
        }
        loadUrl(url)
    }

    /**
     * Shows the remote-config announcement once per announcement ID.
     */
    private fun checkAndShowAnnouncement() {
        // Shows at most one dialog per announcement ID. shouldShowAnnouncement decides from
        // preferences, and the dismiss listener stores the ID however the dialog closes: button,
        // back or outside tap. The whole body is wrapped, so any failure is logged and no dialog
        // appears.
        try {
            if (isFinishing || isDestroyed) {
                Log.d(TAG, "Activity is finishing or destroyed, skipping announcement")
                return
            }
            if (!firebaseManager.isAnnouncementEnabled) {
                Log.d(TAG, "Announcement is not enabled in remote config")
                return
            }
            val announcementId = firebaseManager.announcementId
            if (!preferencesManager.shouldShowAnnouncement(announcementId)) {
                Log.d(TAG, "Announcement ID $announcementId was already shown, skipping")
                return
            }
            val title = firebaseManager.announcementTitle
            val message = firebaseManager.announcementMessage
            val buttonText = firebaseManager.announcementButtonText
            val buttonAction = firebaseManager.announcementButtonAction
            val buttonUrl = firebaseManager.announcementButtonUrl

            // Missing title, message or button text skips the dialog without storing the ID, so
            // the announcement is checked again on the next launch.
            if (title.isEmpty() || message.isEmpty() || buttonText.isEmpty()) {
                Log.w(TAG, "Announcement has empty required fields, skipping")
                return
            }

            Log.d(TAG, "Showing announcement dialog - ID: $announcementId, Title: $title")

            if (isFinishing || isDestroyed) {
                Log.w(TAG, "Activity became invalid before showing dialog, aborting")
                return
            }

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
            dialogBuilder.setMessage(message)
            dialogBuilder.setPositiveButton(buttonText) { dialog: DialogInterface, _: Int ->
                if (buttonAction.equals("url", ignoreCase = true) && buttonUrl.isNotEmpty()) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl))
                        // When resolveActivity returns null, a toast replaces the launch. A launch
                        // that still fails falls into the catch blocks below.
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                            Log.d(TAG, "Opened announcement URL: $buttonUrl")
                            firebaseManager.logEvent(
                                "announcement_button_clicked",
                                mapOf(
                                    "announcement_id" to announcementId,
                                    "action" to "url",
                                    "url" to buttonUrl,
                                    "timestamp" to System.currentTimeMillis(),
                                ),
                            )
                        } else {
                            Log.w(TAG, "No app found to handle URL: $buttonUrl")
                            Toast.makeText(
                                this,
                                "No app available to open this link. Please install Telegram or a browser.",
                                Toast.LENGTH_LONG,
                            ).show()
                            firebaseManager.logEvent(
                                "announcement_no_app_handler",
                                mapOf(
                                    "announcement_id" to announcementId,
                                    "url" to buttonUrl,
                                    "timestamp" to System.currentTimeMillis(),
                                ),
                            )
                        }
                    } catch (e: ActivityNotFoundException) {
                        Log.e(TAG, "ActivityNotFoundException for announcement URL: $buttonUrl", e)
                        Toast.makeText(
                            this,
                            "No app available to open this link. Please install Telegram or a browser.",
                            Toast.LENGTH_LONG,
                        ).show()
                        firebaseManager.logEvent(
                            "announcement_activity_not_found",
                            mapOf(
                                "announcement_id" to announcementId,
                                "url" to buttonUrl,
                                "timestamp" to System.currentTimeMillis(),
                            ),
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to open announcement URL", e)
                        Toast.makeText(this, "Failed to open link", Toast.LENGTH_SHORT).show()
                        firebaseManager.logException(e, "Failed to open announcement URL")
                    }
                } else {
                    Log.d(TAG, "Announcement button clicked - no URL action")
                    firebaseManager.logEvent(
                        "announcement_button_clicked",
                        mapOf(
                            "announcement_id" to announcementId,
                            "action" to buttonAction,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                }
                // Dismissing here fires the dismiss listener, which stores the ID after the URL
                // was opened or failed.
                dialog.dismiss()
            }
            dialogBuilder.setCancelable(true)
            // Runs for every way the dialog closes, which is what makes the announcement show once
            // per ID.
            dialogBuilder.setOnDismissListener {
                preferencesManager.setLastShownAnnouncementId(announcementId)
                Log.d(TAG, "Announcement dialog dismissed - saved ID: $announcementId")
                firebaseManager.logEvent(
                    "announcement_shown",
                    mapOf(
                        "announcement_id" to announcementId,
                        "title" to title,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }
            dialogBuilder.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error checking/showing announcement", e)
            firebaseManager.logException(e, "Error in checkAndShowAnnouncement")
        }
    }

    /**
     * Sets up WebView manager.
     */
    private fun setupWebView() {
        // Configures the view before the callbacks are attached, and both happen before
        // loadDefaultPage starts the first load.
        webViewManager.setupWebView(webView)

        // Set callbacks
        webViewManager.setLoadingCallback(
            object : WebViewManager.LoadingCallback {
                // Progress is ignored; only start, finish, error and auth failure change the UI.
                override fun onProgressChanged(progress: Int) {}

                override fun onLoadingStarted() {
                    loadingOverlay.visibility = View.VISIBLE
                    lottieLoading.playAnimation()
                }

                override fun onLoadingFinished() {
                    loadingOverlay.visibility = View.GONE
                    lottieLoading.pauseAnimation()
                    // Runs the rewarded-ad check before scheduling the custom tab; both read state
                    // set by the last loadUrl or navigation click.
                    handlePageLoadCompleted()
                    scheduleCustomTabForSpecialSites()
                }

                override fun onLoadingError(error: String) {
                    loadingOverlay.visibility = View.GONE
                    lottieLoading.pauseAnimation()
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.loading_failed, error),
                        Toast.LENGTH_LONG,
                    ).show()
                    // currentUrl is the URL loadUrl last requested, or the one
                    // handlePageLoadCompleted last copied from the WebView, so it may differ from
                    // the page that failed.
                    firebaseManager.logNetworkError(
                        currentUrl ?: "unknown",
                        "loading_error: $error",
                    )
                }

                override fun onAuthFailed(reason: String) {
                    showUnauthorizedOverlay()
                }
            },
        )

        // Set callback for URL changes
        webViewManager.setUrlChangeCallback(WebViewUrlCallback(this))

        AuthStateManager.addListener(AuthStateCallback(this))
    }

    private fun setupBottomNavigation() {
        // Returning true marks the tapped item as selected; false leaves the selection unchanged.
        bottomNavigation.setOnItemSelectedListener { item ->
            handleBottomNavItemSelected(item)
        }

        // Load booster mode - since it's first tab
        bottomNavigation.selectedItemId = R.id.nav_booster
    }

    // Each tab first cancels any scheduled custom tab, then sets pendingCustomTabUrl. The zefoy
    // and freer tabs set a site to open 10 s after their page finishes loading, and every other
    // tab clears it. The pro and settings tabs also return true, so they become the selected item.
    private fun handleBottomNavItemSelected(item: MenuItem): Boolean {
        // A custom tab scheduled for the page being left must not open over the new tab
        customTabRunnable?.let { customTabHandler.removeCallbacks(it) }
        return when (item.itemId) {
            R.id.nav_booster -> {
                val url = getBoosterUrl()
                firebaseManager.logEvent("navigation_clicked", mapOf("tab" to "booster", "url" to url))
                pendingCustomTabUrl = null
                loadUrl(url)
                true
            }
            R.id.nav_zefoy -> {
                val url = getZefoyUrl()
                firebaseManager.logEvent("navigation_clicked", mapOf("tab" to "zefoy", "url" to url))
                // This fixed site, not the loaded URL, is what scheduleCustomTabForSpecialSites
                // opens once the page finishes.
                pendingCustomTabUrl = "https://zefoy.com"
                loadUrl(url)
                true
            }
            R.id.nav_freer -> {
                val url = getFreerUrl()
                firebaseManager.logEvent("navigation_clicked", mapOf("tab" to "freer", "url" to url))
                pendingCustomTabUrl = "https://freer.es"
                loadUrl(url)
                true
            }
            R.id.nav_pro -> {
                firebaseManager.logEvent("navigation_clicked", mapOf("tab" to "pro", "action" to "show_subscription_dialog"))
                pendingCustomTabUrl = null
                // Safety check: Ensure activity is not finishing before showing dialog
                if (!isFinishing && !isDestroyed) {
                    // Post to main thread
                    Handler(Looper.getMainLooper()).post {
                        // Checked again because the posted block runs after this callback returns,
                        // when the activity may already be closing.
                        if (!isFinishing && !isDestroyed) {
                            showProSubscriptionDialog()
                        }
                    }
                } else {
                    Log.w(TAG, "Cannot show Pro dialog - Activity is finishing or destroyed")
                }
                true
            }
            R.id.nav_settings -> {
                firebaseManager.logEvent(
                    "navigation_clicked",
                    mapOf("tab" to "settings", "action" to "open_settings"),
                )
                pendingCustomTabUrl = null
                openSettings()
                true
            }
            else -> false
        }
    }

    /**
     * Sets up the Telegram FAB click listener.
     */
    private fun setupTelegramFab() {
        // The button always opens the channel through openTelegramChannel's app-then-browser
        // order.
        val fabTelegram = findViewById<FloatingActionButton>(R.id.fab_telegram)
        fabTelegram.setOnClickListener {
            openTelegramChannel()
        }
        Log.d(TAG, "Telegram FAB setup completed")
    }

    /**
     * Sets up the unauthorized overlay button behavior
     */
    private fun setupUnauthorizedOverlay() {
        // A missing close button stops setup with an error log, and the other three buttons are
        // then not wired. Each of those three is optional and skipped when absent.
        try {
            val btnClose = findViewById<MaterialButton>(R.id.btn_close_unauthorized)
            val btnPlaystore = findViewById<MaterialButton>(R.id.btn_download_playstore)
            val btnTelegram = findViewById<MaterialButton>(R.id.btn_unauthorized_telegram)
            val btnSettings = findViewById<MaterialButton>(R.id.btn_unauthorized_settings)

            // Handle close button - hide overlay when user clicks
            if (btnClose != null) {
                btnClose.setOnClickListener {
                    closeUnauthorizedOverlay()
                }
            } else {
                Log.e(TAG, "Close button not found in unauthorized overlay")
                return
            }

            // Handle Play Store button click
            btnPlaystore?.setOnClickListener {
                openPlayStoreFromOverlay()
            }

            // Handle Telegram button click
            btnTelegram?.setOnClickListener {
                openTelegramFromOverlay()
            }

            // Handle Settings button click
            btnSettings?.setOnClickListener {
                openSettingsFromOverlay()
            }

            Log.d(TAG, "Unauthorized overlay buttons setup completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup unauthorized overlay buttons", e)
            firebaseManager.logException(e, "Failed to setup unauthorized overlay")
        }
    }

    /**
     * Closes the unauthorized overlay and stops animation
     */
    private fun closeUnauthorizedOverlay() {
        // Makes the same view changes as hideUnauthorizedOverlay but logs a user close rather than
        // an auth recovery.
        try {
            // Hide the overlay and stop the lock animation
            unauthorizedOverlay.visibility = View.GONE
            lottieLock.pauseAnimation()

            Log.d(TAG, "Unauthorized overlay closed by user")
            firebaseManager.logEvent(
                "unauthorized_overlay_closed",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close unauthorized overlay", e)
            firebaseManager.logException(e, "Failed to close unauthorized overlay")
        }
    }

    /**
     * Opens the Play Store page for this app
     */
    private fun openPlayStoreFromOverlay() {
        try {
            // Opens this package's store listing without a resolveActivity check. A missing
            // handler throws, and the catch shows a toast and logs the exception.
            val playStoreUrl = "https://play.google.com/store/apps/details?id=com.sytaro.zefoynew"

            val intent = Intent(Intent.ACTION_VIEW, playStoreUrl.toUri())
            startActivity(intent)

            Log.d(TAG, "Opened Play Store URL from unauthorized overlay")
            firebaseManager.logEvent(
                "unauthorized_playstore_clicked",
                mapOf(
                    "url" to playStoreUrl,
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Play Store URL", e)
            Toast.makeText(
                this,
                R.string.unable_to_open_link,
                Toast.LENGTH_SHORT,
            ).show()
            firebaseManager.logException(e, "Failed to open Play Store from unauthorized overlay")
        }
    }

    /**
     * Opens the Telegram channel from unauthorized overlay
     */
    private fun openTelegramFromOverlay() {
        val telegramUrl = "https://t.me/ExampleChannel"

        try {
            // Open the URL in browser/Telegram
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl))
            // Checks for a handler first, so a missing app normally shows a toast.
            // ActivityNotFoundException and other failures are caught separately below.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)

                Log.d(TAG, "Opened Telegram from unauthorized overlay")
                firebaseManager.logEvent(
                    "unauthorized_telegram_clicked",
                    mapOf(
                        "url" to telegramUrl,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            } else {
                Log.w(TAG, "No app found to handle Telegram URL: $telegramUrl")
                Toast.makeText(
                    this,
                    "Telegram app not installed. Please install Telegram from Play Store.",
                    Toast.LENGTH_LONG,
                ).show()
                firebaseManager.logEvent(
                    "unauthorized_telegram_no_app",
                    mapOf(
                        "url" to telegramUrl,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "ActivityNotFoundException for Telegram", e)
            Toast.makeText(
                this,
                "Telegram app not installed. Please install Telegram from Play Store.",
                Toast.LENGTH_LONG,
            ).show()
            firebaseManager.logEvent(
                "unauthorized_telegram_activity_not_found",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Telegram", e)
            Toast.makeText(
                this,
                R.string.unable_to_open_link,
                Toast.LENGTH_SHORT,
            ).show()
            firebaseManager.logException(e, "Failed to open Telegram from unauthorized overlay")
        }
    }

    /**
     * Navigates to Settings screen from unauthorized overlay
     */
    private fun openSettingsFromOverlay() {
        // Starts SettingsActivity without hiding the overlay, so it is still showing when the user
        // returns.
        try {
            // Navigate to SettingsActivity
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)

            Log.d(TAG, "Navigated to Settings from unauthorized overlay")
            firebaseManager.logEvent(
                "unauthorized_settings_clicked",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Settings", e)
            Toast.makeText(
                this,
                R.string.unable_to_open_settings,
                Toast.LENGTH_SHORT,
            ).show()
            firebaseManager.logException(e, "Failed to open Settings from unauthorized overlay")
        }
    }

    /**
     * Shows the unauthorized overlay when authentication fails.
     */
    fun showUnauthorizedOverlay() {
        // Hides the loading overlay before showing the lock, then logs webView.url and
        // AuthStateManager's last error, using unknown for either when it is null.
        try {
            // Hide normal loading overlay
            loadingOverlay.visibility = View.GONE
            lottieLoading.pauseAnimation()

            // Show unauthorized overlay
            unauthorizedOverlay.visibility = View.VISIBLE
            lottieLock.playAnimation()

            Log.w(TAG, "Unauthorized access overlay shown (Firebase App Check auth failed)")
            firebaseManager.logEvent(
                "unauthorized_access_detected",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "current_url" to (webView.url ?: "unknown"),
                    "auth_error" to (AuthStateManager.getLastError() ?: "unknown")
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show unauthorized overlay", e)
            firebaseManager.logException(e, "Failed to show unauthorized overlay")
        }
    }

    // Reverse of showUnauthorizedOverlay but leaves the loading overlay alone. Errors are logged
    // and swallowed.
    fun hideUnauthorizedOverlay() {
        try {
            unauthorizedOverlay.visibility = View.GONE
            lottieLock.pauseAnimation()

            Log.i(TAG, "Unauthorized access overlay hidden (authentication recovered)")
            firebaseManager.logEvent(
                "unauthorized_overlay_auto_hidden",
                mapOf(
                    "timestamp" to System.currentTimeMillis(),
                    "reason" to "auth_recovered"
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to hide unauthorized overlay", e)
            firebaseManager.logException(e, "Failed to hide unauthorized overlay")
        }
    }

    // The isInitialized check covers a pause that arrives before the subscription callback has
    // bound the views. A banner that was never created is skipped through ?.
    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized) {
            webView.onPause()
        }
        bannerAdView?.pause()
    }

    // Update checks run on every resume, not once per launch. InAppUpdateManager exists from
    // onCreate, so the first resume already checks.
    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            webView.onResume()
        }
        bannerAdView?.resume()

        // Check for updates whenever the app comes to the foreground
        if (::inAppUpdateManager.isInitialized) {
            inAppUpdateManager.checkForUpdate()
            inAppUpdateManager.checkForDownloadedUpdate()
        }
    }

    // Removes the pending custom tab, ad timeout and banner refresh callbacks before releasing the
    // WebView and ads, so none of them runs against this destroyed instance.
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy called - cleaning up resources")

        // Clean up custom tab handler
        customTabRunnable?.let {
            customTabHandler.removeCallbacks(it)
        }
        customTabRunnable = null

        // Remove ad init timeout callback
        adInitTimeoutRunnable?.let {
            adInitHandler.removeCallbacks(it)
        }
        adInitTimeoutRunnable = null

        // Stop banner refresh timer
        bannerRefreshHandler?.removeCallbacksAndMessages(null)
        bannerRefreshHandler = null

        // Clean up WebView
        if (::webView.isInitialized) {
            webView.destroy()
        }

        // Clean up banner ad
        (bannerAdView?.parent as? ViewGroup)?.removeView(bannerAdView)
        // Detached from the container just before, then destroyed and nulled, so a later
        // refreshBannerAd skips the load.
        bannerAdView?.destroy()
        bannerAdView = null

        // Clean up rewarded ad manager
        rewardedAdManager?.destroy()
        rewardedAdManager = null

        // Clean up interstitial ad manager
        interstitialAdManager?.destroy()
        interstitialAdManager = null

        // Clean up In-App Update Manager listener
        if (::inAppUpdateManager.isInitialized) {
            inAppUpdateManager.cleanup()
        }

        Log.d(TAG, "Resource cleanup complete")
    }

    private fun openSettings() {
        try {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
            Log.d(TAG, "Opened Settings screen")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Settings screen", e)
            Toast.makeText(
                this,
                getString(R.string.unable_to_open_settings),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // Prefers the stored booster URL. An empty value falls back to FALLBACK_URL_GOOGLE and logs
    // the fallback on every call.
    private fun getBoosterUrl(): String {
        val remoteUrl = preferencesManager.getBoosterV3()
        return if (remoteUrl.isNotEmpty()) {
            Log.d(TAG, "Using boosterv3 URL from remote config: $remoteUrl")
            remoteUrl
        } else {
            Log.d(TAG, "Using fallback Google URL for booster")

            // Log fallback usage to Firebase
            firebaseManager.logEvent(
                "fallback_url_used",
                mapOf(
                    "tab" to "booster",
                    "fallback_url" to FALLBACK_URL_GOOGLE,
                ),
            )
            FALLBACK_URL_GOOGLE
        }
    }

    // A stored URL ending in ?v= gets 95 appended as the logged version code, so a value ending
    // page?v= becomes page?v=95. Other non-empty values are used unchanged, and an empty value
    // falls back to FALLBACK_URL_ZEFOY. The suffix match is case-sensitive.
    private fun getZefoyUrl(): String {
        val remoteUrl = preferencesManager.getZefoy2()
        return if (remoteUrl.isNotEmpty()) {
            // URL ends with ?v= - append version code
            if (remoteUrl.endsWith("?v=")) {
                val urlWithVersion = "${remoteUrl}95"
                Log.d(TAG, "Appended version code to zefoy2 URL: $urlWithVersion")

                firebaseManager.logEvent(
                    "url_version_appended",
                    mapOf(
                        "tab" to "zefoy",
                        "version_code" to 95,
                        "original_url_length" to remoteUrl.length,
                        "final_url_length" to urlWithVersion.length,
                    ),
                )
                urlWithVersion
            } else {
                // Use URL as-is if it doesn't end with ?v=
                Log.d(TAG, "Using zefoy2 URL from remote config without version: $remoteUrl")
                remoteUrl
            }
        } else {
            Log.d(TAG, "Using fallback Zefoy URL")

            // Log fallback usage to Firebase
            firebaseManager.logEvent(
                "fallback_url_used",
                mapOf(
                    "tab" to "zefoy",
                    "fallback_url" to FALLBACK_URL_ZEFOY,
                ),
            )
            FALLBACK_URL_ZEFOY
        }
    }

    // Same rules as getZefoyUrl applied to the freer value, including the ?v= suffix and 95. An
    // empty value also falls back to FALLBACK_URL_ZEFOY.
    private fun getFreerUrl(): String {
        val remoteUrl = preferencesManager.getFreer2()
        return when {
            remoteUrl.isNotEmpty() -> {
                // URL ends with ?v= - append version code
                if (remoteUrl.endsWith("?v=")) {
                    val urlWithVersion = "${remoteUrl}95"
                    Log.d(TAG, "Appended version code to freer2 URL: $urlWithVersion")

                    firebaseManager.logEvent(
                        "url_version_appended",
                        mapOf(
                            "tab" to "freer",
                            "version_code" to 95,
                            "original_url_length" to remoteUrl.length,
                            "final_url_length" to urlWithVersion.length,
                        ),
                    )
                    urlWithVersion
                } else {
                    // Use URL as-is if it doesn't end with ?v=
                    Log.d(TAG, "Using freer2 URL from remote config without version: $remoteUrl")
                    remoteUrl
                }
            }
            else -> {
                Log.d(TAG, "Using fallback Zefoy URL for freer")

                // Log fallback usage to Firebase
                firebaseManager.logEvent(
                    "fallback_url_used",
                    mapOf(
                        "tab" to "freer",
                        "fallback_url" to FALLBACK_URL_ZEFOY,
                    ),
                )
                FALLBACK_URL_ZEFOY
            }
        }
    }

    // Tries the first named app package, then the second on the same intent, then openInBrowser.
    // An exception at any step also falls back to the browser.
    private fun openTelegramChannel() {
        val telegramUrl = "https://t.me/ExampleChannel"

        try {
            // Try to open in Telegram app first
            val telegramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl))
            telegramIntent.setPackage("org.telegram.messenger")

            if (telegramIntent.resolveActivity(packageManager) != null) {
                startActivity(telegramIntent)
                Log.d(TAG, "Opened Telegram channel in Telegram app")

                // Log to Firebase
                firebaseManager.logEvent(
                    "telegram_channel_opened",
                    mapOf(
                        "app" to "telegram",
                        "url" to telegramUrl,
                    ),
                )
            } else {
                // If Telegram app is not installed, check for Telegram X
                telegramIntent.setPackage("org.thunderdog.challegram")
                if (telegramIntent.resolveActivity(packageManager) != null) {
                    startActivity(telegramIntent)
                    Log.d(TAG, "Opened Telegram channel in Telegram X app")

                    // Log to Firebase
                    firebaseManager.logEvent(
                        "telegram_channel_opened",
                        mapOf(
                            "app" to "telegram_x",
                            "url" to telegramUrl,
                        ),
                    )
                } else {
                    // Fallback to web browser
                    openInBrowser(telegramUrl)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Telegram channel", e)

            // Fallback to web browser
            openInBrowser(telegramUrl)
        }
    }

    /**
     * Opens URL in default browser.
     */
    private fun openInBrowser(url: String) {
        // FLAG_ACTIVITY_NEW_TASK starts the target in its own task. The success and failure events
        // carry channel names because openTelegramChannel is this class's caller.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            Log.d(TAG, "Opened URL in browser: $url")

            // Log to Firebase
            firebaseManager.logEvent(
                "telegram_channel_opened",
                mapOf(
                    "app" to "browser",
                    "url" to url,
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open URL in browser", e)
            Toast.makeText(
                this,
                getString(R.string.unable_to_open_link),
                Toast.LENGTH_SHORT,
            ).show()

            // Log error to Firebase
            firebaseManager.logEvent(
                "telegram_open_failed",
                mapOf(
                    "url" to url,
                    "error" to (e.message ?: "unknown"),
                ),
            )
        }
    }

    /**
     * Loads a URL in the WebView.
     */
    private fun loadUrl(url: String) {
        // Every WebView load in this class goes through here, so currentUrl holds the last
        // requested URL. For non-subscribers, handlePageLoadCompleted replaces it with the
        // WebView's actual URL after each load.
        currentUrl = url
        firebaseManager.logWebViewNavigation(url, "user_navigation")
        webViewManager.loadUrlWithHeaders(webView, url)
    }

    /**
     * Schedule Custom Tab opening for special sites (zefoy/freer) after 10 seconds
     */
    fun scheduleCustomTabForSpecialSites() {
        // Cancel any existing scheduled task
        customTabRunnable?.let { customTabHandler.removeCallbacks(it) }

        // Without a pending site nothing is scheduled, and any earlier scheduled tab was already
        // cancelled above.
        if (pendingCustomTabUrl == null) {
            Log.d(TAG, "No pending custom tab, skipping")
            return
        }

        // Copied into a local so the Runnable opens the site chosen when it was scheduled.
        val urlToOpen = pendingCustomTabUrl!!
        Log.d(TAG, "Scheduling Chrome Custom Tab for $urlToOpen in 10 seconds")

        // Schedule to open after 10 seconds
        customTabRunnable =
            Runnable {
                openChromeCustomTab(urlToOpen)
                // Clearing after opening means later loads in the same tab schedule nothing.
                // Before it fires, each finished load restarts the 10 s wait, so the tab opens 10
                // s after the last load completes.
                pendingCustomTabUrl = null
            }

        customTabHandler.postDelayed(customTabRunnable!!, 10000) // 10 seconds delay
    }

    private fun openChromeCustomTab(url: String) {
        try {
            // Toolbar in colorPrimary, URL bar hidden on scroll, no page title, and instant apps
            // allowed. Launch failures are only logged and never shown to the user.
            val customTabsIntent =
                CustomTabsIntent.Builder()
                    .setToolbarColor(getColor(R.color.colorPrimary))
                    .setUrlBarHidingEnabled(true)
                    .setShowTitle(false)
                    .setInstantAppsEnabled(true)
                    .build()

            customTabsIntent.launchUrl(this, url.toUri())
            Log.d(TAG, "Chrome Custom Tab opened: $url")

            firebaseManager.logEvent(
                "chrome_custom_tab_opened",
                mapOf(
                    "url" to url,
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Chrome Custom Tab", e)
            firebaseManager.logEvent(
                "chrome_custom_tab_failed",
                mapOf(
                    "url" to url,
                    "error" to (e.message ?: "unknown"),
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        }
    }

    private fun setupBackPressedCallback() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // WebView history is used first; back finishes the activity only when there is
                // nothing left to go back to.
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )
    }

    /**
     * Handles URL changes from WebView.
     */
    fun handleUrlChange(url: String) {
        // This is a case-insensitive substring match, so a URL with thanks anywhere, in the path
        // or the query, tries an interstitial.
        Log.d(TAG, "URL changed: $url")

        // Check if URL contains "thanks" and show interstitial ad on demand
        if (url.contains("thanks", ignoreCase = true)) {
            Log.d(TAG, "URL contains 'thanks' - attempting to show interstitial ad")
            showInterstitialAdOnDemand(url)
        }
    }

    /**
     * Handles the completion of page loading.
     */
    fun handlePageLoadCompleted() {
        // Skip ad logic for subscribed users
        if (subscriptionManager.isSubscribed()) {
            // Subscribers return before currentUrl is synced, so for them it stays the last
            // requested URL.
            return
        }

        // Get the current URL from WebView
        val newUrl = webView.url
        // Copies the WebView's URL after redirects into currentUrl, and the rewarded-ad gate is
        // then tested on that URL.
        if (newUrl != null && newUrl != currentUrl) {
            Log.d(TAG, "URL changed from $currentUrl to $newUrl")
            currentUrl = newUrl
        }

        currentUrl?.let { url ->
            Log.d(TAG, "Page load completed for URL: $url")

            // Check if this is a tools page that needs ad watch
            if (shouldShowRewardedAd(url)) {
                Log.d(TAG, "Tools page detected without ad_watched parameter - showing ad dialog")
                showAdRequiredDialog()
            }
        }
    }

    // True only for URLs containing tools but not ad_watched, both case-insensitive.
    // reloadWithAdWatchedParameter adds ad_watched, so the reloaded page passes without a second
    // prompt. For example, a tools page gives true, and the same page with ad_watched=true gives
    // false.
    private fun shouldShowRewardedAd(url: String): Boolean {
        val isToolsPage = url.contains("tools", ignoreCase = true)
        val isAdWatched = url.contains("ad_watched", ignoreCase = true)
        return isToolsPage && !isAdWatched
    }

    // Watch starts the rewarded flow. Cancel logs and steps back in WebView history when it can,
    // and otherwise leaves the page without the dialog.
    private fun showAdRequiredDialog() {
        adRequiredDialog?.dismiss()
        adRequiredDialog =
            AdRequiredDialog(
                this,
                {
                    Log.d(TAG, "User clicked 'Watch Ad' button")
                    showRewardedAd()
                },
                {
                    Log.d(TAG, "User clicked 'Cancel' button - going back")
                    firebaseManager.logEvent(
                        "ad_dialog_cancelled",
                        mapOf(
                            "url" to (currentUrl ?: "unknown"),
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                    // Just navigate back in WebView (don't close app)
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                },
            )
        adRequiredDialog?.show()
        firebaseManager.logEvent(
            "ad_dialog_shown",
            mapOf(
                "url" to (currentUrl ?: "unknown"),
                "timestamp" to System.currentTimeMillis(),
            ),
        )
    }

    // Shows a non-cancellable loading dialog, then asks interstitialAdManager to load. Success
    // goes to an ActionDispatcher that carries the dialog inside an InterstitialRequest, and
    // failure dismisses the dialog here while the activity is alive.
    private fun loadInterstitialWithLoadingDialog(url: String) {
        if (isDestroyed || isFinishing) {
            Log.d(TAG, "Activity is finishing, skipping interstitial load")
            return
        }

        val loadingDialog =
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.ad_loading))
                .setCancelable(false)
                .create()
        loadingDialog.show()

        firebaseManager.logEvent(
            "interstitial_ad_load_started",
            mapOf(
                "url" to url,
                "timestamp" to System.currentTimeMillis(),
            ),
        )

        interstitialAdManager?.loadAd(
            ActionDispatcher(this, InterstitialRequest(loadingDialog), url, 1),
            { error ->
                if (!isDestroyed && !isFinishing) {
                    loadingDialog.dismiss()
                    Log.e(TAG, "Interstitial ad failed to load: $error")
                    firebaseManager.logEvent(
                        "interstitial_ad_load_failed",
                        mapOf(
                            "error" to error,
                            "url" to url,
                            "timestamp" to System.currentTimeMillis(),
                        ),
                    )
                }
            },
        )
    }

    // A null manager only shows a toast. Otherwise loading begins, and the ad is shown from the
    // load callback, not from here.
    private fun showRewardedAd() {
        try {
            Log.d(TAG, "showRewardedAd called")
            if (rewardedAdManager == null) {
                Log.e(TAG, "RewardedAdManager is null")
                Toast.makeText(this, getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show()
                return
            }
            // Load the ad first
            loadRewardedAdWithLoadingDialog()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing rewarded ad", e)
            firebaseManager.logException(e, "Error in showRewardedAd")
            Toast.makeText(this, getString(R.string.ad_show_failed), Toast.LENGTH_SHORT).show()
            firebaseManager.logEvent(
                "rewarded_ad_exception",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "url" to (currentUrl ?: "unknown"),
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        }
    }

    // Dismisses the ad-required dialog and shows a non-cancellable loading dialog. Both callbacks
    // dismiss it only while the activity is alive and the dialog is showing, and they catch
    // IllegalArgumentException from a dialog no longer attached to a window.
    private fun loadRewardedAdWithLoadingDialog() {
        adRequiredDialog?.dismiss()

        val loadingDialog =
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.ad_loading))
                .setCancelable(false)
                .create()
        loadingDialog.show()

        firebaseManager.logEvent(
            "rewarded_ad_load_started",
            mapOf(
                "url" to (currentUrl ?: "unknown"),
                "timestamp" to System.currentTimeMillis(),
            ),
        )

        rewardedAdManager?.loadAd(
            {
                if (!isFinishing && !isDestroyed && loadingDialog.isShowing) {
                    try {
                        loadingDialog.dismiss()
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Failed to dismiss loading dialog: ${e.message}")
                    }
                }
                showLoadedRewardedAd()
                firebaseManager.logEvent(
                    "rewarded_ad_loaded_successfully",
                    mapOf(
                        "url" to (currentUrl ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            },
            { error ->
                if (!isFinishing && !isDestroyed && loadingDialog.isShowing) {
                    try {
                        loadingDialog.dismiss()
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Failed to dismiss loading dialog: ${e.message}")
                    }
                }
                Log.e(TAG, "Rewarded ad failed to load: $error")
                // Retry reruns this method with a new loading dialog; Cancel steps back in
                // history.
                showAdLoadErrorDialog(error)
                firebaseManager.logEvent(
                    "rewarded_ad_load_failed",
                    mapOf(
                        "error" to error,
                        "url" to (currentUrl ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            },
        )
    }

    // Three callbacks. Earning the reward reloads the page with ad_watched, dismissal only logs,
    // and a show failure toasts, logs and goes back. Closing the ad without a reward leaves the
    // tools page as it is.
    private fun showLoadedRewardedAd() {
        Log.d(TAG, "Showing loaded rewarded ad")
        rewardedAdManager?.showAd(
            this,
            { rewardAmount, rewardType ->
                Log.d(TAG, "User earned reward: $rewardAmount $rewardType")
                firebaseManager.logEvent(
                    "rewarded_ad_completed",
                    mapOf(
                        "reward_amount" to rewardAmount,
                        "reward_type" to rewardType,
                        "url" to (currentUrl ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
                reloadWithAdWatchedParameter()
            },
            {
                Log.d(TAG, "Rewarded ad dismissed")
            },
            { error ->
                Log.e(TAG, "Rewarded ad failed to show: $error")
                Toast.makeText(this, getString(R.string.ad_show_failed), Toast.LENGTH_SHORT).show()
                firebaseManager.logEvent(
                    "rewarded_ad_show_failed",
                    mapOf(
                        "error" to error,
                        "url" to (currentUrl ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            },
        )
    }

    // Appends with & when the URL already contains ? and with ? otherwise. For example, page?id=7
    // becomes page?id=7&ad_watched=true, and page becomes page?ad_watched=true. A null currentUrl
    // does nothing.
    private fun reloadWithAdWatchedParameter() {
        currentUrl?.let { url ->
            val newUrl =
                when {
                    url.contains("?") -> "$url&ad_watched=true"
                    else -> "$url?ad_watched=true"
                }
            Log.d(TAG, "Reloading page with ad_watched parameter: $newUrl")

            firebaseManager.logEvent(
                "page_reloaded_with_ad_watched",
                mapOf(
                    "original_url" to url,
                    "new_url" to newUrl,
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
            loadUrl(newUrl)
        }
    }

    // Non-cancellable, so the user must pick Retry or Cancel. The title and the first message line
    // both use ad_load_failed, followed by the raw error text.
    private fun showAdLoadErrorDialog(error: String) {
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "Cannot show ad load error dialog - activity is finishing or destroyed")
            return
        }

        try {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.ad_load_failed))
                .setMessage("${getString(R.string.ad_load_failed)}\n\n$error")
                .setPositiveButton("Retry") { dialog, _ ->
                    dialog.dismiss()
                    loadRewardedAdWithLoadingDialog()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    if (webView.canGoBack()) webView.goBack()
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show ad load error dialog: ${e.message}")
        }
    }

    // Does nothing when the activity is finishing or destroyed, or the user is subscribed.
    // showAdIfLoaded gets a lambda that logs the shown ad and a third lambda that calls
    // loadInterstitialWithLoadingDialog for the same url.
    private fun showInterstitialAdOnDemand(url: String) {
        if (isDestroyed || isFinishing) {
            Log.d(TAG, "Activity is finishing, skipping interstitial ad")
            return
        }

        // Don't show for subscribed users
        if (subscriptionManager.isSubscribed()) {
            Log.d(TAG, "User is subscribed, skipping interstitial ad")
            return
        }

        interstitialAdManager?.showAdIfLoaded(
            url,
            {
                Log.d(TAG, "Interstitial ad shown successfully")
                firebaseManager.logEvent(
                    "interstitial_ad_shown",
                    mapOf(
                        "url" to url,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            },
            { loadInterstitialWithLoadingDialog(url) },
        )
    }

    // Logs the click first, then passes this activity to querySubscriptionDetails. The launched
    // event is logged only when that call returns without throwing, and a thrown exception shows a
    // toast instead.
    override fun onSubscribeClicked() {
        firebaseManager.logEvent(
            "subscription_action",
            mapOf(
                "action" to "subscribe_clicked",
                "source" to "pro_dialog",
            ),
        )

        try {
            // Launch subscription purchase flow
            subscriptionManager.querySubscriptionDetails(this)

            // Log successful launch
            Log.d(TAG, "Subscription purchase flow launched")

            // Log to Firebase
            firebaseManager.logEvent(
                "subscription_purchase_launched",
                mapOf(
                    "product_id" to "zefoy_pro",
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch subscription purchase", e)
            Toast.makeText(this, getString(R.string.subscription_purchase_failed), Toast.LENGTH_SHORT).show()

            // Log error to Firebase
            firebaseManager.logEvent(
                "subscription_purchase_failed",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Restore previous purchases
     */
    override fun onRestorePurchasesClicked() {
        firebaseManager.logEvent(
            "subscription_action",
            mapOf(
                "action" to "restore_clicked",
                "source" to "pro_dialog",
            ),
        )

        try {
            subscriptionManager.queryPurchases()

            // The result is checked after a fixed 1500 ms through a MainActivityAction built with
            // code 2, not from a completion callback of queryPurchases.
            Handler(Looper.getMainLooper()).postDelayed(MainActivityAction(this, 2), 1500) // Wait for query to complete

            Log.d(TAG, "Restore purchases initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore purchases", e)
            Toast.makeText(this, getString(R.string.subscription_restore_failed), Toast.LENGTH_SHORT).show()

            firebaseManager.logEvent(
                "subscription_restore_failed",
                mapOf(
                    "error" to (e.message ?: "unknown"),
                    "timestamp" to System.currentTimeMillis(),
                ),
            )
        }
    }

    /**
     * Dismiss dialog - called from ProSubscriptionDialog
     */
    override fun onCancelClicked() {
        // Only logs; the dialog dismisses itself.
        firebaseManager.logEvent(
            "subscription_action",
            mapOf(
                "action" to "dialog_cancelled",
                "source" to "pro_dialog",
            ),
        )
    }

    /**
     * Dismisses the Pro subscription dialog if it is currently added.
     */
    fun dismissProSubscriptionDialogIfShowing() {
        // Looks up the same ProSubscriptionDialog tag used when showing it.
        // dismissAllowingStateLoss works even after state has been saved. A fragment under that
        // tag that is not a DialogFragment is left alone.
        try {
            val existingDialog = supportFragmentManager.findFragmentByTag("ProSubscriptionDialog")
            if (existingDialog != null && existingDialog.isAdded) {
                Log.d(TAG, "Dismissing Pro subscription dialog")
                (existingDialog as? DialogFragment)?.dismissAllowingStateLoss()
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "IllegalStateException dismissing Pro subscription dialog", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error dismissing Pro subscription dialog", e)
        }
    }

    // Needs at least STARTED, a stricter check than the CREATED check used for permissions.
    // Subscribers get a status AlertDialog whose manage button opens the store's subscriptions
    // page. Everyone else gets ProSubscriptionDialog, shown at most once under its tag.
    private fun showProSubscriptionDialog() {
        Log.d(TAG, "showProSubscriptionDialog called")

        // Check validity before showing dialog
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "Cannot show Pro subscription dialog - Activity is finishing or destroyed")
            return
        }

        // Check lifecycle state before showing dialog
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Log.w(TAG, "Cannot show Pro subscription dialog - Activity not in valid lifecycle state")
            return
        }

        // Subscribers never see the purchase dialog; any failure showing the status dialog is
        // recorded to Crashlytics only.
        if (subscriptionManager.isSubscribed()) {
            // Guard against dialog failures
            try {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle(getString(R.string.pro_member_title))
                dialogBuilder.setMessage(getString(R.string.pro_member_message))
                dialogBuilder.setPositiveButton(getString(R.string.pro_member_ok)) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                dialogBuilder.setNeutralButton(getString(R.string.pro_member_manage)) { _: DialogInterface, _: Int ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data =
                            "https://play.google.com/store/account/subscriptions".toUri()
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this, getString(R.string.subscription_manage_failed), Toast.LENGTH_SHORT).show()
                    }
                }
                dialogBuilder.show()
                firebaseManager.logEvent(
                    "pro_status_viewed",
                    mapOf(
                        "already_subscribed" to true,
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error showing PRO status dialog", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else {
            try {
                // Skip if the dialog is already added
                val existingDialog =
                    supportFragmentManager.findFragmentByTag("ProSubscriptionDialog")
                // A dialog already added under the tag means another tap would stack a second
                // copy, so it returns without logging pro_dialog_shown.
                if (existingDialog != null && existingDialog.isAdded) {
                    Log.d(TAG, "Pro subscription dialog already showing")
                    return
                }

                Log.d(TAG, "Showing Pro subscription dialog")

                val dialog = ProSubscriptionDialog()
                // Set before show, so the dialog's buttons call back into this activity's listener
                // methods.
                dialog.listener = this
                // Show dialog
                dialog.show(supportFragmentManager, "ProSubscriptionDialog")

                firebaseManager.logEvent(
                    "pro_dialog_shown",
                    mapOf(
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            } catch (e: IllegalStateException) {
                // Specific handling
                Log.e(TAG, "IllegalStateException showing Pro subscription dialog - FragmentManager destroyed", e)
                FirebaseCrashlytics.getInstance().recordException(e)
                firebaseManager.logEvent(
                    "pro_dialog_error",
                    mapOf(
                        "error_type" to "IllegalStateException",
                        "error_message" to (e.message ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
                // Show user-friendly error
                Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Catch-all with crash reporting
                Log.e(TAG, "Unexpected error showing Pro subscription dialog", e)
                FirebaseCrashlytics.getInstance().recordException(e)
                firebaseManager.logEvent(
                    "pro_dialog_error",
                    mapOf(
                        "error_type" to e.javaClass.simpleName,
                        "error_message" to (e.message ?: "unknown"),
                        "timestamp" to System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

}
