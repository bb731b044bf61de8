package com.Renrivo.android.slitte.events

/**
 * Posted by LoginManager when the logout is done and the account's data is gone.
 */
class OnLoggedOutEvent
