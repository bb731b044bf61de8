package com.Renrivo.android.slitte

import android.location.Location
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/**
 * One check whether the check-in prompt may show: the place the user checks in at and the callback
 * that learns whether the user is near it (true) or not (false).
 */
class CheckInVisibilityCheck(val callback: IValueCallback<Boolean>, val placeLocation: Location)
