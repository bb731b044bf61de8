package com.Renrivo.android.helpers

import android.app.Application

/**
 * Nothing is to be set up here; the method only exists so callers can invoke it unconditionally.
 */
fun setupAppCenterSdk(application: Application) {

}
