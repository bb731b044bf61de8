// Stand-in for Google Nearby Messages' MessagesClient, not served: keeps the subscribed listeners and
// delivers the beacons the scanning edge reports (found, lost, distance) to them on the main thread.
// Subscribing succeeds while access is granted (setAccessGranted), else it fails as a refusal would.
package com.google.android.gms.nearby.messages;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class MessagesClient {

    private final List<MessageListener> listeners = new ArrayList<>();
    private boolean accessGranted = true;

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        synchronized (listeners) {
            if (!accessGranted) {
                return Tasks.forException(new IllegalStateException("nearby access refused"));
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        return Tasks.forResult(null);
    }

    /** The scanning edge: whether the user grants access to nearby devices. */
    public void setAccessGranted(boolean granted) {
        synchronized (listeners) {
            accessGranted = granted;
        }
    }

    public int getSubscriptionCount() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    /** The scanning edge: a beacon came in range. */
    public void found(Message message) {
        deliver(l -> l.onFound(message));
    }

    /** The scanning edge: a beacon went out of range. */
    public void lost(Message message) {
        deliver(l -> l.onLost(message));
    }

    /** The scanning edge: a beacon's estimated distance changed. */
    public void distanceChanged(Message message, Distance distance) {
        deliver(l -> l.onDistanceChanged(message, distance));
    }

    private interface Delivery {
        void to(MessageListener listener);
    }

    private void deliver(Delivery delivery) {
        List<MessageListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (MessageListener listener : copy) {
                delivery.to(listener);
            }
        });
    }
}
