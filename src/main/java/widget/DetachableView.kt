package widget

import android.view.View

/**
 * A view that may be removed from its parent.
 */
class DetachableView(@JvmField val view: View)
