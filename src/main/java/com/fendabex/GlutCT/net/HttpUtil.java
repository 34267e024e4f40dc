package com.fendabex.GlutCT.net;

import java.io.IOException;

import okhttp3.e;
import okhttp3.f;
import okhttp3.q;
import okhttp3.w;
import okhttp3.z;

public class HttpUtil {
    public static void postAsync(String address, q body, String cookie, f callback){
        w client=new w().z().a(false).a();
        e call= client.a(new z.a_2().a(address).a(body).a("Cookie", cookie).a());
        call.a(callback);
    }
    public static void getAsync(String address, String cookie, f callback){
        w client=new w().z().a(false).a();
        e call= client.a(new z.a_2().a(address).a("Cookie", cookie).a());
        call.a(callback);
    }
    public static String getSync(String address, String cookie){
        w client=new w().z().a(false).a();
        e call= client.a(new z.a_2().a(address).a("Cookie", cookie).a());
        try {
            return call.a().e().e();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static String postSync(String address, q body, String cookie){
        w client=new w().z().a(false).a();
        e call= client.a(new z.a_2().a(address).a(body).a("Cookie", cookie).a());
        try {
            return call.a().e().e();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
