package app.rolla.one.enums

/** Where the cadence comes from. The ordinal goes on the wire, so the order is fixed. */
enum class CadenceUpdateMode { STEP, RCS }
