package com.Renrivo.android.slitte.events

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall

/**
 * Posted by LoginManager when the account session is logged in: [state] tells a new login from one
 * that was already there.
 */
class OnLoggedInEvent(val state: TobitLoginCall.STATES)
