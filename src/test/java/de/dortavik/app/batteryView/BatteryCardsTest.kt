/*
 * Exercises the battery cards: the front with its readings, charge bar and charging bolt, the flip
 * to the back table, parcelling of BatteryCard, the slider fed by the sample communicator, and the
 * choice of the tab to select after cards change. Some tests take the full path, where a
 * StandInBms is advertised and connected with connect() so its card arrives in view_card_slider.
 * Others skip Bluetooth and show one CardItemFragment built from a hand-made card. Expected
 * strings use comma decimals, as the formatting helpers produce.
 */
package de.dortavik.app.batteryView

import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import de.dortavik.app.MainActivity
import de.dortavik.app.R
import de.dortavik.app.communicator
import de.dortavik.app.connect
import de.dortavik.app.model.DeviceTypes
import de.dortavik.app.model.TestBmsCommunicator
import de.dortavik.app.startScanning
import de.dortavik.app.stubs.StandInBms
import de.dortavik.app.stubs.cards
import de.dortavik.app.stubs.idleUntil
import de.dortavik.app.toDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BatteryCardsTest {

    /**
     * Card with 13.1 V, one cell at 3.3, one temperature of 20, 50000 of 100000 capacity and 7
     * cycles; only charge, current, BMS temperature, id and name vary. The last two arguments are
     * power and soc, as the field order in the parcel test shows.
     */
    private fun card(soc: Float, current: Float?, fet: Float? = null, id: UUID = UUID.randomUUID(), name: String = "T") =
        BatteryCard(id, true, name, 1, 13.1f, arrayListOf(3.3f), arrayListOf(20f), 50000, 100000, current, 7, fet, 0f, soc)

    private fun shown(activity: MainActivity, card: BatteryCard): View {
        // Added straight to the activity's content view with commitNow, then polled until the
        // front's id text exists, because the layout may be inflated later.
        val fragment = CardItemFragment.getInstance(card)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idleUntil { fragment.view?.findViewById<View>(R.id.text_battery_id) != null }
        return fragment.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun rows(view: View): List<String> {
        val table = view.findViewById<TableLayout>(R.id.table_card_back)
        // Only TableRow children become rows, each as "label: value", so other views in the table
        // are ignored.
        return (0 until table.childCount).map(table::getChildAt).filterIsInstance<TableRow>()
            .map { text(it, R.id.text_table_label) + ": " + text(it, R.id.text_table_value) }
    }

    @Test
    fun frontShowsTheReadingsAnOrangeBarAndTheBoltWhileCharging() {
        val activity = startScanning().get()
        // Numbers chosen so each field is easy to trace: 13.284 V shows as 13,28; 2.5 A times
        // 13.284 V is 33.21 W, shown as 33 W; 20000 of 100000 gives 20 %, 20 Ah and 100 Ah.
        connect(activity, StandInBms(DeviceTypes.BMS2021, "Front", "C0:00:00:00:02:01", voltage = 13.284f, current = 2.5f,
            remainingCapacity = 20000, fullChargeCapacity = 100000, designCapacity = 100000))
        val slider = activity.findViewById<View>(R.id.view_card_slider)
        // The card is rebuilt asynchronously; once the details button exists, the whole front is
        // in place.
        idleUntil { slider.findViewById<View>(R.id.button_battery_details) != null }
        assertEquals("Battery Front", text(slider, R.id.text_battery_id))
        assertEquals("13,28 V", text(slider, R.id.text_voltage))
        assertEquals("2,5 A", text(slider, R.id.text_power))
        assertEquals("33 W", text(slider, R.id.text_watts))
        assertEquals("20 %", text(slider, R.id.text_energy_percent))
        assertEquals("20 Ah", text(slider, R.id.text_capacity_actual))
        assertEquals("100 Ah", text(slider, R.id.text_capacity_total))
        val bar = slider.findViewById<View>(R.id.view_battery_juice)
        // At 20 % charge the bar is expected to sit 16 dp plus 160 dp from the top.
        assertEquals(toDp(16, activity) + toDp(160, activity), (bar.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        // 20 % lies between the red range (under 15 %) and the normal colour (from 30 %), so the
        // bar is orange.
        assertEquals(ContextCompat.getColor(activity, R.color.robur_orange), (bar.background as ColorDrawable).color)
        val bolt = slider.findViewById<ImageView>(R.id.image_loading_bolt)
        assertEquals(View.VISIBLE, bolt.visibility)
        // A positive current counts as charging: the bolt is shown and its animation runs.
        assertTrue((bolt.drawable as Animatable).isRunning)
    }

    @Test
    fun barTurnsRedUnder15PercentAndKeepsItsColourFrom30AndTheBoltNeedsMoreThan10mA() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 0.149 is just under 15 %, and 0.01 A is not more than 10 mA, so the bar is red and there
        // is no bolt.
        val low = shown(activity, card(0.149f, 0.01f))
        assertEquals(ContextCompat.getColor(activity, R.color.robur_red), (low.findViewById<View>(R.id.view_battery_juice).background as ColorDrawable).color)
        assertEquals(View.GONE, low.findViewById<View>(R.id.image_loading_bolt).visibility)
        // 0.3 is exactly 30 %, which already takes the normal colour; 0.011 A is just over 10 mA,
        // so the bolt shows.
        val full = shown(activity, card(0.3f, 0.011f))
        assertEquals(ContextCompat.getColor(activity, R.color.battery_juice), (full.findViewById<View>(R.id.view_battery_juice).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.image_loading_bolt).visibility)
    }

    @Test
    fun detailsFlipToTheBackWhichStaysFlippedWhenTheSliderIsRebuilt() {
        val activity = startScanning().get()
        connect(activity, StandInBms(DeviceTypes.BMS2021, "Back", "C0:00:00:00:02:02"))
        val slider = activity.findViewById<View>(R.id.view_card_slider)
        idleUntil { slider.findViewById<View>(R.id.button_battery_details) != null }
        slider.findViewById<View>(R.id.button_battery_details).performClick()
        idleUntil { slider.findViewById<View>(R.id.table_card_back) != null }
        // The order of the rows is part of the expectation, and the BMS temperature keeps its
        // decimal comma.
        assertEquals(listOf("Cycles: 42", "State of charge: 60 %", "Cell 1: 3.312 mV", "Cell 2: 3.325 mV", "Cell 3: 3.318 mV",
            "Cell 4: 3.321 mV", "Cell temperature: 22 °C", "BMS temperature: 24,1 °C"), rows(slider))
        // Rebuilding the slider must keep the card flipped: the back comes back and the front's
        // details button stays absent.
        updateCardSlider(activity, communicator(activity))
        idleUntil { slider.findViewById<View>(R.id.table_card_back) != null }
        assertNull(slider.findViewById<View>(R.id.button_battery_details))
        // The back button turns the card to the front again, which removes the table.
        slider.findViewById<View>(R.id.image_button_back).performClick()
        idleUntil { slider.findViewById<View>(R.id.button_battery_details) != null && slider.findViewById<View>(R.id.table_card_back) == null }
    }

    @Test
    fun backLeavesOutTheBmsTemperatureWithoutAReading() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The BMS temperature is left null, so there is no reading for that row.
        val view = shown(activity, card(0.5f, 0f))
        view.findViewById<View>(R.id.button_battery_details).performClick()
        idleUntil { view.findViewById<View>(R.id.table_card_back) != null }
        assertFalse(rows(view).any { it.startsWith("BMS temperature") })
        view.findViewById<View>(R.id.image_button_back).performClick()
    }

    @Test
    fun sampleBatteriesComeAndGoInTheSlider() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Builds the sample communicator; the slider update then reads the shared instance through
        // the companion's testBmsCommunicator.
        val samples = TestBmsCommunicator(activity)
        // Sample 3 is connected before sample 0, yet its card "223" comes after "050".
        samples.connectTestBms(3)
        samples.connectTestBms(0)
        updateCardSlider(activity, TestBmsCommunicator.testBmsCommunicator, isAdded = true)
        assertEquals(listOf("050", "223"), cards(activity).map { it.name })
        // Only the "050" card counts as fully loaded.
        assertEquals(listOf(true, false), cards(activity).map { it.fullyLoaded })
        assertTrue(TestBmsCommunicator.myPeripheral4.connected)
        samples.disconnectTestBms(3)
        // isDeleted tells the update that a card went away; sample 3's card leaves, and
        // myPeripheral4 reports that it is no longer connected.
        updateCardSlider(activity, TestBmsCommunicator.testBmsCommunicator, isDeleted = true)
        assertEquals(listOf("050"), cards(activity).map { it.name })
        assertFalse(TestBmsCommunicator.myPeripheral4.connected)
        // Leaves the shared sample communicator with no sample connected.
        samples.disconnectTestBms(0)
    }

    @Test
    fun cardSurvivesAParcelWithAndWithoutItsReadings() {
        // One card with every reading set and two cells, and one with each nullable field null, so
        // both the present and the absent form of each field are read back.
        val full = card(0.5f, -2.5f, fet = 30.5f).apply { cellVoltages = arrayListOf(3.3f, 3.4f) }
        val empty = BatteryCard(null, false, null, 1, null, null, null, null, null, null, null, null, 0f, 0f)
        for (card in listOf(full, empty)) {
            val parcel = Parcel.obtain()
            card.writeToParcel(parcel, 0)
            // Rewinds before reading; without this the read would start past the written data.
            parcel.setDataPosition(0)
            val back = BatteryCard.createFromParcel(parcel)
            // Compared as one list of fields in constructor order, so a mismatch shows every field
            // at once.
            assertEquals(listOf(card.id, card.fullyLoaded, card.name, card.voltage, card.cellVoltages, card.cellTemperatures,
                card.remainingCapacity, card.fullChargeCapacity, card.current, card.cycleCount, card.fetTemperature, card.power, card.soc),
                listOf(back.id, back.fullyLoaded, back.name, back.voltage, back.cellVoltages, back.cellTemperatures,
                back.remainingCapacity, back.fullChargeCapacity, back.current, back.cycleCount, back.fetTemperature, back.power, back.soc))
            parcel.recycle()
        }
    }

    @Test
    fun newTabFollowsAnAdditionAndARemoval() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Three tabs make positions 0 to 2 exist for select(); getNewTabPosition compares the
        // pages of the two adapters.
        repeat(3) { tabs.addTab(tabs.newTab()) }
        val (a, b, c) = listOf(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID())
        // Each adapter holds one card fragment per id, in the given order; the first adapter
        // passed is the old one, the second the new one.
        fun adapter(vararg ids: UUID) =
            MyCardItemsAdapter(activity.supportFragmentManager, ArrayList<Fragment>(ids.map { CardItemFragment.getInstance(card(0f, 0f, id = it)) }))
        tabs.getTabAt(0)!!.select()
        // Adding b between a and c gives b's new position 1, even though tab 0 was selected.
        assertEquals(1, getNewTabPosition(tabs, adapter(a, c), adapter(a, b, c), true, false))
        // Adding c at the end gives position 2.
        assertEquals(2, getNewTabPosition(tabs, adapter(a, b), adapter(a, b, c), true, false))
        tabs.getTabAt(2)!!.select()
        // Removing a while c at 2 is selected keeps c, now at 1.
        assertEquals(1, getNewTabPosition(tabs, adapter(a, b, c), adapter(b, c), false, true))
        tabs.getTabAt(0)!!.select()
        // Removing c while a at 0 is selected stays at 0.
        assertEquals(0, getNewTabPosition(tabs, adapter(a, b, c), adapter(a, b), false, true))
        // With neither flag set, the selected position 0 is returned unchanged.
        assertEquals(0, getNewTabPosition(tabs, adapter(a, b, c), adapter(a, b, c), false, false))
    }
}
