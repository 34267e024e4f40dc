/*
 * Shared static values: assumed screen width and academic server base address.
 */
package com.fendabex.GlutCT.config;

public class Constants {
    public static int screenWidth=1080;
    //教务系统地址
    public static String serverAddress="http://202.193.80.58:81";
}
