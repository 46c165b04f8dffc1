package com.sytaro.zefoynew.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import core.ActionRunnable

/**
 * Global authentication state, with listeners notified of failure and recovery
 */
object AuthStateManager {
    private const val TAG = "AuthStateManager"

    interface AuthStateListener {
        fun onAuthenticationFailed(error: String)

        fun onAuthenticationRecovered()
    }

    /**
     * Being a set, adding the same listener twice registers it once.
     */
    private val listeners = mutableSetOf<AuthStateListener>()

    /**
     * Volatile lets the unsynchronized getters see the latest state.
     */
    @Volatile
    private var isAuthenticated = true

    @Volatile
    private var lastAuthError: String? = null

    /**
     * Add authentication state listener
     */
    @Synchronized
    fun addListener(listener: AuthStateListener) {
        listeners.add(listener)
        Log.d(TAG, "Listener added. Total listeners: ${listeners.size}")

        // If there's already an auth failure, notify immediately
        if (!isAuthenticated && lastAuthError != null) {
            // This replay runs synchronously on the caller's thread while the lock is held, unlike
            // the broadcasts, which are posted to the main thread.
            listener.onAuthenticationFailed(lastAuthError!!)
        }
    }

    /**
     * Remove authentication state listener
     */
    @Synchronized
    fun removeListener(listener: AuthStateListener) {
        listeners.remove(listener)
        Log.d(TAG, "Listener removed. Total listeners: ${listeners.size}")
    }

    /**
     * Mark authentication as failed and notify all listeners
     */
    @Synchronized
    fun markAuthenticationFailed(error: String) {
        // Only the change from authenticated to failed notifies listeners. Later failures keep the
        // first error message and are silent until recovery.
        if (isAuthenticated) {
            isAuthenticated = false
            lastAuthError = error
            Log.w(TAG, "Authentication marked as FAILED: $error")

            // Notify all listeners on main thread
            Handler(Looper.getMainLooper()).post(ActionRunnable(error, 29))
        }
    }

    @JvmStatic
    fun notifyAuthenticationFailed(error: String) {
        synchronized(this) { listeners.toList() }.forEach { listener ->
            try {
                listener.onAuthenticationFailed(error)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying listener of auth failure", e)
            }
        }
    }

    /**
     * Mark authentication as recovered
     */
    @Synchronized
    fun markAuthenticationRecovered() {
        if (!isAuthenticated) {
            isAuthenticated = true
            lastAuthError = null
            Log.i(TAG, "Authentication marked as RECOVERED")

            // Notify all listeners on main thread
            Handler(Looper.getMainLooper()).post {
                synchronized(this) { listeners.toList() }.forEach { listener ->
                    try {
                        listener.onAuthenticationRecovered()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error notifying listener of auth recovery", e)
                    }
                }
            }
        }
    }

    /**
     * Check if authentication is currently valid
     */
    fun isAuthenticated(): Boolean = isAuthenticated

    /**
     * Get last authentication error
     */
    fun getLastError(): String? = lastAuthError

    /**
     * Reset authentication state
     */
    @Synchronized
    fun reset() {
        // Unlike markAuthenticationRecovered, this notifies no listeners.
        isAuthenticated = true
        lastAuthError = null
        Log.d(TAG, "Authentication state reset")
    }
}
