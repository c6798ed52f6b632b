/*
 * Plugins implementing this get onResume after the activity's super.onResume.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnResume {
    void onResume();
}
