/*
 * Checks that MeasurementManagerFutures turns each suspend method of a MeasurementManager into a
 * future. The delegate is an anonymous manager that records the argument of each call. The test
 * calls every wrapper, waits on its future, and then compares the recorded arguments with the ones
 * passed in. A delegate that throws must fail its future, with the thrown exception as the cause.
 */
package measurement

import android.net.Uri
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceParams
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerParams
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class MeasurementManagerFuturesTest {
    @Before fun setUp() = TestSupport.freshProcess()

    // MeasurementManager.obtain() gives null on this host (no AdServices), so the delegate records its calls.
    private val calls = mutableListOf<Any?>()
    private val futures = MeasurementManagerFutures(object : MeasurementManager() {
        override suspend fun deleteRegistrations(deletionRequest: DeletionRequest) { calls += deletionRequest }
        override suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?) { calls += attributionSource }
        // This is the only delegate method that throws, so the failure test goes through it.
        override suspend fun registerTrigger(trigger: Uri) { throw IllegalStateException("refused") }
        override suspend fun registerWebSource(request: WebSourceRegistrationRequest) { calls += request }
        override suspend fun registerWebTrigger(request: WebTriggerRegistrationRequest) { calls += request }
        // The request overload of registerSource is reached through registerAttributionRequest, as
        // the first test's last call shows.
        override suspend fun registerSource(request: SourceRegistrationRequest) { calls += request }
        // Answers ENABLED without recording anything, so it adds nothing to calls.
        override suspend fun getMeasurementApiStatus() = MEASUREMENT_API_STATE_ENABLED
    })

    @Test
    fun eachFutureCompletesWithItsDelegateCall() {
        val uri = Uri.parse("https://ads.example/r")
        // Any valid request will do here, since the delegate only records it.
        val delete = DeletionRequest(DeletionRequest.DELETION_MODE_ALL, DeletionRequest.MATCH_BEHAVIOR_DELETE, Instant.EPOCH, Instant.now())
        val webSource = WebSourceRegistrationRequest(listOf(WebSourceParams(uri, false)), uri)
        val webTrigger = WebTriggerRegistrationRequest(listOf(WebTriggerParams(uri, false)), uri)
        val source = SourceRegistrationRequest(listOf(uri))
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, futures.getMeasurementApiStatus().get())
        // Each get() waits for the delegate, so calls fills in call order and the list check below
        // covers both routing and order.
        futures.registerSource(uri, null).get()
        futures.deleteRegistrations(delete).get()
        futures.registerWebSource(webSource).get()
        futures.registerWebTrigger(webTrigger).get()
        futures.registerAttributionRequest(source).get()
        assertEquals(listOf(uri, delete, webSource, webTrigger, source), calls)
    }

    @Test
    fun aFailedDelegateCallFailsItsFuture() {
        val error = assertThrows(ExecutionException::class.java) { futures.registerTrigger(Uri.parse("https://t.example")).get() }
        // The ExecutionException from get() wraps the delegate's exception, which stays reachable
        // through cause.
        assertTrue(error.cause is IllegalStateException)
    }
}
