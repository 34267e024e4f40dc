package com.fendabex.GlutCT.config;

public class Constants {
    public static int screenWidth=1080;
}
