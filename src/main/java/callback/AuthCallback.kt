/*
 * Reports a ticket request's outcome: a URL that may be null, or an error message.
 */
package callback

interface AuthCallback {
    fun onSuccess(ticketUrl: String?)

    fun onError(error: String)
}
