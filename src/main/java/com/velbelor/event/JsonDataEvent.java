package com.velbelor.event;

/**
 * Event object that holds a json data string.
 */

public class JsonDataEvent {

    /**
     * Holds the string exactly as given, null included; nothing here parses it.
     */
    private String mJsonData;

    public JsonDataEvent(String jsonData) {
        this.mJsonData = jsonData;
    }

    public String getJsonData() {
        return mJsonData;
    }
}
