/*
 * Callback that merges incoming data into a deep-link parameter map, hands the result as JSON to
 * AppsFlyerLibCore.access$5500 through a weakly held context, then passes the map to
 * AppsFlyerLibCore.access$5000; on error it sends the unmerged map and the error to the listener
 * in AppsFlyerLibCore.г.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a_2 {
    private Map<String, String> deepLinkParams;
    /**
     * Weak, so if the context has been collected the JSON step is skipped.
     */
    private WeakReference<Context> contextRef;

    AppsFlyerLibCore$9(Map<String, String> params, WeakReference<Context> reference) {
        this.deepLinkParams = params;
        this.contextRef = reference;
    }

    @Override
    public final void ɩ(Map<String, String> data) {
        Iterator<String> iterator = data.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            // Incoming keys overwrite existing ones, and the map given to the constructor is
            // changed in place.
            this.deepLinkParams.put(key, data.get(key));
        }

        this.sendDeepLinkAttribution(this.deepLinkParams);
        AppsFlyerLibCore.access$5000(this.deepLinkParams);
    }

    @Override
    public final void ı(String error) {
        // With no listener set, an error does nothing at all.
        if (AppsFlyerLibCore.г != null) {
            this.sendDeepLinkAttribution(this.deepLinkParams);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + error);
            AppsFlyerLibCore.г.onAttributionFailure(error);
        }

    }

    // Passes the params as JSON under "deeplinkAttribution" while the context is still alive.
    private void sendDeepLinkAttribution(Map<String, String> params) {
        Context context = this.contextRef.get();
        if (context != null) {
            String json = (new JSONObject(params)).toString();
            AppsFlyerLibCore.access$5500(context, "deeplinkAttribution", json);
        }

    }
}
