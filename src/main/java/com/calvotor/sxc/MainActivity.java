package com.calvotor.sxc;

import android.app.Activity;
import android.os.Bundle;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;

/**
 * The game's activity: it makes the plug-in hook on itself, creates the purchase plug-in on it, and
 * forwards its lifecycle to the hook.
 */
public class MainActivity extends Activity {

    private ActivityPluginHook mPluginHook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPluginHook = new ActivityPluginHook(this);
        new PurchaseManager(mPluginHook);
        mPluginHook.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPluginHook.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPluginHook.onResume();
    }

    @Override
    protected void onDestroy() {
        mPluginHook.onDestroy();
        super.onDestroy();
    }
}
