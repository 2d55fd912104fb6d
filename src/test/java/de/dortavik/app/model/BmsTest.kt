/*
 * Checks the capacity rules of Bms, set through the raw _remainingCapacity and
 * _fullChargeCapacity: rounding the full charge up to the design capacity, and the state of
 * charge.
 */
package de.dortavik.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class BmsTest {

    private fun bms(remaining: Int?, full: Int?, design: Int?) = Bms("x", DeviceTypes.BMS2021).apply {
        _remainingCapacity = remaining
        _fullChargeCapacity = full
        designCapacity = design
    }

    @Test
    fun fullChargeRoundsUpToTheDesignFrom95PercentAndScalesTheRemainder() {
        // 950 is 95 % of 1000, so full charge becomes 1000 and the remaining 475 scales to 500;
        // 949, an above-design 1050 or a missing design capacity leave both values as read.
        assertEquals(listOf(1000, 500), bms(475, 950, 1000).let { listOf(it.fullChargeCapacity, it.remainingCapacity) })
        assertEquals(listOf(949, 475), bms(475, 949, 1000).let { listOf(it.fullChargeCapacity, it.remainingCapacity) })
        assertEquals(listOf(1050, 475), bms(475, 1050, 1000).let { listOf(it.fullChargeCapacity, it.remainingCapacity) })
        assertEquals(listOf(950, 475), bms(475, 950, null).let { listOf(it.fullChargeCapacity, it.remainingCapacity) })
    }

    @Test
    fun socIsZeroWhileACapacityIsUnknown() {
        // soc is remaining over full charge, here 500/1000; if either capacity is missing, soc is
        // 0.
        assertEquals(0.5f, bms(500, 1000, null).soc)
        assertEquals(0f, bms(null, 1000, 1000).soc)
        assertEquals(0f, bms(500, null, 1000).soc)
    }
}
