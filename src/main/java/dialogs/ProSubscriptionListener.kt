/*
 * Receives which of ProSubscriptionDialog's three buttons was pressed, with one method per button.
 */
package dialogs

interface ProSubscriptionListener {
    fun onSubscribeClicked()

    fun onRestorePurchasesClicked()

    fun onCancelClicked()
}
