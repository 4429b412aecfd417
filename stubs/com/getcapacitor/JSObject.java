// Stand-in for Capacitor's JSObject: a JSON object passed between the page and the plugins.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject put(String name, String value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Only a null name fails here.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
