/*
 * Callback interface whose one method receives a single string, named action.
 */
package com.velbelor.interfaces;

public interface GetMsgCallback {
    public void onMsgReceived(String action);
}
