/*
 * Implemented by plugins that ActivityPluginHook should pass onCreate to.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

public interface CallbackOnCreate {
    void onCreate(Bundle savedInstanceState);
}
