package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Prices, buying and subscriptions through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() throws Exception {
        // reset clears the singletons and the store's products left over from earlier tests.
        App.reset();
        // Seeds a single paid issue, "jan" named "January", at 2.99, so it is always the grid's
        // first cell.
        App.seed("jan|January|2026-01-01T00:00:00.000Z|false|2.99");
        // Offline, so no catalogue fetch adds or changes issues.
        App.offline();
    }

    /**
     * Reads the stored flag from the database row: 0 means not bought and 1 means bought.
     */
    private static int storedIsPurchased() {
        return KioskSingleton.getInstance().getAllGridIssueInfos().get(0).isPurchased;
    }

    @Test
    public void unpaidStoreFindsNoSkuAndLeavesTheIssueUnpaid() {
        KioskActivity activity = App.launch().get();

        // With no product in the store, the cell's buy button shows "..." rather than a price.
        App.click(App.cell(activity, "January"), "...");
        App.settle();

        assertTrue(App.toasts.contains("Error: SKU not found jan"));
        assertEquals(0, storedIsPurchased());
        assertEquals("[image] [...] [January]", App.cells(activity).get(0));
    }

    @Test
    public void pricedProductShowsItsPriceAndABoughtIssueLoads() {
        TestStore.product("jan", BillingClient.SkuType.INAPP, "$2.99");
        ActivityController<KioskActivity> controller = App.launch();
        // Pausing and resuming makes the screen reload its data after the store has answered,
        // which turns the "..." into the store's price, "$2.99".
        controller.pause().resume();
        App.settle();
        assertEquals("[image] [$2.99] [January]", App.cells(controller.get()).get(0));

        // The store is marked as owning "jan" before the tap, so the purchase flow reports it as
        // bought.
        TestStore.own("jan");
        App.click(App.cell(controller.get(), "January"), "$2.99");
        App.settle();
        assertEquals(1, storedIsPurchased());

        // The grid is reloaded again so the cell shows the bought state, "LOAD", in place of the
        // price.
        controller.pause().resume();
        App.settle();
        assertEquals("[image] [LOAD] [January]", App.cells(controller.get()).get(0));
    }

    @Test
    public void subscriptionsButtonListsTheStoresSubscriptions() {
        // Two subscriptions are added in this order, and the menu lists them in the same order.
        TestStore.product("1month", BillingClient.SkuType.SUBS, "$1.99");
        TestStore.product("12month", BillingClient.SkuType.SUBS, "$14.99");
        KioskActivity activity = App.launch().get();

        activity.findViewById(R.id.btn_subscriptions).performClick();
        App.settle();

        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(2, menu.size());
        // Each menu item's title is the product id and the price joined by a colon.
        assertEquals("1month:$1.99", menu.getItem(0).getTitle().toString());
        assertEquals("12month:$14.99", menu.getItem(1).getTitle().toString());
    }
}
