/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: ads are not rebuilt, so
 * initialising them does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
