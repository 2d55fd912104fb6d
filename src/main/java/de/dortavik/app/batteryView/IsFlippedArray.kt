/*
 * Keeps battery ids in a companion-object list shared by all instances; adding appends even
 * duplicates, and removing drops one match.
 */
package de.dortavik.app.batteryView

import java.util.UUID

class IsFlippedArray {
    companion object{
        var isFlippedArray = ArrayList<UUID>()
    }

    fun getIsFlippedArray(): ArrayList<UUID> = isFlippedArray

    fun addFlippedItem(batteryId: UUID): Boolean{
        return isFlippedArray.add(batteryId)
    }

    fun removeFlippedItem(batteryId: UUID): Boolean{
        return isFlippedArray.remove(batteryId)
    }
}
