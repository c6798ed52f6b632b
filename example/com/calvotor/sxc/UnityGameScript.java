// The README's example: it plays the Unity side, calling the plug-in as a game's C# script would,
// after Robolectric (the Android host here) has launched the project's activity.
// Run it with: mvn -q test -Dtest=UnityGameScript
package com.calvotor.sxc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvotor.sxc.sxcpurchase.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityGameScript {

    @Test
    public void play() {
        // setup() takes the activity through create, start and resume, so MainActivity has made
        // the purchase plug-in before getInstance is called.
        Robolectric.buildActivity(MainActivity.class).setup();
        var store = PurchaseManager.getInstance();

        // The receiver and callback names come in the same order as
        // IAPCallbackUnity.setRecieverClass takes them, and "False" turns a name off there.
        store.Initialize("IAPReceiver", "OnInitSuccess", "OnInitFailure", "OnPurchaseSuccess",
                "OnPurchaseFailure", "OnPurchaseRestore", "False", "False", "OnUpdateItemsFinish", true);
        // Billing answers are posted to the main looper, so they only arrive once it is idled, as
        // they would by the next Unity frame.
        waitForFrame();
        System.out.println("initialize status: " + store.getInitializeStatus()
                + ", connection status: " + store.getServiceConnectionStatus()
                + ", can make payments: " + store.canMakePayments());

        // Empties any earlier request list, so only the four ids below are asked for.
        store.clearRequestProductInfo();
        store.addRequestInAppProductInfo("coins_100");
        store.addRequestInAppProductInfo("coins_500");
        store.addRequestSubsProductInfo("vip_basic", 1, 1);
        store.addRequestSubsProductInfo("vip_premium", 1, 2);
        // In-app and subscription details are requested separately, with an idle after each so
        // that each answer is delivered before the next request.
        store.requestInAppProductInfo();
        waitForFrame();
        store.requestSubsProductInfo();
        waitForFrame();
        System.out.println("product info status: " + store.getRequestProductInfoStatus());
        for (var id : new String[] {"coins_100", "coins_500", "vip_basic", "vip_premium"}) {
            System.out.println("  " + id + ": " + store.getTitle(id) + ", " + store.getPrice(id)
                    + " (" + store.getPriceAmount(id) + " " + store.getPriceCurrencyCode(id) + ")");
        }

        store.buy("coins_100", "player-1", "profile-1", "inapp", "");
        waitForFrame();
        System.out.println("purchase status: " + store.getPurchaseStatus());

        // The store owns no purchase with this id; the test suite shows consume status 2 for an
        // unknown id.
        store.consumePurchase("GPA.0000-unknown");
        waitForFrame();
        System.out.println("consume status: " + store.getConsumeStatus());

        // In this host UnitySendMessage is logged under the "Unity" tag, so ShadowLog replays what
        // the game would have received.
        for (var log : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + log.msg);
        }
    }

    /**
     * One idle runs the answers posted to the main looper, in place of waiting one Unity frame.
     */
    private static void waitForFrame() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
