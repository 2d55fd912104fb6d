package de.dortavik.app.model

import android.os.Looper
import de.dortavik.app.bmsOf
import de.dortavik.app.communicator
import de.dortavik.app.connect
import de.dortavik.app.startScanning
import de.dortavik.app.stubs.StandInBms
import de.dortavik.app.stubs.cards
import de.dortavik.app.stubs.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BmsCommunicatorTest {

    @Test
    fun roundsAskInOrderRetryTheUnansweredAndRepeatWhileInFront() {
        val controller = startScanning()
        val bms = StandInBms(DeviceTypes.BMS2022, "Poll", "C0:00:00:00:01:01")
        val requests = attribMsgsByDeviceTypes[DeviceTypes.BMS2022]!!.values.map { it.request.uppercase() }
        // The first request gets no answer, so the first round sends it twice.
        bms.leaveOutNextAnswer = true
        val start = System.currentTimeMillis()
        connect(controller.get(), bms)
        // The retry waits about a second, so connecting takes longer than that.
        assertTrue(System.currentTimeMillis() - start > 1000)
        // First round: request 0 twice, then every request once.
        assertEquals(listOf(requests[0]) + requests, bms.requests)
        // Ten seconds of looper time let the next round start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val flags = communicator(controller.get()).bmsKeysUpdated[bms.address]!!
        // Two full rounds plus the one retry.
        idleUntil { bms.requests.size == 1 + 2 * requests.size && flags.values.all { it } }
        controller.pause()
        // While paused, no round begins, however much looper time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Longer than the 1 s retry delay: the last round's retry timers find every flag set and stay quiet.
        Thread.sleep(2000)
        assertEquals(1 + 2 * requests.size, bms.requests.size)
        // Paused again while the resumed round is still asking: that round ends, and no later one starts.
        controller.resume().pause()
        // The resumed round still asks every request once more, which makes three rounds.
        idleUntil { bms.requests.size == 1 + 3 * requests.size && flags.values.all { it } }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The last round ends with every flag set.
        assertTrue(flags.values.all { it })
    }

    @Test
    fun everyGenerationIsDecodedFromItsAnswers() {
        val activity = startScanning().get()
        // This generation's answers carry no design capacity, so 96000 is not rounded up to
        // 100000, and soc is 48000/96000 = 0.5.
        val bms2020 = StandInBms(DeviceTypes.BMS2020, "G2020", "C0:00:00:00:01:20", voltage = 12.9f, current = 2.3f,
            remainingCapacity = 48000, fullChargeCapacity = 96000, designCapacity = 100000, cycles = 17,
            cellVoltages = listOf(3.201f, 3.202f, 3.203f, 3.204f), cellTemperatures = listOf(19f, 21f), fetTemperature = -5f)
        val bms2021 = StandInBms(DeviceTypes.BMS2021, "G2021", "C0:00:00:00:01:21", current = -12.34f,
            fullChargeCapacity = 97000)
        val bms2022 = StandInBms(DeviceTypes.BMS2022, "G2022", "C0:00:00:00:01:22", voltage = 26.41f, current = -8.2f,
            remainingCapacity = 21000, fullChargeCapacity = 200000, designCapacity = 200000, cycles = 311)
        listOf(bms2020, bms2021, bms2022).forEach { connect(activity, it) }

        with(bmsOf(activity, bms2020)) {
            assertEquals(12.9f, voltage!!, 0.001f)
            assertEquals(2.3f, current!!, 0.001f)
            assertEquals(96000, fullChargeCapacity)
            assertEquals(48000, remainingCapacity)
            assertEquals(0.5f, soc, 0.001f)
            // Power is current times voltage.
            assertEquals(2.3f * 12.9f, power, 0.01f)
            assertEquals(17, cycleCount)
            assertEquals(listOf(3.201f, 3.202f, 3.203f, 3.204f), cellVoltages)
            assertEquals(listOf(19f, 21f), cellTemperatures)
            assertEquals(19f, cellTemperatureMax)
            assertEquals(-5f, fetTemperature)
        }
        with(bmsOf(activity, bms2021)) {
            assertEquals(1, iScale)
            assertEquals(1, vScale)
            assertEquals(13.28f, voltage!!, 0.001f)
            assertEquals(-12.34f, current!!, 0.001f)
            // 97000 is at least 95 % of the 100000 design, so full charge reads as 100000 and
            // remaining capacity is scaled up by the same factor.
            assertEquals(100000, designCapacity)
            assertEquals(100000, fullChargeCapacity)
            assertEquals(61855, remainingCapacity)
            assertEquals(42, cycleCount)
            assertEquals(2400, runTimeToEmpty)
            assertEquals(listOf(3.312f, 3.325f, 3.318f, 3.321f), cellVoltages)
            assertEquals(listOf(21.5f, 22.0f, 22.4f), cellTemperatures)
            // The highest of the three cell temperatures.
            assertEquals(22.4f, cellTemperatureMax)
            assertEquals(24.1f, fetTemperature)
        }
        with(bmsOf(activity, bms2022)) {
            assertEquals(26.41f, voltage!!, 0.001f)
            assertEquals(-8.2f, current!!, 0.001f)
            assertEquals(21000, remainingCapacity)
            assertEquals(200000, fullChargeCapacity)
            assertEquals(311, cycleCount)
            assertEquals(listOf(3.312f, 3.325f, 3.318f, 3.321f), cellVoltages)
            assertEquals(listOf(21.5f, 22.0f, 22.4f), cellTemperatures)
        }
        // All three cards reach the fully loaded state.
        assertEquals(3, cards(activity).count { it.fullyLoaded })
    }
}
