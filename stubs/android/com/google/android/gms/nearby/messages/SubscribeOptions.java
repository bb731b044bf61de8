// Stand-in for Google Nearby Messages' SubscribeOptions, not served: whether a subscription scans by
// BLE only.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    private final boolean bleOnly;

    private SubscribeOptions(boolean bleOnly) {
        this.bleOnly = bleOnly;
    }

    public boolean isBleOnly() {
        return bleOnly;
    }

    public static class Builder {
        private boolean bleOnly;

        public Builder setBleOnly(boolean bleOnly) {
            this.bleOnly = bleOnly;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(bleOnly);
        }
    }
}
