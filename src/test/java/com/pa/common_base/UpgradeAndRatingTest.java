package com.pa.common_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAndRatingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Runs once per test instance, before the test method.
     */
    private final InAppBillingStandIn billing = StandInCamera.playStore();

    @After
    public void unpaid() {
        // Static state lives across tests in the same JVM, so it is cleared after every test.
        MainActivity.mIsPaid = false;
    }

    @Test
    public void purchaseGoesThroughTheDisclaimerAndTheAppStaysUnpaid() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        upgrade.findViewById(R.id.upgrade_button).performClick();
        androidx.appcompat.app.AlertDialog disclaimer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.findViewById(R.id.btn_accept).performClick();

        assertFalse(disclaimer.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The purchase could not be made"));
        assertFalse(MainActivity.mIsPaid);
    }

    @Test
    public void aPurchaseTheBillingServiceReportsIsValidated() {
        // One purchase has a different productId and the other has purchaseState 1, so neither of
        // them may mark the app paid.
        billing.reportPurchase("{\"productId\":\"other_app\",\"purchaseToken\":\"t1\",\"purchaseState\":0}");
        billing.reportPurchase("{\"productId\":\"pro_upgrade\",\"purchaseToken\":\"t2\",\"purchaseState\":1}");
        Robolectric.buildActivity(UpgradeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.mIsPaid); // not ours, or cancelled

        // Only a pro_upgrade purchase with purchaseState 0 sets mIsPaid once UpgradeActivity has
        // started.
        billing.reportPurchase("{\"productId\":\"pro_upgrade\",\"purchaseToken\":\"t3\",\"purchaseState\":0}");
        Robolectric.buildActivity(UpgradeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.mIsPaid);

        MainActivity.mIsPaid = false; // a later launch finds it too
        MainScreenTest.startMainScreen();
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.mIsPaid);
    }

    private AlertDialog launch() {
        // After the reset, getLatestAlertDialog returns null unless this launch showed a dialog.
        ShadowAlertDialog.reset();
        MainScreenTest.startMainScreen();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogComesOnTheFifthLaunchAndEachButtonDoesItsPart() {
        // Launches one to four show nothing, and the fifth shows the rate dialog.
        for (int i = 1; i < 5; i++) {
            assertNull(launch());
        }
        launch().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // remind me later
        ShadowLooper.idleMainLooper();
        // After "remind me later" the count starts again: five silent launches, then the dialog on
        // the sixth.
        for (int i = 0; i < 5; i++) {
            assertNull(launch());
        }
        AlertDialog rate = launch();
        assertEquals(context.getString(R.string.rate) + " " + context.getString(R.string.app_name),
                shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // rate now
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.pa.common_base"));

        // The more-apps dialog is posted with a delay, so the looper clock is advanced 600 ms
        // before looking for it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AlertDialog otherApps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.more_apps), shadowOf(otherApps).getTitle().toString());
        otherApps.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no thanks
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 6; i++) {
            assertNull(launch()); // never asked again
        }
    }

    @Test
    public void rateDialogLeftWithBackComesAgainLikeRemindMeLater() {
        for (int i = 1; i < 5; i++) {
            launch();
        }
        // Cancelling the dialog stands for the back key, and the assertions show it counts the
        // same as "remind me later".
        launch().cancel(); // back
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 5; i++) {
            assertNull(launch());
        }
        assertNotNull(launch());
    }
}
