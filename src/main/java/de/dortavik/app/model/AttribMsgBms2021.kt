/*
 * Request messages for the 2021 device type, matched by the first ten characters of the request
 * body against response characters 14 to 24, ignoring case; a response too short to cut yields
 * false.
 */
package de.dortavik.app.model

// BMS Type 2021
class AttribMsgBms2021(
    requestMsg: String,
    updateBmsFromResponseFun: UpdateResponseFunction
) : AttribMsg(requestMsg, updateBmsFromResponseFun) {
    override val requestHead: String = "f0f000230006e5"
    private var pageAndAddress = requestMsg.substring(0, 10) // hex page number and address

    override fun matchesResponse(response: String): Boolean {
        return try {
            val subscribeResponse = response.lowercase()
            val evalResponsePageAndAddress = subscribeResponse.substring(14, 24)
            evalResponsePageAndAddress == pageAndAddress.lowercase()
        } catch (e: Exception) {
            false
        }
    }
}
