/*
 * Shows a non-cancelable dialog offering to watch an ad and runs the lambda for the chosen button.
 * The shown dialog is kept so dismiss() can close it.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sytaro.zefoynew.R

class AdRequiredDialog(
    private val activity: Activity,
    private val onWatchAd: () -> Unit,
    private val onCancel: () -> Unit,
) {
    private var dialog: AlertDialog? = null

    fun show() {
        dialog =
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.ad_required_title)
                .setMessage(R.string.ad_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ad_required_watch) { _, _ -> onWatchAd() }
                .setNegativeButton(R.string.ad_required_cancel) { _, _ -> onCancel() }
                .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        // Clearing the reference makes a second dismiss() do nothing.
        dialog = null
    }
}
