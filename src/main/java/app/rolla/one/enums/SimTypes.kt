package app.rolla.one.enums

/** The activity the game simulates. The ordinal goes on the wire, so the order is fixed. */
enum class SimTypes { CYCLING, JOGGING }
