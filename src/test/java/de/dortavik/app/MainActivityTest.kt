package de.dortavik.app

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsEmptyListAndPlaceholder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reloadBleListButton).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_battery_in_list).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_no_batteries).visibility)
    }
}
