/*
 * Plugins implementing this get onStart after the activity's super.onStart.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnStart {
    void onStart();
}
