package app.rolla.one.enums

/** What moves the avatar. The ordinal goes on the wire, so the order is fixed. */
enum class PropulsionTypes { CADENCE, SPEED }
