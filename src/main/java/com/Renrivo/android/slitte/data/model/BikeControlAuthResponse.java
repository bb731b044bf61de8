package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;

/**
 * The bike control's online auth as the server answers it (BikeOnlineAuthFactory): the bike's type
 * and the key the person may open it with, {"bikeType": 1, "bikeUserKeyId": "...", "bikeKey": "..."}.
 */
public class BikeControlAuthResponse {

    private Integer bikeType;
    private String bikeUserKeyId;
    private String bikeKey;

    public Integer getBikeType() {
        return bikeType;
    }

    public String getBikeUserKeyId() {
        return bikeUserKeyId;
    }

    public String getBikeKey() {
        return bikeKey;
    }

    public interface Callback {
        void onError(BikeControlCall.BikeControlCallResult.BikeException e);

        void onResponseReceived(BikeControlAuthResponse response);
    }
}
