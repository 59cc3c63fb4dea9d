/*
 * Sends form-encoded POST requests through one shared OkHttp client and returns the response body
 * as text. executeHttpPost turns the parameter map into a key=value&key=value body, runs a
 * blocking call and reads the body. Any exception raised inside is printed and turned into a null
 * result, so callers get null both for failures and for a missing body.
 */
package com.dalvolio.oner.lifa.helper;

import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CustomHttpClient {
    public static final String TAG = "CustomHttpClient";
    public static final int HTTP_TIMEOUT = 30 * 1000;
    private static OkHttpClient mHttpClient;

    /**
     * The client is built on first use and then reused by every later call.
     */
    private static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
        return mHttpClient;
    }

    public String executeHttpPost(String url, HashMap<String, String> postParameters) throws Exception {
        String responseString = null;
        try {
            OkHttpClient httpRequest = getHttpClient();
            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
            String postBody = "";
            // Only the values are URL-encoded; keys go in as given, and a null value becomes the
            // text "null". Pairs follow HashMap order, so the body order is unpredictable.
            // Example: {a="x y"} yields "a=x+y&".
            for (String key : postParameters.keySet()) {
                postBody += key + "=" + URLEncoder.encode(String.valueOf(postParameters.get(key)), "UTF-8") + "&";
            }
            // Drops the trailing '&', so "a=x+y&" becomes "a=x+y". An empty map leaves an empty
            // body.
            if (postBody.length() > 0) {
                postBody = postBody.substring(0, postBody.length() - 1);
            }
            RequestBody formBody = RequestBody.create(MEDIA_TYPE_JSON, postBody);
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // execute blocks the calling thread until the response arrives.
            Response response = httpRequest.newCall(request).execute();
            if (response.body()==null){
                Log.e(TAG,"CustomHttpClient go FUCK YOURSELF");
                return null;
            }
            responseString = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }
}
