package com.Renrivo.android.slitte.events

/** Posted to switch NFC reading on (enabled) or off, e.g. by the kiosk when NFC is always on. */
class OnNFCEvent(val enabled: Boolean)
