/*
 * Sends a blocking GET to SERVER_URL with the given parameters, then passes the body or the
 * IOException to the listener on the calling thread.
 */
package com.mitanor.downloadzipsdk.utils;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class HttpUtils
{
    public static String SERVER_URL = "http://localhost:8090/";

    public static void requestGet(HashMap<String, String> params, OnDownloadListener listener)
    {
        String url = SERVER_URL;
        for (String key : params.keySet())
        {
            // Keys and values go in unencoded, in HashMap order, and the first pair follows "?".
            url += (url.contains("?") ? "&" : "?") + key + "=" + params.get(key);
        }
        try
        {
            listener.onRequestSuccess(FileUtils.readString(new URL(url).openStream()));
        }
        catch (IOException e)
        {
            listener.onRequestFailed(e);
        }
    }
}
