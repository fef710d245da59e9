package com.elvelio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The start: App Inventor's part, with Robolectric as the Android host (see the README). */
@RunWith(RobolectricTestRunner.class)
public class Screen1 {
  /**
   * Set by open for the test in progress; null when the device has no billing service, and then
   * run answers no purchase screen.
   */
  static InAppBillingService play;

  /** The app's screen: it creates Billing as an app does and keeps its toasts and events in order. */
  public static class Screen extends Form {
    Billing billing;
    final List<String> shown = new ArrayList<>();
    /**
     * Count of Robolectric's shown toasts already copied into shown; Robolectric keeps them all,
     * so only newer ones get added.
     */
    private int toastsSeen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      billing = new Billing(this);
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      // Toasts go in first, so a toast shown before an event is listed ahead of it.
      showToasts();
      shown.add(eventName + Arrays.deepToString(args));
      return true;
    }

    private void showToasts() {
      List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
      for (; toastsSeen < toasts.size(); toastsSeen++) {
        shown.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
      }
    }

    /** Runs a block call, then lets Android go on: the looper, the library, a purchase screen. */
    void run(Runnable call) {
      call.run();
      // Runs the work the call posted to the main looper.
      shadowOf(getMainLooper()).idle();
      // Answering a purchase screen delivers its result, so the looper runs once more for what
      // that set off.
      if (play != null && play.answerPurchaseScreen(this)) {
        shadowOf(getMainLooper()).idle();
      }
      showToasts();
    }
  }

  /** Opens the screen on a device whose billing service sells the file's products; null: no service. */
  static Screen open(ActivityController<Screen> controller, String products) throws Exception {
    play = products == null ? null : InAppBillingService.install(products);
    return controller.setup().get();
  }

  /** Runs the blocks file's calls, one a line (a block's name and its arguments), and prints them. */
  @Test
  public void runBlocks() throws Exception {
    ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
    String products = System.getProperty("products", "stubs/play/products.jsonl");
    // An empty products property gives a device with no billing service.
    Screen screen = open(controller, products.isEmpty() ? null : products);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("blocks", "example/blocks.txt")))) {
      // "" stands for an empty argument: ProductDetails "" splits to ProductDetails and one empty
      // word, which the -1 limit keeps.
      String[] words = line.replace("\"\"", "").split(" ", -1);
      // A line whose name and word count match no block or property throws here and ends the run.
      Method block = Arrays.stream(Billing.class.getMethods())
          .filter(method -> method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1
              && (method.isAnnotationPresent(SimpleFunction.class) || method.isAnnotationPresent(SimpleProperty.class)))
          .findFirst().orElseThrow();
      Object[] args = new Object[words.length - 1];
      for (int i = 0; i < args.length; i++) {
        // Only boolean parameters are converted; every other argument goes in as its text.
        args[i] = block.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
      }
      Object[] result = new Object[1];
      try {
        screen.run(() -> result[0] = ReflectionHelpers.callInstanceMethod(screen.billing, words[0],
            ReflectionHelpers.ClassParameter.fromComponentLists(block.getParameterTypes(), args)));
      } catch (RuntimeException e) {
        result[0] = "runtime error: " + e; // App Inventor shows it, and the app goes on
      }
      System.out.println("> " + line + (result[0] == null ? "" : "  => " + result[0]));
      print(screen);
    }
    controller.pause().stop().destroy();
    print(screen);
    ShadowLog.getLogsForTag("Billing Extension").forEach(item -> System.out.println("log: " + item.msg));
  }

  private static void print(Screen screen) {
    screen.shown.forEach(shown -> System.out.println("    " + shown));
    screen.shown.clear();
  }
}
