/*
 * Builds a three-button pro subscription dialog. Each button reports the choice to the optional
 * listener and then dismisses the fragment.
 */
package com.sytaro.zefoynew.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sytaro.zefoynew.R
import dialogs.ProSubscriptionListener

class ProSubscriptionDialog : DialogFragment() {
    /**
     * A plain property is not saved with the fragment, so after recreation it stays null until set
     * again, and the buttons then only dismiss.
     */
    var listener: ProSubscriptionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.pro_dialog_title)
            .setMessage(R.string.pro_dialog_message)
            .setPositiveButton(R.string.pro_dialog_subscribe) { _, _ ->
                listener?.onSubscribeClicked()
                // DialogFragment.dismiss() removes the fragment as well as its dialog.
                dismiss()
            }
            .setNeutralButton(R.string.pro_dialog_restore) { _, _ ->
                listener?.onRestorePurchasesClicked()
                dismiss()
            }
            .setNegativeButton(R.string.pro_dialog_close) { _, _ ->
                listener?.onCancelClicked()
                dismiss()
            }
            .create()
}
