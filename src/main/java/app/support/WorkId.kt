package app.support

/** Identifies one run of a work spec; equal ids share a run token. */
data class WorkId(val workSpecId: String)
