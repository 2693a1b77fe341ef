/*
 * Checks when the activity counts as pro by looking at both isPro and the pro-only instrument menu
 * item. The upgrade button in the about dialog only launches the store's purchase screen with
 * request code 1001. Pro is granted in two ways: by a purchase the billing service already reports
 * at start, or by onActivityResult with RESULT_OK and product upgrade_pro.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    /**
     * The instrument item is only added to the options menu for pro, so its presence stands in for
     * the menu being upgraded.
     */
    private static boolean proMenu(SongbookActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.item_inst) != null;
    }

    /**
     * Builds a result intent whose INAPP_PURCHASE_DATA is JSON holding only a productId.
     */
    private static Intent purchase(String productId) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\"}");
    }

    @Test
    public void unpaidEvenAfterUpgradeButtonUntilStoreAnswers() {
        // Binding to the store's billing action returns the service given here, so the activity
        // can query purchases at start.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), new StandInBillingService(RuntimeEnvironment.getApplication()));
        SongbookActivity activity = TestKit.start();
        assertFalse(activity.isPro() || proMenu(activity));

        AboutTest.openAbout(activity).findViewById(R.id.upgrade_btn).performClick();
        TestKit.idle();
        // Launching the purchase screen alone must not grant pro.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(activity.isPro());
    }

    @Test
    public void purchaseKnownToTheStoreMakesPro() {
        SongbookActivity activity = TestKit.startPro();
        assertTrue(activity.isPro() && proMenu(activity));
    }

    @Test
    public void onlyASuccessfulUpgradeResultMakesPro() {
        SongbookActivity activity = TestKit.start();
        // A different product with RESULT_OK, and the right product canceled, both leave the
        // activity unpaid.
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("other_item"));
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase("upgrade_pro"));
        TestKit.idle();
        assertFalse(activity.isPro());

        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("upgrade_pro"));
        TestKit.idle();
        assertTrue(activity.isPro() && proMenu(activity));
    }
}
