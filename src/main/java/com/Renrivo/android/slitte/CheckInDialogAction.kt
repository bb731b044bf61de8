package com.Renrivo.android.slitte

/** What the check-in prompt's CheckIn button acts on: the main screen it was shown over. */
class CheckInDialogAction(val activity: SlitteActivity)
