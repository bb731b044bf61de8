package com.Renrivo.android.slitte.events

/**
 * Posted by AppleActivity when the Apple sign-in page is done: [accessCode] is the authorization code
 * the redirect carried, or null when the user left the page ([canceled] true).
 */
class OnAppleLoggedInEvent(val accessCode: String?, val canceled: Boolean)
