package app.rolla.one.blecentral

import app.rolla.one.blecentral.enums.DeviceType

/**
 * Keeps the names of the connected Bluetooth devices by type. The scanning that finds and connects
 * them is outside this part of the app; it fills connectedDeviceNames.
 */
class BleCentral {
    /**
     * Keyed by type, so there is one name per type; a second device of a type replaces the first.
     */
    val connectedDeviceNames = HashMap<DeviceType, String>()

    fun getDeviceName(type: DeviceType): String? = connectedDeviceNames[type]
}
