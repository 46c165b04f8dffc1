package app.ui

import android.content.DialogInterface

// Kind 1 dismisses the dialog; other kinds do nothing.
class DialogButtonListener(val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> dialog.dismiss()
        }
    }
}
