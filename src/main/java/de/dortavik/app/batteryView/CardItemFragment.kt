/*
 * Shows one battery as a card that flips between a summary side and a detail side. The outer
 * fragment reads a BatteryCard from its arguments and, on first creation, puts either a loading
 * placeholder or the front side into its flip container. The front side flips by replacing itself
 * with the back side in the outer fragment's child manager and pushing that onto the back stack,
 * and the back side flips back by popping it. Each flip also adds or removes the card's id in
 * IsFlippedArray, which the front side reads on creation to reopen the back side. Each fragment
 * here gets its card only through its getInstance factory, under the key batteryCard.
 */
package de.dortavik.app.batteryView

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.dortavik.app.R
import de.dortavik.app.formatDecimalAndGrouping
import de.dortavik.app.toDp

class CardItemFragment : Fragment() {

    /**
     * Set in onCreate from the arguments, so it must not be read before onCreate has run.
     */
    private lateinit var mBatteryCard : BatteryCard
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws when the fragment was built without getInstance, because only the
        // factories store the card under this key.
        mBatteryCard = requireArguments().getParcelable("batteryCard")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only on first creation, because after recreation the child manager restores the child it
        // already holds, and adding again would put a second card side in the container.
        if (savedInstanceState == null) {
            // The placeholder shows only the name, while the front side gets the full card.
            if (!mBatteryCard.fullyLoaded) {
                childFragmentManager.beginTransaction()
                    .add(R.id.container_card_flip, CardLoadingFragment.getInstance(mBatteryCard))
                    .commit()
            } else {
                childFragmentManager.beginTransaction()
                    .add(R.id.container_card_flip, CardFrontFragment.getInstance(mBatteryCard))
                    .commit()
            }
        }
    }

    companion object {
        /**
         * Puts the card into the arguments, the only place onCreate looks for it.
         */
        fun getInstance(batteryCard: BatteryCard) : CardItemFragment {
            val fragment = CardItemFragment()
            val bundle = Bundle()
            bundle.putParcelable("batteryCard", batteryCard)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Placeholder side that shows just the battery name while the card is not fully loaded.
     */
    class CardLoadingFragment : Fragment() {

        private lateinit var mBatteryCard : BatteryCard
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            mBatteryCard = requireArguments().getParcelable("batteryCard")!!
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_card_loading, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<TextView>(R.id.text_battery_id)?.let { textView ->
                textView.text = getString(R.string.battery_name, mBatteryCard.name)
            }
        }

        companion object {
            fun getInstance(batteryCard: BatteryCard): CardLoadingFragment {
                val fragment = CardLoadingFragment()
                val bundle = Bundle()
                bundle.putParcelable("batteryCard", batteryCard)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

    /**
     * Summary side with voltage, current, power, charge and capacity, plus a bar whose height
     * follows the charge.
     */
    class CardFrontFragment : Fragment() {

        private lateinit var mBatteryCard : BatteryCard
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            mBatteryCard = requireArguments().getParcelable("batteryCard")!!
            // Restore the flipped state of this card unless the back side is already shown
            var flipped = IsFlippedArray().getIsFlippedArray()
                .find { uuid -> uuid == mBatteryCard.id } != null
            // A non-zero back stack in the parent means the back side is already pushed, so
            // flipping again would push a second back side on top of it.
            val isCurrentlyInSettings = requireParentFragment()
                .childFragmentManager.backStackEntryCount != 0
            if (flipped && !isCurrentlyInSettings) {
                // Commits a replace of this very fragment in the parent's container, so a card
                // remembered as flipped comes back showing its back side.
                flipCard()
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_card_front, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val detailsButton = view.findViewById<View>(R.id.button_battery_details)
            if (mBatteryCard.fullyLoaded) {
                // Only a loaded card can be flipped. Its id is recorded so the back side can be
                // restored later, and a card without an id still flips but is not remembered.
                detailsButton.setOnClickListener {
                    flipCard()
                    mBatteryCard.id?.let { uuid -> IsFlippedArray().addFlippedItem(uuid) }
                }
            } else detailsButton.visibility = View.INVISIBLE
            // State of charge as a whole percent, truncated, so a soc of 0.736 gives 73.
            val percentage = if (mBatteryCard.fullyLoaded) {
                (mBatteryCard.soc * 100).toInt()
            } else null
            val voltage = if (mBatteryCard.fullyLoaded) {
                formatDecimalAndGrouping(mBatteryCard.voltage ?: 0, 2) + " V"
            } else "N/A"
            val actualCurrent = if (mBatteryCard.fullyLoaded) {
                formatDecimalAndGrouping(mBatteryCard.current ?: 0) + " A"
            } else "N/A"
            val watts = if (mBatteryCard.fullyLoaded) {
                formatDecimalAndGrouping(mBatteryCard.power, 0) + " W"
            } else "N/A"
            // Left empty rather than N/A when the charge is unknown.
            val energy = if (percentage != null) "$percentage %" else ""
            val actualCapacity = if (mBatteryCard.fullyLoaded) {
                // Divided by 1000 and shown without decimals, so a remaining capacity of 52000
                // shows as 52 Ah. A null value shows 0 Ah.
                formatDecimalAndGrouping(mBatteryCard.remainingCapacity?.div(1000) ?: 0, 0) + " Ah"
            } else "N/A"
            val totalCapacity = if (mBatteryCard.fullyLoaded) {
                formatDecimalAndGrouping(mBatteryCard.fullChargeCapacity?.div(1000) ?:0, 0) + " Ah"
            } else "N/A"
            view.findViewById<TextView>(R.id.text_battery_id)?.let { textView ->
                textView.text = getString(R.string.battery_name, mBatteryCard.name)
            }
            view.findViewById<TextView>(R.id.text_voltage)?.let { textView ->
                textView.text = voltage
            }
            view.findViewById<TextView>(R.id.text_power)?.let { textView ->
                textView.text = actualCurrent
            }
            view.findViewById<TextView>(R.id.text_watts)?.let { textView ->
                textView.text = watts
            }
            view.findViewById<TextView>(R.id.text_energy_percent)?.let { textView ->
                textView.text = energy
            }
            view.findViewById<TextView>(R.id.text_capacity_actual)?.let { textView ->
                textView.text = actualCapacity
            }
            view.findViewById<TextView>(R.id.text_capacity_total)?.let { textView ->
                textView.text = totalCapacity
            }



            val chargeBarView = view.findViewById<View>(R.id.view_battery_juice)
            val params = chargeBarView.layoutParams as ViewGroup.MarginLayoutParams
            // Base top margin of the charge bar, added to the margin that follows the charge.
            val margin_charge = toDp(16, requireContext())
            val margin_empty = toDp(8, requireContext())
            // The bar shrinks from the top by 2dp per missing percent
            val barMargin = if (percentage != null) {
                // At 73 percent this is (100 − 73) × 2 = 54 dp on top of the 16 dp base. A full
                // battery therefore keeps only the base margin.
                toDp((100 - percentage) * 2, requireContext())
            } else 100*2
            params.setMargins(0, margin_charge+barMargin, 0, margin_empty)
            if (percentage != null) {
                // Both checks run in this order, so at 10 percent the red overwrites the orange.
                // At 30 or more the color from the layout stays.
                if (percentage < 30) chargeBarView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.robur_orange))
                if (percentage < 15) chargeBarView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.robur_red))
            }

            // Assigning the params back makes the view take the changed margins.
            chargeBarView.layoutParams = params
            val loadingBolt = view.findViewById<ImageView>(R.id.image_loading_bolt)

            // Short-circuit evaluation keeps current!! from running on an unloaded card. A current
            // above 0.01 counts as charging and starts the bolt animation.
            if (mBatteryCard.fullyLoaded && mBatteryCard.current!! > 0.01) {
                (loadingBolt.drawable as Animatable).start()
                loadingBolt.visibility = View.VISIBLE
            } else loadingBolt.visibility = View.GONE
        }

        private fun flipCard() {
            // The last two animators apply when the back side pops this transaction, so the flip
            // back turns the other way.
            requireParentFragment().childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out
                )
                .replace(R.id.container_card_flip, CardBackFragment.getInstance(mBatteryCard))
                .addToBackStack(null)
                .commit()
        }


        companion object {
            fun getInstance(batteryCard: BatteryCard): CardFrontFragment {
                val fragment = CardFrontFragment()
                val bundle = Bundle()
                bundle.putParcelable("batteryCard", batteryCard)
                fragment.arguments = bundle
                return fragment
            }
        }
    }



    /**
     * Detail side that lists the card's values in a table, one row per value.
     */
    class CardBackFragment : Fragment() {

        private lateinit var mBatteryCard : BatteryCard
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            mBatteryCard = requireArguments().getParcelable("batteryCard")!!
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_card_back, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The back button reverses the flip.
            view.findViewById<View>(R.id.image_button_back).setOnClickListener { flipCard() }
            // Float division, so 45000 of 50000 gives 90. A missing full capacity divides by 1,
            // and a missing remaining capacity gives 0.
            val percent = (mBatteryCard.remainingCapacity?.toFloat() ?: 0f) /
                (mBatteryCard.fullChargeCapacity ?: 1) * 100
            // Mean of the cell temperatures, for example 20, 22 and 24 give 22. A null or empty list
            // leaves 0.
            var temp = 0f
            mBatteryCard.cellTemperatures?.forEach { i -> temp += i!! }
            // coerceAtLeast(1) keeps an empty list from dividing by zero.
            temp /= (mBatteryCard.cellTemperatures?.size?.coerceAtLeast(1) ?: 1)

            view.findViewById<TextView>(R.id.text_battery_id)?.let { textView ->
                textView.text = getString(R.string.battery_name, mBatteryCard.name)
            }

            val inflater = LayoutInflater.from(context)
            // Rows are appended in call order: cycles, charge state, each cell, mean temperature,
            // then the optional BMS temperature.
            var label = getString(R.string.loading_cycles_label)
            var value = getString(R.string.loading_cycles, mBatteryCard.cycleCount ?: 0)
            addListItem(view, inflater, label, value)

            label = getString(R.string.loading_state_label)
            value = getString(R.string.loading_state, formatDecimalAndGrouping(percent, 2))
            addListItem(view, inflater, label, value)

            // One row per cell, and a null entry makes the !! throw.
            mBatteryCard.cellVoltages?.forEachIndexed { index, fl ->
                val number = (fl!!*1000).toInt()
                // Cells are numbered from 1.
                label = getString(R.string.voltage_cell_label, index + 1)
                value = getString(R.string.voltage_cell, formatDecimalAndGrouping(number))
                addListItem(view, inflater, label, value)
            }

            label = getString(R.string.cell_temperature_label)
            value = getString(R.string.cell_temperature, formatDecimalAndGrouping(temp, 1))
            addListItem(view, inflater, label, value)

            // The BMS row appears only when that temperature is present.
            if (mBatteryCard.fetTemperature != null) {
                label = getString(R.string.bms_temperature_label)
                value = getString(
                    R.string.bms_temperature,
                    formatDecimalAndGrouping(mBatteryCard.fetTemperature ?: 0.0f, 1)
                )
                addListItem(view, inflater, label, value)
            }

            // Closing divider line below the table
            val parent = view.findViewById<TableLayout>(R.id.table_card_back)
            // Added after all rows, so the divider ends the table.
            val divider = View(context)
            parent.addView(divider)
            divider.id = View.generateViewId()
            divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey2))
            // One dp high and spanning the table's width.
            val height = toDp(1, requireContext())
            val params = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )
            divider.layoutParams = params

        }

        private fun flipCard() {
            // Removes the id so a later front side for this card stays on its front instead of
            // reopening the back.
            mBatteryCard.id?.let { uuid -> IsFlippedArray().removeFlippedItem(uuid) }
            // Popping restores the front side that the flip replaced.
            requireParentFragment().childFragmentManager.popBackStack()
        }

        /**
         * Inflates with attachToRoot false so the row gets the table's layout params without being
         * attached yet, then appends it at the end of the table.
         */
        private fun addListItem(view: View, inflater: LayoutInflater, label: String, value: String) {
            val parent = view.findViewById<TableLayout>(R.id.table_card_back)
            val listItem = inflater.inflate(R.layout.battery_view_table_list_item, parent, false)
            val labelView = listItem.findViewById<TextView>(R.id.text_table_label)
            val valueView = listItem.findViewById<TextView>(R.id.text_table_value)
            labelView.text = label
            valueView.text = value
            parent.addView(listItem)
        }

        companion object {
            /**
             * Same argument key as the other factories, which onCreate reads back.
             */
            fun getInstance(batteryCard: BatteryCard): CardBackFragment {
                val fragment = CardBackFragment()
                val bundle = Bundle()
                bundle.putParcelable("batteryCard", batteryCard)
                fragment.arguments = bundle
                return fragment
            }
        }
    }

}
