package com.Renrivo.android.slitte.events

/**
 * Posted by PaypalActivity when the PayPal sign-in page is done: [accessCode] is the authorization code
 * the redirect carried, or null when the user left the page ([canceled] true).
 */
class OnPaypalLoggedInEvent(val accessCode: String?, val canceled: Boolean)
