/*
 * Callback interface whose one method receives a map of string keys to string values.
 */
package com.velbelor.interfaces;

import java.util.HashMap;

public interface FacebookConnected {
    public void onFacebookDataFetched(HashMap<String, String> hashMap);
}
