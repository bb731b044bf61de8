package com.Renrivo.android.slitte.events

/**
 * Posted by InstaActivity when the Instagram sign-in page is done: [accessCode] is the authorization code
 * the redirect carried, or null when the user left the page ([canceled] true).
 */
class OnInstaLoggedInEvent(val accessCode: String?, val canceled: Boolean)
