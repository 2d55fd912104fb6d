/*
 * Holds a device name and connected flag, with a random 16-character letter-and-digit address
 * fixed per instance.
 */
package de.dortavik.app.model

class BluetoothDeviceMock(var name: String, var connected: Boolean) {
    val address: String = (('a'..'z') + ('A'..'Z') + ('0'..'9')).let { source ->
        val destination = ArrayList<Char>(16)
        for (i in 0 until 16) {
            destination.add(source.random())
        }
        destination.joinToString("")
    }
}
