/*
 * Dispatches a beacon's JSON action to one of three handlers by its numeric action type and
 * ignores any other type. A single lazily created instance is shared; local pushes go through
 * LocalPushManager, which decides whether a beacon's push may show again and whether an equal push
 * is already on screen.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush;
import com.Renrivo.android.slitte.data.model.BeaconAction.RequestUrl;
import com.google.gson.JsonElement;

public class BeaconActionManager {

	private static final Object syncInstance = new Object();
	private static BeaconActionManager instance = null;
	private final Object syncBeaconPush = new Object();

	private BeaconActionManager() {

	}

	public static BeaconActionManager getInstance() {
		// Creation happens under syncInstance so concurrent first calls still receive one shared
		// instance.
		synchronized (syncInstance) {
			if (instance == null) {
				instance = new BeaconActionManager();
			}
			return instance;
		}
	}

	public void handleAction(JsonElement jBeacon, String beaconId) {
		int actionType = BeaconAction.getActionType(jBeacon);

		if (actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getVal()) {
			// Each handler skips a null action, so a parse that yields null does nothing.
			final ChaynsLocation chaynsViewAction = BeaconAction.parseAction(jBeacon, ChaynsLocation.class);
			openChaynsLocation(chaynsViewAction);
		} else if (actionType == BeaconAction.Type.REQUEST_URL.getVal()) {
			final RequestUrl requestUrlAction = BeaconAction.parseAction(jBeacon, RequestUrl.class);
			requestUrl(requestUrlAction, beaconId);
		} else if (actionType == BeaconAction.Type.LOCAL_PUSH.getVal()) {
			final LocalPush pushAction = BeaconAction.parseAction(jBeacon, LocalPush.class);
			showLocalPush(pushAction, beaconId);
		}
	}

	public void openChaynsLocation(ChaynsLocation viewAction) {
		if (viewAction != null) {
			viewAction.openIfPossible();
		}
	}

	public void requestUrl(RequestUrl beaconAction, String beaconId) {
		if (beaconAction != null) {
			beaconAction.execute(beaconId);
		}
	}

	public void showLocalPush(LocalPush localPush, String beaconId) {
		if (localPush != null) {
			// The lock makes the check, the show or override, and the record a single step, so two
			// events for the same beacon cannot both find the push not yet displayed.
			synchronized (syncBeaconPush) {
				// The beacon id is mapped onto the push before the checks below; nothing further
				// happens unless that beacon was lost for the minimum duration.
				localPush.mapBeaconId(beaconId);
				if (LocalPushManager.getInstance().beaconWasLostForMinDuration(beaconId)) {
					LocalPush existingPush = LocalPushManager.getInstance().isAlreadyDisplayed(localPush);
					// An equal push already on screen is replaced in place under its push id
					// instead of adding a second one; in both cases the new push is then recorded.
					if (existingPush == null) {
						localPush.show();
					} else {
						localPush.overrideDisplayedPush(existingPush.getPushId());
					}

					LocalPushManager.getInstance().addLocalPush(localPush);
				}
			}
		}
	}
}
