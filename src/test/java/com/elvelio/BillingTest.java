package com.elvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

  /** The app's screen: it records each event its components fire, as its blocks would see it. */
  public static class AppScreen extends Form {
    final List<String> events = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      events.add(eventName + Arrays.deepToString(args));
      return true;
    }
  }

  @Test
  public void initializeWithoutBillingServiceReportsItUnavailable() {
    AppScreen screen = Robolectric.buildActivity(AppScreen.class).setup().get();
    Billing billing = new Billing(screen);

    assertFalse(billing.IsIabServiceAvailable());
    billing.Initialize("key", "merchant");

    assertEquals(List.of("ErrorOccurred[In-app billing service is unavailable, please upgrade Google "
        + "Play to version >= 3.9.16.]"), screen.events);
    assertFalse(billing.ReadyToPurchase());
  }
}
