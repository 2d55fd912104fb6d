/*
 * Lists the three device generations a ConnectedDevice can be tagged with.
 */
package de.dortavik.app.model

enum class DeviceTypes {
    BMS2020,
    BMS2021,
    BMS2022
}
