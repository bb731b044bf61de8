/*
 * A local notification raised for a beacon, parsed from JSON with a title, text, location and a
 * list of raw actions. show builds a push key model, turns the actions into a tap target or a
 * result intent, and posts it through ChaynsFirebaseMessagingService.showNotificationInner. It
 * then starts a thread that cancels the notification after showDuration seconds. wasShown, guarded
 * by syncIsReady, records a successful post and feeds isReady and isDisplayed. beaconFound,
 * lostBeaconTs and the comparison helpers let callers judge whether a push duplicates another or
 * whether its beacon has been gone long enough.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.facebook.internal.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tobit.utilities.logger.Log;

public class LocalPush extends BeaconAction {

    private static final String TAG = LocalPush.class.getSimpleName();
    /**
     * One hour, applied when showDuration is 0.
     */
    private static final int defaultDuration = 60 * 60;//[s]
    /**
     * A separate Gson instance, used for deep copies and for serializing actions into the result
     * intent.
     */
    private static final Gson gson = new Gson();

    /**
     * Lock for wasShown; isDisplayed holds it while it scans the active notifications.
     */
    private final Object syncIsReady = new Object();

    private String beaconId;
    private String title;
    private String text;
    private int locationId;
    private int showDuration;
    /**
     * Raw JSON actions, each classified with BeaconAction.getActionType when shown; may be null.
     */
    private JsonElement[] actions;

    /**
     * Set in the constructor. Gson uses the no-argument constructor, so a parsed push gets the
     * parse time unless its JSON carries its own creationTs.
     */
    private long creationTs;// [ms]
    /**
     * Zero until show runs; afterwards it holds the id of the posted notification, used for
     * cancelling and by isDisplayed.
     */
    private int pushId;
    private long lostBeaconTs;// [ms]
    private boolean wasShown = false;
    private boolean beaconFound;

    public LocalPush() {
        creationTs = System.currentTimeMillis();
    }

    public String getText() {
        return text;
    }

    /**
     * deep clones local push object
     */
    public LocalPush deepCopy() {
        // Round-trips through JSON so the copy shares no arrays with the original. Serialized
        // instance fields such as creationTs, pushId, wasShown and beaconFound carry over, so the
        // copy keeps the original's state.
        JsonElement cpyElem = gson.fromJson(gson.toJson(this), JsonElement.class);
        return gson.fromJson(cpyElem, LocalPush.class);
    }

    /**
     * True once a notification was posted without error. Unlike isDisplayed, it does not check
     * whether the notification is still active.
     */
    public boolean isReady() {
        synchronized (syncIsReady) {
            return wasShown;
        }
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void mapBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public boolean isValid() {
        return !Utility.isNullOrEmpty(title) && !Utility.isNullOrEmpty(text);
    }

    public long getCreationTs() {
        return creationTs;
    }

    public int getPushId() {
        return pushId;
    }

    public long getLostBeaconTs() {
        return lostBeaconTs;
    }

    public void setLostBeaconTs(long lostBeaconTs) {
        this.lostBeaconTs = lostBeaconTs;
    }

    /**
     * Counts only while the beacon is not found and a loss time is recorded. minDuration is in
     * seconds and is multiplied into milliseconds for StaticMethods.isTimeout (30 becomes 30000);
     * the int product stays positive only below 2147484.
     */
    public boolean beaconWasLostForMinDuration(int minDuration) {
        if (!beaconFound && lostBeaconTs > 0)
            return StaticMethods.isTimeout(lostBeaconTs, minDuration * 1000);
        return false;
    }

    public boolean isFromSameBeacon(LocalPush other) {
        // Two pushes whose beacon ids are both null do not count as coming from the same beacon.
        if (beaconId != null && other.beaconId != null && beaconId.equals(other.beaconId))
            return true;
        return false;
    }

    public boolean hasSameAppearance(LocalPush other) {
        // Validity is checked first, so title and text are known to be non-empty before equals is
        // called on them.
        return isValid() && other.isValid() && title.equals(other.title) && text.equals(other.text) && locationId == other.locationId;
    }

    /**
     * False before a successful show, and always false below API 23, where active notifications
     * are not listed. Otherwise it is true only while a notification with pushId is still active.
     */
    public boolean isDisplayed() {
        synchronized (syncIsReady) {
            if (!wasShown) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] statusBarNotifications = LocalPushManager.getInstance().getNotificationManager().getActiveNotifications();
                for (StatusBarNotification sbn : statusBarNotifications) {
                    if (sbn.getId() == pushId)
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Points local push to a notification which is already active.
     */
    public void overrideDisplayedPush(Integer pushId) {
        // Uses the given id instead of generating one, so this push is posted under the same
        // notification id as the active one.
        show(pushId);
    }

    public void show() {
        show(null);
    }

    private void show(Integer pushId) {
        // A push without title or text is never posted, and wasShown stays false.
        if (!Utility.isNullOrEmpty(text) && !Utility.isNullOrEmpty(title)) {
            JsonPushAPSModel aps = new JsonPushAPSModel();
            aps.setAlert(text);

            // fill key with notification settings
            JsonPushKeyModel pushKey = new JsonPushKeyModel();
            // The no-argument setPushId lets the key model choose the id; that id is copied into
            // this.pushId below.
            if (pushId == null)
                pushKey.setPushId();
            else
                pushKey.setPushId(pushId);
            pushKey.setAps(aps);
            pushKey.setTitle(title);
            this.pushId = pushKey.getPushId();

            // inspect actions
            boolean actionAddedToKey = false;
            Intent resultIntent = null;
            String chaynsLocationActionStr = "";

            // A push without actions has none to inspect.
            for (JsonElement action : actions != null ? actions : new JsonElement[0]) {
                int actionType = BeaconAction.getActionType(action);
                // all other actions than opening the location are passed as result intent to the target view
                if (actionType != Type.NO_ACTION.getVal()
                        && actionType != Type.LOCAL_PUSH.getVal()
                        && actionType != Type.OPEN_CHAYNS_LOCATION.getVal()) {
                    // Any type other than 0, 1 or 3, such as REQUEST_URL (2) or an unknown number,
                    // attaches the whole actions array as JSON plus the beacon id. When several
                    // such actions occur, each builds an identical intent and the last one is
                    // kept.
                    resultIntent = new Intent();
                    resultIntent.putExtra("beacon_actionContent", gson.toJson(actions));
                    resultIntent.putExtra("beacon_actionBeaconId", beaconId);
                }
                // Only the first OPEN_CHAYNS_LOCATION action becomes the tap target. With types
                // [2, 1, 1], the result intent is set and only the first type-1 action fills the
                // key.
                if (actionType == Type.OPEN_CHAYNS_LOCATION.getVal() && !actionAddedToKey) {
                    chaynsLocationActionStr = "ShowTapp";
                    addOpenLocationAction(pushKey, locationId, action);
                    actionAddedToKey = true;
                }
            }

            try {
                // wasShown is set only after this call returns without throwing; on an exception,
                // no cancel thread starts either.
                ChaynsFirebaseMessagingService.showNotificationInner(SlitteApp.Companion.getAppContext(), LocalPushManager.getInstance().getNotificationManager(), gson, pushKey, chaynsLocationActionStr, -1, "",true, true, locationId, true, resultIntent, true);
                synchronized (syncIsReady) {
                    wasShown = true;
                }

                // A value of 0 falls back to one hour. A negative showDuration starts no cancel
                // thread, so the notification stays until it is removed elsewhere.
                if (showDuration == 0)
                    showDuration = defaultDuration;
                if (showDuration > 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "cancel notification after " + showDuration + " s");
                            try {
                                // showDuration * 1000 is int arithmetic; the default 3600 gives
                                // 3600000 ms.
                                Thread.sleep(showDuration * 1000);//cancel after this time span
                                // pushId is read after the sleep, so the id held at wake-up is the
                                // one cancelled.
                                LocalPushManager.getInstance().getNotificationManager().cancel(LocalPush.this.pushId);
                            } catch (Exception ex) {
                                Log.w(TAG, ex, "cancel notification failed");
                            }
                        }
                    });
                    thread.start();
                }
            } catch (Exception ex) {
                Log.w(TAG, ex, "showNotificationInner failed");
            }
        }
    }

    /**
     * Builds a single action whose button id -1 stands for a tap on the notification body. The
     * site and tapp come from parsing the same element as a ChaynsLocation, which is non-null here
     * because that element already produced type 1 in getActionType.
     */
    private void addOpenLocationAction(JsonPushKeyModel pushKey, int locationId, JsonElement action) {
        JsonPushAModel button1 = new JsonPushAModel();
        button1.setActionType(1);
        button1.setButtonId(-1);//press on push, not on button
        JsonPushAModel[] btns = new JsonPushAModel[1];
        btns[0] = button1;

        ChaynsLocation openAction = BeaconAction.parseAction(action, ChaynsLocation.class);

        JsonPushTp1Model tp1Model = new JsonPushTp1Model();
        tp1Model.setActions(btns);
        tp1Model.setLocationId("" + locationId);
        tp1Model.setSiteId(openAction.getSiteId());
        // The tapp id and the "ShowTapp;<id>" target are set only for a positive tappId; otherwise
        // only the site and location are set.
        if (openAction.getTappId() > 0) {
            tp1Model.setTappId("" + openAction.getTappId());
            pushKey.setT("ShowTapp;" + openAction.getTappId());
        }
        pushKey.setTp1(tp1Model);
    }

    public boolean isBeaconFound() {
        return beaconFound;
    }

    /**
     * sets beacon state
     */
    public void setBeaconFound(boolean beaconFound) {
        // Together with lostBeaconTs this drives beaconWasLostForMinDuration, which returns false
        // whenever beaconFound is true.
        this.beaconFound = beaconFound;
    }
}
