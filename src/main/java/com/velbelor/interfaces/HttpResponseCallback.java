/*
 * HttpUtils calls this with the response body, or null on error, together with the requested URL.
 */
package com.velbelor.interfaces;

public interface HttpResponseCallback {
    public void onCompleteHttpResponse(String response, String requestUrl);
}
