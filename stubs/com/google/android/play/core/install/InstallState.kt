// Stand-in for Play In-App Update (com.google.android.play:app-update), package
// com.google.android.play.core.install. Own code written from the app's calls.
package com.google.android.play.core.install

class InstallState(
    private val status: Int,
    private val downloaded: Long = 0L,
    private val total: Long = 0L,
    private val errorCode: Int = 0,
) {
    fun installStatus(): Int = status
    fun bytesDownloaded(): Long = downloaded
    fun totalBytesToDownload(): Long = total
    fun installErrorCode(): Int = errorCode
}

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
