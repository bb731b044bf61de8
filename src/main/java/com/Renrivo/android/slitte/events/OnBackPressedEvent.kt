package com.Renrivo.android.slitte.events

/**
 * Posted when the back key is pressed while a web dialog is shown (the activity stays open), so
 * that the dialog closes.
 */
class OnBackPressedEvent
