/*
 * BeaconLocationRequest holds the payload of a beacon report: a numeric trigger and a list of
 * beacons. Enums Trigger and EventType are converted to their int values on entry, so a Gson
 * serialisation carries plain numbers rather than names. Beacon objects stay mutable so that a
 * scanner can update one sighting's event, distance and timestamps in place before the request is
 * built.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The beacons found, sent to the beaconaction server (as Gson JSON) with what triggered the send.
 */
public class BeaconLocationRequest {

    /**
     * Stored as the enum's number, e.g. DISPLAY_ON is kept as 1.
     */
    private final int trigger;
    private final List<Beacon> beacons;

    public BeaconLocationRequest(Trigger trigger, Beacon[] beacons) {
        this.trigger = trigger.getValue();
        // Copies the array into a new list, so replacing array slots later does not change the
        // request; the Beacon objects themselves are shared, and a null array throws
        // NullPointerException.
        this.beacons = new ArrayList<>(Arrays.asList(beacons));
    }

    public int getTrigger() {
        return trigger;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public enum Trigger {
        COLD_START(0),
        DISPLAY_ON(1),
        CHAYNS_CALL(2);

        private final int value;

        Trigger(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The trigger with this value; COLD_START for an unknown one. */
        public static Trigger getByVal(int value) {
            for (Trigger trigger : values()) {
                if (trigger.value == value) {
                    return trigger;
                }
            }
            return COLD_START;
        }
    }

    /** A beacon as last seen: its event, distance (m, -1 unknown) and times (ms). */
    public static class Beacon {
        private final String beaconId;
        /**
         * Kept as the EventType number, like the trigger; the constructor and setEventType throw
         * NullPointerException for a null type.
         */
        private int eventType;
        /**
         * Boxed, so a distance may also be null.
         */
        private Double distance;
        private long updatedTimestamp;
        private long enterTimestamp;

        public Beacon(String beaconId, EventType eventType, Double distance, long updatedTimestamp, long enterTimestamp) {
            this.beaconId = beaconId;
            this.eventType = eventType.getValue();
            this.distance = distance;
            this.updatedTimestamp = updatedTimestamp;
            this.enterTimestamp = enterTimestamp;
        }

        public String getBeaconId() {
            return beaconId;
        }

        public int getEventType() {
            return eventType;
        }

        /**
         * Maps the stored number back to its name, e.g. 1 gives "EXIT"; a number with no matching
         * type is returned as its digits.
         */
        public String getEventTypeString() {
            for (EventType type : EventType.values()) {
                if (type.getValue() == eventType) {
                    return type.name();
                }
            }
            return String.valueOf(eventType);
        }

        public void setEventType(EventType eventType) {
            this.eventType = eventType.getValue();
        }

        public void setDistance(Double distance) {
            this.distance = distance;
        }

        public long getUpdatedTimestamp() {
            return updatedTimestamp;
        }

        public void setUpdatedTimestamp(long updatedTimestamp) {
            this.updatedTimestamp = updatedTimestamp;
        }

        public long getEnterTimestamp() {
            return enterTimestamp;
        }

        public void setEnterTimestamp(long enterTimestamp) {
            this.enterTimestamp = enterTimestamp;
        }

        public enum EventType {
            ENTER(0),
            EXIT(1),
            RANGE(2);

            private final int value;

            EventType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
