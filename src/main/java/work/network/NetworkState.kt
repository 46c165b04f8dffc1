package work.network

/** The state of the active network. */
data class NetworkState(
    val isConnected: Boolean,
    val isValidated: Boolean,
    val isMetered: Boolean,
    val isRoaming: Boolean,
)
