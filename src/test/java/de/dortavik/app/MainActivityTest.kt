/*
 * Checks how MainActivity starts under Robolectric: the empty list with its placeholders, the
 * prompt to enable Bluetooth and its skip after a cancel, and the location permission request that
 * gates scanning. The activity acts on Bluetooth and the permission from its first resume, so
 * tests that need either set it up before building the activity. Scan starts are counted through
 * the callbacks registered with the shadow LE scanner.
 */
package de.dortavik.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import de.dortavik.app.stubs.switchBluetoothOn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read anew on each use; scanCallbacks holds one entry per scan the activity has started and
     * not stopped.
     */
    private val scanner get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)

    @Test
    fun startShowsEmptyListAndPlaceholder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity forces the light theme, whatever the system setting.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.reloadBleListButton).visibility)
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(R.id.scroll_ble_list).childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_battery_in_list).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_no_batteries).visibility)
    }

    @Test
    fun bluetoothOffAsksOnResumeAndReloadButACancelSkipsOnePrompt() {
        // Bluetooth is left off here, so the first resume inside setup() already starts the enable
        // request.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shadow = shadowOf(controller.get())
        val prompt = shadow.nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        // A cancel makes the very next resume skip the prompt; the resume after that asks again.
        shadow.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        controller.pause().resume()
        assertNull(shadow.nextStartedActivityForResult)
        controller.pause().resume()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.nextStartedActivityForResult.intent.action)
        // The reload button asks too, rather than scanning with the adapter off.
        controller.get().findViewById<View>(R.id.reloadBleListButton).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.nextStartedActivityForResult.intent.action)
    }

    @Test
    fun locationRequestScansOnGrantAndNotOnDenial() {
        // Bluetooth is on but the permission is not granted, so the first resume asks for fine
        // location instead of scanning.
        switchBluetoothOn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertTrue(scanner.scanCallbacks.isEmpty())
        // Results are fed in by hand; a denial must not start a scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.scanCallbacks.isEmpty())
        // The resume after the denial's dialog closes does not ask again.
        controller.pause().resume()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        // A grant answering that same request starts exactly one scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun heldLocationScansAtOnce() {
        // startScanning grants the permission before setup, so no request is shown and scanning
        // begins at once.
        val activity = startScanning().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(1, scanner.scanCallbacks.size)
    }
}
