/*
 * Plugins implementing this get onDestroy before the activity's super.onDestroy.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnDestroy {
    void onDestroy();
}
