package de.dortavik.app

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Must match the code checked in onRequestPermissionsResult.
 */
private const val REQUEST_SCANDEVICELIST = 0

private val PERMISSION_SCANDEVICELIST =
    arrayOf("android.permission.ACCESS_FINE_LOCATION")

/**
 * Checks the permissions for MainActivity.scanDeviceList.
 */
fun MainActivity.scanDeviceListWithPermissionCheck() {
    // When the permission is already held, scan at once. Otherwise the scan starts only from the
    // permission result.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SCANDEVICELIST)) {
        scanDeviceList()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SCANDEVICELIST, REQUEST_SCANDEVICELIST)
    }
}

/**
 * Handles the result of the permission request.
 * @receiver MainActivity
 * @param requestCode `int`: The request code passed in [ActivityCompat.requestPermissions(android.app.Activity, String[], int)]
 * @param grantResults `int[]`: The grant results for the corresponding permissions
 * which is either PackageManager.PERMISSION_GRANTED
 * or PackageManager.PERMISSION_DENIED. Never null.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results for other request codes are ignored.
    when (requestCode) {
        REQUEST_SCANDEVICELIST -> {
            // Scans only when every result is granted. A denial starts no scan and makes no new
            // request.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                scanDeviceList()
            }
        }
    }
}
