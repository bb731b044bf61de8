package com.Renrivo.android.slitte.network.events

/**
 * Posted when the user's area (name, picture, accounts) must be drawn again, as after a logout.
 */
class OnChaynsIDAreaUpdateEvent
