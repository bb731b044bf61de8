// Stand-in for the maker's bike library (VanMoofResponse), not served: what was read from a bike.
package com.tobit.labs.vanmoof;

public final class VanMoofResponse {

    private VanMoofResponse() {
    }

    public static class VanMoofData {
        public Boolean bleAuthOk;
        public Boolean unlocked;
        public Integer lightMode;
        public Integer powerLevel;
        public Integer motorBatVal;
        public Integer moduleBatVal;
        public Double distance;
        public Integer motorBatState;
        public Integer moduleBatState;
        public Integer alarmState;
        public Integer alarmMode;
        public String bikeFirmwareVersion;
    }
}
