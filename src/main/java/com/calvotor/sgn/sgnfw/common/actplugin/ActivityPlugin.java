package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A part of the activity that takes its lifecycle events: it registers with the hook when it is
 * made, and gets each event whose CallbackOn* interface it implements.
 */
public abstract class ActivityPlugin {

    protected ActivityPlugin(ActivityPluginHook pluginHook) {
        pluginHook.addPlugin(this);
    }
}
