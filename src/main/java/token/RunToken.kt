package token

import app.support.WorkId

/** The token of one run of the work [id] names. */
class RunToken(@JvmField val id: WorkId)
