package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Made by the activity with itself. The activity forwards its lifecycle here, and the hook passes
 * each event on, in registration order, to the plugins that implement its CallbackOn* interface.
 */
public class ActivityPluginHook {

    private final Activity mActivity;
    private final List<ActivityPlugin> mPlugins = new ArrayList<>();

    public ActivityPluginHook(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    void addPlugin(ActivityPlugin plugin) {
        mPlugins.add(plugin);
    }

    public void onCreate(Bundle savedInstanceState) {
        dispatch(CallbackOnCreate.class, plugin -> plugin.onCreate(savedInstanceState));
    }

    public void onStart() {
        dispatch(CallbackOnStart.class, CallbackOnStart::onStart);
    }

    public void onResume() {
        dispatch(CallbackOnResume.class, CallbackOnResume::onResume);
    }

    public void onDestroy() {
        dispatch(CallbackOnDestroy.class, CallbackOnDestroy::onDestroy);
    }

    private <T> void dispatch(Class<T> callback, Consumer<T> event) {
        for (var plugin : mPlugins) {
            if (callback.isInstance(plugin)) {
                event.accept(callback.cast(plugin));
            }
        }
    }
}
