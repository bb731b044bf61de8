/*
 * Starts the external intercom app if its package is installed and has a launch intent, and
 * returns whether an activity was started.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

fun startIntercomApp(activity: Activity): Boolean {
    if (!activity.isIntercomAppInstalled()) return false

    val intent = activity.getIntercomLaunchIntent() ?: return false

    activity.startActivity(intent)
    return true
}

private fun Activity.isIntercomAppInstalled(): Boolean {
    return try {
        packageManager.getPackageInfo("com.tobit.android.intercom", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

private fun Activity.getIntercomLaunchIntent(): Intent? {
    // The launch intent's action is replaced with ACTION_VIEW before it is returned.
    return packageManager.getLaunchIntentForPackage("com.tobit.android.intercom")
        ?.apply { action = Intent.ACTION_VIEW }
}
