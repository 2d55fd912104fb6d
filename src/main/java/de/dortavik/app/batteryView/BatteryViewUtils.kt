package de.dortavik.app.batteryView

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.dortavik.app.R
import de.dortavik.app.model.Bms
import de.dortavik.app.model.BmsCommunicator

/**
 * Rebuilds every card fragment from the current BMS values and keeps the selected tab in step with
 * additions and removals.
 */
fun updateCardSlider(context: AppCompatActivity, bmsCommunicator: BmsCommunicator, isAdded: Boolean = false, isDeleted: Boolean = false) {
    val pager = context.findViewById<ViewPager>(R.id.view_card_slider)
    val layout: TabLayout = context.findViewById(R.id.tab_layout)
    val cardStatusFragments: ArrayList<Fragment> = createFragmentsFromBms(bmsCommunicator)
    val oldAdapter = if(pager.adapter != null){
        pager.adapter as MyCardItemsAdapter
    }else null
    val newPagerAdapter = MyCardItemsAdapter(context.supportFragmentManager, cardStatusFragments)

    // at the beginning, pager needs to be set up to TabLayout
    if (layout.tabCount == 0)
        layout.setupWithViewPager(pager, true)

    // if a battery was added or deleted, the selected tab has to be moved accordingly
    val newCurrentTab = if(oldAdapter != null) getNewTabPosition(layout, oldAdapter, newPagerAdapter, isAdded, isDeleted) else 0

    pager.adapter = newPagerAdapter
    newPagerAdapter.notifyDataSetChanged()
    layout.selectTab(layout.getTabAt(newCurrentTab))

    // Shows the placeholder only while there are no BMS entries.
    if(bmsCommunicator.bmsArr.size == 0) context.findViewById<View>(R.id.view_no_batteries).visibility = View.VISIBLE
    else context.findViewById<View>(R.id.view_no_batteries).visibility = View.GONE
}

// to update the ViewPager, the fragments have to be made out of BMS values
fun createFragmentsFromBms(bmsCommunicator: BmsCommunicator): ArrayList<Fragment>{
    val bmsArr: MutableCollection<Bms> = bmsCommunicator.bmsArr.values
    // Sorting by name gives a stable tab order, which getNewTabPosition relies on when it compares
    // positions. Null names sort first.
    val sortedBms = bmsArr.toList().sortedWith( compareBy { it.name } )

    val cardStatusFragments = ArrayList<Fragment>()
    // create a new fragment for each BMS
    for (item in sortedBms) {
        val entry = BatteryCard(item.id, item.fullyLoaded, item.name, item.iScale, item.voltage, ArrayList<Float?>(item.cellVoltages), ArrayList<Float?>(item.cellTemperatures),
                                item.remainingCapacity, item.fullChargeCapacity, item.current, item.cycleCount, item.fetTemperature, item.power, item.soc)
        cardStatusFragments.add(CardItemFragment.getInstance(entry))
    }

    return cardStatusFragments
}

/**
 * Returns 0 when the loop has nothing to compare, such as when the old list is empty on add or the
 * new list is empty on delete.
 */
fun getNewTabPosition(myTabLayout: TabLayout, oldAdapter: MyCardItemsAdapter, newAdapter: MyCardItemsAdapter, isAdded: Boolean, isDeleted: Boolean): Int {
    val currentTab = myTabLayout.selectedTabPosition
    var newTabId = 0
    if(isAdded) {   // select the first position where old and new cards differ, otherwise the last tab
        for(itemAdapter in 0 until oldAdapter.count){
            // Reads the card stored under "batteryCard". requireArguments throws if a fragment has
            // no arguments.
            val newCard = newAdapter.mFragments[itemAdapter].requireArguments().getParcelable<BatteryCard>("batteryCard")
            val cardOld = oldAdapter.mFragments[itemAdapter].requireArguments().getParcelable<BatteryCard>("batteryCard")
            // Because both lists are sorted, the first differing index is where the new card
            // landed. Old [A,C] and new [A,B,C] give 1.
            if(newCard != null && cardOld != null && newCard.id !== cardOld.id){
                newTabId = itemAdapter
                break
            }
            else if(itemAdapter == oldAdapter.count - 1){
                newTabId = newAdapter.count - 1
                break
            }
        }
    }
    else if(isDeleted) {
        // if the item was to the right of the current tab (or was the current tab and the last item), then stay on the same tab
        // if the item was to the left of the current tab and NOT the last item, then the current tab is shifted to the left
        for(itemAdapter in 0 until newAdapter.count){
            val newCard = newAdapter.mFragments[itemAdapter].requireArguments().getParcelable<BatteryCard>("batteryCard")
            val cardOld = oldAdapter.mFragments[itemAdapter].requireArguments().getParcelable<BatteryCard>("batteryCard")
            // Old [A,B,C] with tab 2 selected and A deleted gives new [B,C]. Index 0 differs, so
            // the result is 1.
            if(newCard != null && cardOld != null && newCard.id !== cardOld.id && (itemAdapter <= currentTab || currentTab > newAdapter.count - 1)){
                // currentTab should be shifted left, but not past the first tab
                newTabId = maxOf(currentTab - 1, 0)
                break
            }
            else if(itemAdapter == newAdapter.count - 1){
                // currentTab should still be current because item was at the end of the fragments arrayList adapter.mFragments
                newTabId = currentTab
                break
            }
        }
    }
    else newTabId = currentTab

    return newTabId
}
