/*
 * Drives the Billing component through Screen1's Screen activity, one scenario per test, against
 * the billing service that Screen1.open installs from a products file, or with no service when the
 * file is null. Each test first calls open, then calls Billing blocks directly or through run. run
 * idles the main looper, lets the service answer a pending purchase screen, and returns the toasts
 * and events shown since the last call, in order.
 */
package com.elvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvelio.Screen1.Screen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job through the app's screen as the start runs it, with Google Play's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private final ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
  private Screen screen;
  private Billing billing;

  /**
   * Must run before billing or run are used. Owned ids are marked on Screen1.play, so passing any
   * with a null products file throws a NullPointerException.
   */
  private void open(String products, String... owned) throws Exception {
    screen = Screen1.open(controller, products);
    billing = screen.billing;
    for (String productId : owned) {
      Screen1.play.markOwned(productId);
    }
  }

  /** Runs a block call and returns the toasts and events that follow it. */
  private List<String> run(Runnable call) {
    screen.run(call);
    // The snapshot is taken before clearing, so the next run call returns only what its own call
    // shows.
    List<String> shown = List.copyOf(screen.shown);
    screen.shown.clear();
    return shown;
  }

  private List<String> initialize() {
    return run(() -> billing.Initialize("key", "merchant"));
  }

  @Test
  public void initializeWithoutBillingServiceReportsItUnavailable() throws Exception {
    open(null);
    String unavailable = "In-app billing service is unavailable, please upgrade Google Play to version >= 3.9.16.";

    assertFalse(billing.IsIabServiceAvailable());
    // The event comes before its toast: dispatchEvent shows only toasts already shown when it is
    // called, and run's final showToasts picks up this one later.
    assertEquals(List.of("ErrorOccurred[" + unavailable + "]", "toast: " + unavailable), initialize());
    assertFalse(billing.ReadyToPurchase());
  }

  @Test
  public void initializeRestoresAnEmptyHistoryAndIsReady() throws Exception {
    open("stubs/play/products.jsonl");
    assertTrue(billing.IsIabServiceAvailable());

    assertEquals(List.of("toast: Purchase History Restored", "GotOwnedPurchases[[], []]",
        "toast: Billing Initialized"), initialize());
    assertTrue(billing.ReadyToPurchase());
    assertTrue(billing.IsOneTimePurchaseSupported());
    assertTrue(billing.IsSubscriptionUpdateSupported());
  }

  @Test
  public void detailsComeFromTheCatalogueAndAnUnknownIdFails() throws Exception {
    open("stubs/play/products.jsonl");
    initialize();

    // An unknown id gives false and empty fields, and premium, asked for as a subscription, fails
    // the same way.
    assertEquals(List.of("GotProductDetails[true, premium, Premium, Removes the ads, USD, $1.99]",
        "GotProductDetails[false, , , , , ]",
        "GotSubscriptionDetails[true, true, monthly, Monthly, All levels, renewed monthly, EUR, €0.99]",
        "GotSubscriptionDetails[false, false, , , , , ]"), run(() -> {
          billing.ProductDetails("premium");
          billing.ProductDetails("unknown");
          billing.SubscriptionDetails("monthly");
          billing.SubscriptionDetails("premium");
        }));
  }

  @Test
  public void unpaidPurchaseScreenIsAnErrorAndAnOwnedItemIsPurchased() throws Exception {
    open("stubs/play/products.jsonl", "premium");
    assertTrue(initialize().contains("GotOwnedPurchases[[premium], []]"));

    // The service's purchase screen answers RESPONSE_CODE 1, so the subscription ends as Billing
    // Error 1. Premium is owned, so getBuyIntent answers 7, and the purchase still reports
    // AfterPurchase.
    assertEquals(List.of("toast: Subscribed: monthly", "toast: Billing Error: 1", "ErrorOccurred[1]"),
        run(() -> billing.Subscribe("monthly")));
    assertFalse(billing.IsSubscribed("monthly"));
    assertTrue(run(() -> billing.Purchase("premium")).contains("AfterPurchase[premium]"));
  }

  @Test
  public void testModeWithholdsTheMerchantId() throws Exception {
    open("stubs/play/products.jsonl", "monthly");
    billing.TestMode(true);
    initialize();

    // With the merchant id the library fails to check an owned subscription: ErrorOccurred[110].
    assertTrue(run(() -> billing.Subscribe("monthly")).contains("AfterPurchase[monthly]"));
  }

  @Test
  public void loadingFindsNewPurchasesAndConsumeRemovesThem() throws Exception {
    open("stubs/play/products.jsonl");
    initialize();
    Screen1.play.markOwned("premium");
    // Marking changes only the service's owned map, so Billing still says not purchased until
    // LoadOwnedPurchases fetches it again.
    assertFalse(billing.IsPurchased("premium"));

    billing.LoadOwnedPurchases();
    assertTrue(billing.IsPurchased("premium"));
    billing.Consume("premium");
    // consumePurchase removed the purchase by its token, so this reload no longer lists premium.
    billing.LoadOwnedPurchases();
    assertFalse(billing.IsPurchased("premium"));

    Screen1.play.markOwned("monthly");
    billing.UpdateSubscription("monthly");
    assertTrue(billing.IsSubscribed("monthly"));
  }

  @Test
  public void suppressedToastsShowNone() throws Exception {
    open("stubs/play/products.jsonl");
    billing.SuppressToast(true);

    // The toasts are switched off before initialize, so only the event is left in the list.
    assertEquals(List.of("GotOwnedPurchases[[], []]"), initialize());
    assertEquals(List.of(), run(() -> billing.Consume("premium")));
  }

  @Test
  public void closingTheScreenReleasesBilling() throws Exception {
    open("stubs/play/products.jsonl");
    initialize();

    controller.pause().stop().destroy();

    // Destroying the screen unbinds exactly one service connection.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }
}
