// Reads package-private AppCompat fields and the coroutines' AbortFlowException owner.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package app.support

import android.graphics.Typeface
import android.util.Log
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.appcompat.view.ActionMode
import androidx.core.provider.FontRequestWorker
import androidx.core.provider.FontsContractCompat
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import androidx.work.impl.model.WorkGenerationalId
import callback.AuthCallback

import com.sytaro.zefoynew.auth.AuthManager
import com.sytaro.zefoynew.auth.AuthStateManager




import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap

import java.util.concurrent.Executor
import java.util.function.Predicate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject


/**
 * Holds two values whose roles depend on the constructor used and on which
 * of the implemented callbacks is invoked.
 */
class MultiCallback : ActionMode.Callback, Callback, Flow<Any?> {
    /**
     * Its role depends on the caller: the wrapped ActionMode.Callback, the upstream Flow, the lock
     * for the token map, the WorkDatabase_Impl read by getTags, the font request callback, or the
     * AuthManager for the HTTP callbacks.
     */
    @JvmField
    var first: Any? = null

    /**
     * The partner of first: the AppCompatDelegateImpl, the Predicate used by collect, the token
     * map, the Executor for font results, or the AuthCallback that gets the auth outcome.
     */
    @JvmField
    var second: Any? = null

    /**
     * The caller must pass the pair of types that the methods it will use cast first and second
     * to.
     */
    constructor(first: Any?, second: Any?) {
        this.first = first
        this.second = second
    }

    /**
     * Mode 4 sets up a lock object and a token map for the WorkGenerationalId methods. Any other mode sets up
     * two SparseIntArrays, which clear() uses.
     */
    constructor(mode: Int) {
        when (mode) {
            4 -> {
                first = Any()
                second = LinkedHashMap<WorkGenerationalId, StartStopToken>()
            }
            else -> {
                first = SparseIntArray()
                second = SparseIntArray()
            }
        }
    }

    /**
     * Leaves both fields null, so they must be assigned before any method that casts or
     * dereferences them is called.
     */
    constructor()

    companion object {
        // For batchSize of 1 or more the result is the ceiling of size divided by batchSize; a
        // size of zero or less gives 0.
        @JvmStatic
        fun countBatches(size: Int, batchSize: Int): Int {
            // With 5 items and batchSize 2 the result is 3: the fifth item starts a last, partly
            // filled batch.
            var count = 0
            var currentBatchSize = 0

            for (i in 0 until size) {
                currentBatchSize++
                if (currentBatchSize == batchSize) {
                    count++
                    currentBatchSize = 0
                } else if (currentBatchSize > batchSize) {
                    count++
                    currentBatchSize = 1 // Start new batch with current item
                }
            }

            // One more batch for a last, partly filled one
            return if (currentBatchSize > 0) count + 1 else count
        }
    }

    /**
     * Passes upstream values through while the predicate holds; the first value that fails is not
     * emitted and stops the upstream flow.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val upstream = first as Flow<Any?>
        val filter = second as Predicate<Any?>
        val whileCollector = object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (!filter.test(value)) {
                    // Using this collector as the owner lets the catch below tell this abort apart
                    // from one raised by another collector.
                    throw AbortFlowException(this)
                }
                collector.emit(value)
            }
        }
        try {
            upstream.collect(whileCollector)
        } catch (e: AbortFlowException) {
            // Only the abort raised by our own collector ends collection quietly
            if (e.owner !== whileCollector) {
                // An abort raised by a different collector, such as a nested one, still has to
                // reach that collector's own handler.
                throw e
            }
        }
    }

    /**
     * The action callbacks forward to the wrapped callback in first, and some of them also update
     * the delegate in second.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return (first as ActionMode.Callback).onActionItemClicked(mode, item)
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        return (first as ActionMode.Callback).onCreateActionMode(mode, menu)
    }

    /**
     * Asks for insets to be reapplied to the delegate's sub-decor before the wrapped callback
     * prepares the mode.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        ViewCompat.requestApplyInsets((second as AppCompatDelegateImpl).mSubDecor)
        return (first as ActionMode.Callback).onPrepareActionMode(mode, menu)
    }

    /**
     * The wrapped callback is destroyed first; after that the delegate's popup, view, fade
     * animation and mode state are cleaned up.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        (first as ActionMode.Callback).onDestroyActionMode(mode)
        val delegate = second as AppCompatDelegateImpl
        if (delegate.mActionModePopup != null) {
            // Removes a pending show runnable so that a popup not yet shown does not appear after
            // the mode has ended.
            delegate.mWindow.decorView.removeCallbacks(delegate.mShowActionModePopup)
        }
        if (delegate.mActionModeView != null) {
            // Cancels a fade that is already running, so the fade-out started here is the only one
            // whose listener finishes the cleanup.
            delegate.mFadeAnim?.cancel()
            val fadeAnim = ViewCompat.animate(delegate.mActionModeView)
            fadeAnim.alpha(0.0f)
            delegate.mFadeAnim = fadeAnim
            fadeAnim.setListener(object : ViewPropertyAnimatorListenerAdapter() {
                // Hiding the view, dismissing the popup and killing the mode wait until the
                // fade-out ends, so the bar stays visible while it fades.
                override fun onAnimationEnd(view: View) {
                    delegate.mActionModeView.visibility = View.GONE
                    delegate.mActionModePopup?.dismiss()
                    delegate.mActionModeView.killMode()
                    delegate.mFadeAnim = null
                }
            })
        }
        // The listener is told about the finished mode while mActionMode still refers to it, and
        // the field is cleared only afterwards.
        delegate.mAppCompatCallback.onSupportActionModeFinished(delegate.mActionMode)
        delegate.mActionMode = null
        ViewCompat.requestApplyInsets(delegate.mSubDecor)
        // Runs after mActionMode is cleared, so the back callback state reflects that no action
        // mode is active.
        delegate.updateBackInvokedCallbackState()
    }

    /**
     * Every token map method locks the object in first, so reads and changes of the map never run
     * at the same time.
     */
    fun contains(tag: WorkGenerationalId): Boolean {
        synchronized(first!!) {
            return (second as LinkedHashMap<WorkGenerationalId, StartStopToken>).containsKey(tag)
        }
    }

    /**
     * Returns the distinct tags stored for the work spec, with a null entry for each null tag and
     * an empty list when nothing matches.
     */
    fun getTags(workSpecId: String?): ArrayList<String?> {
        val database: WorkDatabase = first as WorkDatabase_Impl
        val query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1)
        if (workSpecId == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, workSpecId)
        }
        // The query runs on the calling thread, which is checked for a suspending transaction
        // before the cursor is opened.
        database.assertNotSuspendingTransaction()
        val cursor = database.query(query)
        val list: ArrayList<String?>
        try {
            list = ArrayList(cursor.count)
            while (cursor.moveToNext()) {
                list.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
        } finally {
            // Closing the cursor and releasing the query to Room's pool happen even when reading
            // the rows throws.
            cursor.close()
            query.release()
        }
        return list
    }

    /**
     * Clears only the array in first; the one in second keeps its entries.
     */
    fun clear() {
        (first as SparseIntArray).clear()
    }

    /**
     * A result code of 0 delivers the typeface; any other code is passed to the failure callback,
     * and both run on the executor in second.
     */
    fun onTypefaceResult(result: FontRequestWorker.TypefaceResult) {
        val executor = second as Executor
        val callback = first as FontsContractCompat.FontRequestCallback
        val resultCode = result.mResult
        if (resultCode == 0) {
            val typeface: Typeface? = result.mTypeface
            executor.execute { callback.onTypefaceRetrieved(typeface) }
            return
        }
        executor.execute { callback.onTypefaceRequestFailed(resultCode) }
    }

    fun remove(id: WorkGenerationalId): StartStopToken? {
        synchronized(first!!) {
            return (second as LinkedHashMap<WorkGenerationalId, StartStopToken>).remove(id)
        }
    }

    /**
     * Matching entries are gathered before any removal because removing from the map while
     * iterating over it would throw; tokens come back in insertion order.
     */
    fun remove(workSpecId: String): List<StartStopToken> {
        synchronized(first!!) {
            val tokens = second as LinkedHashMap<WorkGenerationalId, StartStopToken>
            val matching = LinkedHashMap<WorkGenerationalId, StartStopToken>()
            for ((id, token) in tokens) {
                if (id.workSpecId == workSpecId) {
                    matching[id] = token
                }
            }
            for (id in matching.keys) {
                tokens.remove(id)
            }
            return matching.values.toList()
        }
    }

    /**
     * Repeated calls with the same id return the token stored by the first call, and a new token
     * is created only for an unseen id.
     */
    fun tokenFor(id: WorkGenerationalId): StartStopToken {
        synchronized(first!!) {
            val tokens = second as LinkedHashMap<WorkGenerationalId, StartStopToken>
            return tokens.getOrPut(id) { StartStopToken(id) }
        }
    }

    /**
     * A null exception message shows as "null" in the logged and reported strings but as "unknown"
     * in the analytics event.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("AuthManager", "Auth request failed: " + e.message)
        AuthStateManager.markAuthenticationFailed("Network error: " + e.message)
        (first as AuthManager).firebaseManager.logEvent(
            "auth_request_failed",
            mapOf(
                "error_message" to (e.message ?: "unknown"),
                "error_type" to e.javaClass.simpleName,
                "timestamp" to System.currentTimeMillis(),
            )
        )
        (second as AuthCallback).onError("Network error: " + e.message)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val callback = second as AuthCallback
        val authManager = first as AuthManager
        // Reading the body inside use makes sure the response is closed on every path, including
        // the early return.
        response.use {
            val responseBody = response.body?.string()
            // A failed status reports an error and returns without calling onSuccess.
            if (!response.isSuccessful) {
                Log.e("AuthManager", "Auth failed - Status: " + response.code + ", Body: " + responseBody)
                AuthStateManager.markAuthenticationFailed("Auth failed: HTTP " + response.code)
                callback.onError("Auth failed: HTTP " + response.code)
                return
            }
            var ticketUrl: String? = null
            try {
                // A body that is not a JSON object is caught and logged, and an empty or missing
                // url field leaves ticketUrl null.
                val url = JSONObject(responseBody).optString("url", "")
                if (url.isNotEmpty()) {
                    ticketUrl = url
                }
            } catch (e: Exception) {
                Log.e("AuthManager", "Failed to parse auth response: " + e.message)
            }
            if (ticketUrl != null) {
                authManager.updateLastAuthRefreshTime()
                authManager.storeTicketUrl(ticketUrl)
                AuthStateManager.markAuthenticationRecovered()
                Log.d("AuthManager", "Auth success - received ticket URL")
                authManager.firebaseManager.logEvent(
                    "auth_success",
                    mapOf(
                        "ticket_url_length" to ticketUrl.length,
                        "timestamp" to System.currentTimeMillis(),
                    )
                )
            } else {
                Log.w("AuthManager", "Auth response missing ticket URL")
            }
            // Reached on both branches, so the callback receives null when no ticket URL was
            // found.
            callback.onSuccess(ticketUrl)
        }
    }
}
