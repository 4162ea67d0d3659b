package com.example.radioonline.utils;

public class Constants {

    /**
     * Shows the banner ad under the tabs.
     */
    public static final boolean isAdMobEnabled = true;
}
