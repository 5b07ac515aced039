/*
 * Kinds of Bluetooth device whose names appear in the guest-join label.
 */
package app.rolla.one.blecentral.enums

enum class DeviceType { BIKE, HR }
