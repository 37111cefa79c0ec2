/*
 * Drives the no-ads purchase screen PurchaseApp under Robolectric against the in-memory
 * BillingTestStore. That store posts all its answers on the main looper, so each test idles that
 * looper or moves its clock forward before it checks anything. Results are read from the boolean
 * under FLAG in the purchase_pref preferences, from the buy button's label and from the latest
 * toast or dialog. The store is static, so tearDown empties it after every test. The last test
 * instead seeds the flag and checks that the app start, the terms screen and MainActivity all
 * treat the app as paid.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingTestStore;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The no-ads purchase screen (PurchaseApp) against the Play Billing stand-in, and the stored flag. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Product id the screen sells; tests put purchases of exactly this id into the store to make
     * the user paid.
     */
    private static final String PRODUCT = "li31ve02wpxp6r";
    /**
     * Key of the boolean in purchase_pref that the app sets once it sees a paid purchase.
     */
    private static final String FLAG = "appI0sPur4chaseDE9543";

    @After
    public void tearDown() {
        // Without this, a purchase or held connection from one test would carry into the next, and
        // its screen would start as paid or never connect.
        BillingTestStore.reset();
    }

    private static void idleFor(long millis) {
        // Moves the looper's clock forward by millis and runs every post that falls due, so the
        // screen's delayed steps are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean flagStored() {
        // A missing key reads as false, so a fresh install counts as unpaid.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean(FLAG, false);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null before any dialog was shown; otherwise it reads the standard message view of
        // the newest dialog.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertPurchasedShown(PurchaseApp app) {
        assertTrue(flagStored());
        // The test lets 1300 ms of looper time pass before it reads the button label, so the label
        // may change later than the flag.
        idleFor(1300);
        assertEquals(app.getString(R.string.purchased), ((Button) app.findViewById(R.id.buy_button)).getText().toString());
    }

    @Test
    public void openShowsPriceAndFindsEarlierPurchaseOnResume() {
        ActivityController<PurchaseApp> controller = Robolectric.buildActivity(PurchaseApp.class).setup();
        PurchaseApp app = controller.get();
        // The price comes from the product details query answered during setup; the store gives
        // every one-time product this price.
        assertEquals("$1.99", ((TextView) app.findViewById(R.id.purchase_price)).getText().toString());
        assertFalse(flagStored());

        BillingTestStore.addPurchase(PRODUCT); // paid meanwhile, e.g. on another device
        // Pausing and resuming makes the screen ask the store for purchases again, and the idle
        // below runs the posted answer.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertPurchasedShown(app);
    }

    @Test
    public void buyCancelledWhenUnpaidAndAcknowledgedWhenPaid() {
        PurchaseApp app = Robolectric.buildActivity(PurchaseApp.class).setup().get();
        Button buy = app.findViewById(R.id.buy_button);

        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no purchase in the store, the purchase flow ends in USER_CANCELED, which the screen
        // reports as a toast without storing the flag.
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(flagStored());

        Purchase purchase = BillingTestStore.addPurchase(PRODUCT);
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store marks the same Purchase object it returned, so this shows the screen
        // acknowledged the purchase after the OK answer.
        assertTrue(purchase.isAcknowledged());
        assertPurchasedShown(app);
    }

    @Test
    public void buyBeforeStoreAnsweredWaitsThenTellsConnectingThenProblem() {
        // The client never becomes connected in this test, so every click happens before the store
        // has answered.
        BillingTestStore.holdConnectionAnswers();
        PurchaseApp app = Robolectric.buildActivity(PurchaseApp.class).setup().get();
        Button buy = app.findViewById(R.id.buy_button);

        idleFor(2900);
        buy.performClick();
        // At 2900 ms a click shows nothing yet; after 3500 ms it shows the connecting notice, and
        // by 8100 ms it reports a billing problem.
        assertNull(ShadowDialog.getLatestDialog());

        idleFor(600);
        buy.performClick();
        assertEquals(app.getString(R.string.connecting_to_billing_wait), latestDialogMessage());

        idleFor(4600);
        buy.performClick();
        assertEquals(app.getString(R.string.problem_with_billing), latestDialogMessage());
    }

    @Test
    public void storeDisconnectShowsDialogAndDismissReconnects() {
        PurchaseApp app = Robolectric.buildActivity(PurchaseApp.class).setup().get();

        BillingTestStore.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.disconnected_from_billing), latestDialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the disconnect dialog, so the check below sees only dialogs raised by the click.
        ShadowDialog.reset();
        app.findViewById(R.id.buy_button).performClick(); // only a connected client reaches the store
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog plus the cancelled toast shows that the neutral button reconnected and the
        // purchase flow reached the store.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedFlagLoadsAndShowsNoAds() {
        PhotoBubbleWallpaperApp app = (PhotoBubbleWallpaperApp) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean(FLAG, true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tos_accepted", true).commit();
        // Setting up AdMob is what gives MobileAds the test device ids.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());

        app.onCreate(); // the app's start, now with the flag stored
        // The list stays empty, so the app start with the flag stored did not set up AdMob.
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty());

        TOSAgreement terms = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        // Accepting the terms is the other place that could set up ads; it must skip that too.
        terms.findViewById(R.id.button_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty());

        // MainActivity reads the stored flag into purchased.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().purchased);
    }
}
