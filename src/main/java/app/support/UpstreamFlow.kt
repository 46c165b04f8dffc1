package app.support

import kotlinx.coroutines.flow.Flow

/** The flow whose values MultiCallback passes on while its filter accepts them. */
typealias UpstreamFlow = Flow<Any?>
