/*
 * Tests how answers are parsed for the BMS generations: reading integer sections of a hex answer,
 * the updates each request's answer makes to a Bms, and the check that an answer belongs to its
 * request. Messages are looked up by generation and key in attribMsgsByDeviceTypes, and each
 * answer is built by hand from hex pieces.
 */
package de.dortavik.app.model

import de.dortavik.app.model.AttribMsg.Companion.getIntFromResponseSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AttribMsgTest {

    /**
     * The !! throws if the generation or the key is missing, so each lookup also checks that it
     * exists.
     */
    private fun msg(type: DeviceTypes, key: String) = attribMsgsByDeviceTypes[type]!![key]!!

    @Test
    fun sectionsReadInEitherByteOrderAndSignedFromHalfTheRange() {
        // Characters 2 until 6 are "1234"; little-endian is the default, so the byte pairs swap to
        // 0x3412.
        assertEquals(0x3412, getIntFromResponseSection("00123400", 2, 6))
        assertEquals(0x1234, getIntFromResponseSection("00123400", 2, 6, littleEndian = false))
        // Signed reads treat values from half the 16-bit range upward as negative: 0x7fff stays
        // 32767, 0x8000 becomes -32768, and ffff is -1.
        assertEquals(32767, getIntFromResponseSection("7fff", 0, 4, littleEndian = false, signed = true))
        assertEquals(-32768, getIntFromResponseSection("8000", 0, 4, littleEndian = false, signed = true))
        assertEquals(-1, getIntFromResponseSection("ffff", 0, 4, signed = true))
    }

    @Test
    fun bms2021ScalesComeFromTheSpecificationAnswer() {
        val bms = Bms("x", DeviceTypes.BMS2021)
        val head = "f0f000230006e5"
        // Sent before the readings, because iScale and vScale come from this answer and the later
        // answers are scaled with them.
        msg(DeviceTypes.BMS2021, "specificationInfo").updateBmsFromResponse(head + "0034000000" + "0002" + "00", bms)
        assertEquals(0, bms.iScale)
        assertEquals(2, bms.vScale)
        // 0x0085 is 133, which gives 13.3 V with these scales.
        msg(DeviceTypes.BMS2021, "voltage").updateBmsFromResponse(head + "0012000000" + "8500" + "00", bms)
        assertEquals(13.3f, bms.voltage!!, 0.0001f)
        // Little-endian 0xf63c read as signed is -2500, which gives -2.5 A.
        msg(DeviceTypes.BMS2021, "current").updateBmsFromResponse(head + "0014000000" + "3cf6" + "00", bms)
        assertEquals(-2.5f, bms.current!!, 0.0001f)
        // 0x2710 is 10000, taken without scaling.
        msg(DeviceTypes.BMS2021, "designCapacity").updateBmsFromResponse(head + "0030000000" + "1027" + "00", bms)
        assertEquals(10000, bms.designCapacity)
    }

    @Test
    fun bms2020CurrentIsCentredOn30000AndPrintsZeroWithoutSign() {
        val bms = Bms("x", DeviceTypes.BMS2020)
        // Words after the three-byte head: 0x0102 = 258 gives 25.8 V, 0x7530 = 30000 is zero
        // current, 0x0041 and 0x0043 less 40 give 25 and 27, 0x0028 = 40 gives 0, and 0x0005 is
        // the cycle count.
        val answer = "03030e" + "0000" + "0102" + "0041" + "0043" + "7530" + "0028" + "0005" + "0000"
        msg(DeviceTypes.BMS2020, "socCollection").updateBmsFromResponse(answer, bms)
        assertEquals(25.8f, bms.voltage!!, 0.0001f)
        // Compared as text so that zero must not come out as -0.0.
        assertEquals("0.0", bms.current.toString())
        assertEquals(listOf(25f, 27f), bms.cellTemperatures)
        assertEquals(0f, bms.fetTemperature)
        assertEquals(5, bms.cycleCount)
        // 0x0034 = 52 and 0x0064 = 100 are taken times 100; this answer leaves designCapacity
        // unset.
        msg(DeviceTypes.BMS2020, "capCollection").updateBmsFromResponse("03030a" + "0000" + "0034" + "0064" + "00000000", bms)
        assertEquals(5200, bms._remainingCapacity)
        assertEquals(10000, bms._fullChargeCapacity)
        assertNull(bms.designCapacity)
    }

    @Test
    fun answersMatchOnlyTheirOwnRequest() {
        val soc2020 = msg(DeviceTypes.BMS2020, "socCollection")
        // Matching ignores case and needs the answer's whole prefix; a shorter answer fails.
        assertEquals(listOf(true, false, false), listOf("03030E0000", "03030a0000", "0303").map(soc2020::matchesResponse))
        val voltage2021 = msg(DeviceTypes.BMS2021, "voltage")
        assertEquals(listOf(true, false, false),
            listOf("F0F000230006E50012000000", "f0f000230006e50014000000", "f0f000230006e5001200").map(voltage2021::matchesResponse))
        val cells2022 = msg(DeviceTypes.BMS2022, "volCollection")
        assertEquals(listOf(true, false, false), listOf("DD0400", "dd0300", "dd").map(cells2022::matchesResponse))
        // A message whose request is "00" matches nothing, not even "00".
        assertFalse(AttribMsg("00") { _, _ -> }.matchesResponse("00"))
    }
}
