package dialog

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
