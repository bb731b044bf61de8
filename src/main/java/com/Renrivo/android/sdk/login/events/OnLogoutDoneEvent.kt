package com.Renrivo.android.sdk.login.events

/**
 * Posted when the logout of the account and its providers is done.
 */
class OnLogoutDoneEvent
