// Stand-in for the GsonParserFactory of the Fast Android Networking library (not served): turns an object into JSON with Gson.
package com.androidnetworking.gsonparserfactory;

import com.google.gson.Gson;

public class GsonParserFactory {

    private final Gson gson = new Gson();

    public String getString(Object object) {
        return gson.toJson(object);
    }
}
