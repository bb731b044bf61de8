package com.Renrivo.android.slitte.events

/**
 * Posted when AccountManager's linked accounts changed: loaded after a login, or cleared after a
 * logout.
 */
class OnAccountDataLoaded
