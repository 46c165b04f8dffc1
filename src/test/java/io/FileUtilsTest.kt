/*
 * Checks FileUtils.copyFile in a temporary folder. It overwrites an existing file, creates missing
 * parent folders and throws NoSuchFileException for a missing source. It copies a directory as an
 * empty directory and refuses to replace a non-empty one.
 */
package io

import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun copyReplacesAnExistingTargetAndMakesItsFolders() {
        val source = tmp.newFile("a.txt").apply { writeText("new") }
        // The target is longer than the source, so reading back exactly "new" shows that the old
        // bytes are cut off, not just overwritten at the start.
        val existing = tmp.newFile("b.txt").apply { writeText("older and longer") }
        FileUtils.copyFile(source, existing)
        assertEquals("new", existing.readText())
        // Neither x nor y exists before the copy.
        val nested = File(tmp.root, "x/y/c.txt")
        FileUtils.copyFile(source, nested)
        assertEquals("new", nested.readText())
    }

    @Test
    fun missingSourceIsRejected() {
        val target = tmp.newFile("b.txt")
        assertThrows(NoSuchFileException::class.java) { FileUtils.copyFile(File(tmp.root, "none"), target) }
        // The failed copy leaves the existing target in place.
        assertTrue(target.exists())
    }

    @Test
    fun directoryIsCreatedWithoutItsContents() {
        val dir = tmp.newFolder("src").apply { File(this, "f.txt").writeText("x") }
        val target = File(tmp.root, "copy")
        FileUtils.copyFile(dir, target)
        assertTrue(target.isDirectory)
        assertFalse(File(target, "f.txt").exists())
        // A non-empty target directory cannot be deleted, so it is not overwritten.
        assertThrows(FileAlreadyExistsException::class.java) { FileUtils.copyFile(tmp.newFile("s.txt"), dir) }
    }
}
