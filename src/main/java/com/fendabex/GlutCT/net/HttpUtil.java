/*
 * Thin OkHttp wrappers for GET and POST that send a given Cookie header, each in a callback form
 * and a blocking form. Every call builds a new client with redirects turned off, so a redirect
 * response comes back to the caller as-is instead of being followed.
 */
package com.fendabex.GlutCT.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    public static void postAsync(String address, FormBody body, String cookie, Callback callback){
        OkHttpClient client=new OkHttpClient().newBuilder().followRedirects(false).build();
        Call call= client.newCall(new Request.Builder().url(address).post(body).header("Cookie", cookie).build());
        // enqueue returns at once; OkHttp runs the callback on its own background thread, not the
        // UI thread.
        call.enqueue(callback);
    }
    public static void getAsync(String address, String cookie, Callback callback){
        OkHttpClient client=new OkHttpClient().newBuilder().followRedirects(false).build();
        Call call= client.newCall(new Request.Builder().url(address).header("Cookie", cookie).build());
        call.enqueue(callback);
    }
    /**
     * Blocks until the response arrives; on Android this must run off the main thread.
     */
    public static String getSync(String address, String cookie){
        OkHttpClient client=new OkHttpClient().newBuilder().followRedirects(false).build();
        Call call= client.newCall(new Request.Builder().url(address).header("Cookie", cookie).build());
        try {
            // The body is returned whatever the status code; only an IOException leads to the
            // empty string below.
            return call.execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String postSync(String address, FormBody body, String cookie){
        OkHttpClient client=new OkHttpClient().newBuilder().followRedirects(false).build();
        Call call= client.newCall(new Request.Builder().url(address).post(body).header("Cookie", cookie).build());
        try {
            return call.execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
