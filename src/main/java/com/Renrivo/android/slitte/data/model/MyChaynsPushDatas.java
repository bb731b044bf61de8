package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * The user's push settings of all sites, as the server lists them.
 */
public class MyChaynsPushDatas {

    private ArrayList<MyChaynsPushData> datas = new ArrayList<>();

    public MyChaynsPushDatas(ArrayList<MyChaynsPushData> datas) {
        this.datas = datas;
    }

    public ArrayList<MyChaynsPushData> getDatas() {
        return datas;
    }
}
