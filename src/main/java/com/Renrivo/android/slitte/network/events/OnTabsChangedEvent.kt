package com.Renrivo.android.slitte.network.events

/**
 * Posted when the site's tapps may have changed, as after a login or logout: [isNewConfig] when a
 * new configuration came with them, [forceReload] when the shown tapps must load again.
 */
class OnTabsChangedEvent(val isNewConfig: Boolean, val forceReload: Boolean)
