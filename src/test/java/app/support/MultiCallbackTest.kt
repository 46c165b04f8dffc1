// AbortFlowException (kotlinx.coroutines internal) is what MultiCallback.collect tells apart by owner.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.support

import androidx.work.SystemClock
import androidx.work.impl.WorkDatabase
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

@RunWith(RobolectricTestRunner::class)
class MultiCallbackTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun countBatchesCountsALastPartlyFilledBatch() {
        assertEquals(3, MultiCallback.countBatches(5, 2))
        assertEquals(2, MultiCallback.countBatches(4, 2))
        assertEquals(0, MultiCallback.countBatches(0, 2))
    }

    @Test
    fun flowStopsAtTheFirstRejectedValue() = runBlocking {
        val values = MultiCallback(flowOf(1, 2, 5, 1), filter.EmitFilter { (it as Int) < 3 }).toList()
        assertEquals(listOf(1, 2), values)
        // An abort that another collector raised is not swallowed.
        val foreign = MultiCallback(flow<Any?> { throw AbortFlowException(this) }, filter.EmitFilter { true })
        assertThrows(AbortFlowException::class.java) { runBlocking { foreign.toList() } }
        Unit
    }

    @Test
    fun tokenMapKeepsOneTokenPerWorkSpec() {
        val tokens = MultiCallback(4)
        val a = tokens.tokenFor(WorkId("a"))
        assertSame(a, tokens.tokenFor(WorkId("a")))
        val b = tokens.tokenFor(WorkId("b"))
        assertTrue(tokens.contains(WorkId("a")))
        assertEquals(listOf(a), tokens.remove("a"))
        assertFalse(tokens.contains(WorkId("a")))
        assertSame(b, tokens.remove(WorkId("b")))
        assertNull(tokens.remove(WorkId("b")))
    }

    @Test
    fun getTagsReadsTheWorkSpecsTags() {
        val db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Executor(Runnable::run), SystemClock(), true)
        db.workSpecDao().insertWorkSpec(androidx.work.impl.model.WorkSpec("w1", "Worker"))
        db.workTagDao().insert(WorkTag("upload", "w1"))
        val tags = MultiCallback(db, null)
        assertEquals(listOf("upload"), tags.getTags("w1"))
        assertEquals(emptyList<String?>(), tags.getTags(null))
    }
}
