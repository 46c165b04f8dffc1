/*
 * Holds a static copy helper that Java can call as FileUtils.copyFile. It checks that the source
 * exists, removes any existing target, and then either creates a directory or streams the file's
 * bytes.
 */
package io

import java.io.File
import java.io.IOException
import kotlin.io.FileAlreadyExistsException
import kotlin.io.FileSystemException
import kotlin.io.NoSuchFileException

abstract class FileUtils {
    companion object {
        /**
         * Copies the [source] file to the [target] file, replacing the target.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copyFile(source: File, target: File) {
            if (!source.exists()) {
                throw NoSuchFileException(source, reason = "The source file doesn't exist.")
            }
            // A non-empty directory at the target path makes delete return false, so that case
            // ends in FileAlreadyExistsException.
            if (target.exists() && !target.delete()) {
                throw FileAlreadyExistsException(
                    source,
                    target,
                    reason = "Tried to overwrite the destination, but failed to delete it."
                )
            }

            // For a directory source, mkdirs makes the target directory and any missing parents,
            // and nothing is copied into it.
            if (source.isDirectory) {
                if (!target.mkdirs()) {
                    throw FileSystemException(source, target, "Failed to create target directory.")
                }
            } else {
                // The result of mkdirs is ignored. If the parent is still missing, opening the
                // output stream throws FileNotFoundException, which is an IOException.
                target.parentFile?.mkdirs()

                // The nested use blocks close both streams even when copyTo throws.
                source.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
    }
}
