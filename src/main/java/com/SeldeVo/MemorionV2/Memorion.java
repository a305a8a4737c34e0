/*
 * Application class that stores itself in a static field when constructed, so getInstance can
 * return the running application object.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class Memorion extends MultiDexApplication {
    private static Memorion instance;
    public Memorion() {
        instance = this;
    }
    public static Memorion getInstance() {
        return instance;
    }
    @Override
    protected  void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
