// AbortFlowException (kotlinx.coroutines internal) is what MultiCallback.collect tells apart by owner.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.support

import androidx.work.SystemClock
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkTag
import com.sytaro.zefoynew.TestSupport
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor
import java.util.function.Predicate

@RunWith(RobolectricTestRunner::class)
class MultiCallbackTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun countBatchesCountsALastPartlyFilledBatch() {
        // countBatches rounds up: 5 items in batches of 2 make 2 full batches and one batch of 1,
        // so 3. 4 divides evenly into 2, and 0 items make no batch.
        assertEquals(3, MultiCallback.countBatches(5, 2))
        assertEquals(2, MultiCallback.countBatches(4, 2))
        assertEquals(0, MultiCallback.countBatches(0, 2))
    }

    @Test
    fun flowStopsAtTheFirstRejectedValue() = runBlocking {
        // The predicate accepts values under 3, so 1 and 2 pass and 5 ends collection. The
        // trailing 1 is never reached, even though it would pass.
        val values = MultiCallback(flowOf(1, 2, 5, 1), Predicate<Any?> { (it as Int) < 3 }).toList()
        assertEquals(listOf(1, 2), values)
        // An abort that another collector raised is not swallowed.
        val foreign = MultiCallback(flow<Any?> { throw AbortFlowException(this) }, Predicate<Any?> { true })
        // The flow throws an AbortFlowException tied to its own collector, not to MultiCallback,
        // so it must reach the caller.
        assertThrows(AbortFlowException::class.java) { runBlocking { foreign.toList() } }
        // Ends the block with Unit so the expression-bodied test returns Unit rather than the
        // exception that assertThrows hands back.
        Unit
    }

    @Test
    fun tokenMapKeepsOneTokenPerWorkSpec() {
        val tokens = MultiCallback(4)
        val a = tokens.tokenFor(WorkGenerationalId("a", 0))
        // Asking again for the same id and generation gives back the same token object, not a new
        // one.
        assertSame(a, tokens.tokenFor(WorkGenerationalId("a", 0)))
        val b = tokens.tokenFor(WorkGenerationalId("b", 0))
        assertTrue(tokens.contains(WorkGenerationalId("a", 0)))
        // Removing by work spec id string returns a list of every token for that id, here only a.
        assertEquals(listOf(a), tokens.remove("a"))
        assertFalse(tokens.contains(WorkGenerationalId("a", 0)))
        // Removing by generational id returns the single token. A second removal finds nothing and
        // returns null.
        assertSame(b, tokens.remove(WorkGenerationalId("b", 0)))
        assertNull(tokens.remove(WorkGenerationalId("b", 0)))
    }

    @Test
    fun getTagsReadsTheWorkSpecsTags() {
        // Queries run on the calling thread through Runnable::run, so the inserts below are
        // finished before getTags reads them.
        val db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Executor(Runnable::run), SystemClock(), true)
        db.workSpecDao().insertWorkSpec(androidx.work.impl.model.WorkSpec("w1", "Worker"))
        db.workTagDao().insert(WorkTag("upload", "w1"))
        val tags = MultiCallback(db, null)
        assertEquals(listOf("upload"), tags.getTags("w1"))
        // A null work spec id yields an empty list rather than an error.
        assertEquals(emptyList<String?>(), tags.getTags(null))
    }
}
