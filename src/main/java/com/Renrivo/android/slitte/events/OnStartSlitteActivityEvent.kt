package com.Renrivo.android.slitte.events

/**
 * Posted by LoginManager after a login: a login screen that is open makes way for the main screen.
 */
class OnStartSlitteActivityEvent
