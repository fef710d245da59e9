// Stand-in for Google Play's billing service, which no registry serves: a catalogue read from a
// data file, one SKU-details JSON a line. It answers unpaid: nothing is owned and its purchase
// screen answers every purchase not paid; only a test's own markOwned call makes an item owned.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class InAppBillingService extends IInAppBillingService.Stub {
  private final Map<String, JSONObject> catalogue = new HashMap<>();
  private final Map<String, JSONObject> owned = new HashMap<>();
  private IntentSenderRequest answered;

  /** Installs it on the Robolectric device as Google Play's billing service, with the file's products. */
  public static InAppBillingService install(String productsFile) throws Exception {
    InAppBillingService service = new InAppBillingService();
    for (String line : Files.readAllLines(Paths.get(productsFile))) {
      JSONObject product = new JSONObject(line);
      service.catalogue.put(product.getString("productId"), product);
    }
    Application application = RuntimeEnvironment.getApplication();
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    ResolveInfo resolveInfo = new ResolveInfo();
    resolveInfo.serviceInfo = new ServiceInfo();
    resolveInfo.serviceInfo.packageName = "com.android.vending";
    resolveInfo.serviceInfo.name = InAppBillingService.class.getName();
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), service);
    shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
    // The library restores the purchase history in an AsyncTask: run it in line.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    return service;
  }

  public void markOwned(String productId) throws JSONException {
    owned.put(productId, new JSONObject().put("orderId", "GPA.0-" + owned.size())
        .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
        .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()));
  }

  /** Answers the purchase screen that the activity last started, as Android does; false if none. */
  public boolean answerPurchaseScreen(Activity activity) {
    IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    if (request == null || request == answered) {
      return false;
    }
    answered = request;
    // Every purchase ends not paid: RESPONSE_CODE 1, user canceled.
    shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
        new Intent().putExtra("RESPONSE_CODE", 1));
    return true;
  }

  private boolean sells(String productId, String type) {
    return catalogue.containsKey(productId) && catalogue.get(productId).optString("type").equals(type);
  }

  /** An OK answer that lists the JSON of each of the ids that the catalogue sells as the type. */
  private Bundle listing(String key, Map<String, JSONObject> items, Iterable<String> ids, String type) {
    ArrayList<String> listing = new ArrayList<>();
    for (String productId : ids) {
      if (sells(productId, type)) {
        listing.add(items.get(productId).toString());
      }
    }
    Bundle bundle = response(0);
    bundle.putStringArrayList(key, listing);
    return bundle;
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // apiVersion is ignored in this stub; Play answers 3 for an API version it does not support.
    return type.equals("inapp") || type.equals("subs") ? 0 : 3;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
    return listing("DETAILS_LIST", catalogue, skus.getStringArrayList("ITEM_ID_LIST"), type);
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
    if (!sells(sku, type)) {
      return response(4); // item unavailable
    }
    if (owned.containsKey(sku)) {
      return response(7); // already owned
    }
    Bundle bundle = response(0);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    // Lists everything owned in one answer and ignores continuationToken; Play pages long lists
    // and also returns signature and item-id lists, which this stub leaves out.
    return listing("INAPP_PURCHASE_DATA_LIST", owned, owned.keySet(), type);
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String token) {
    return owned.values().removeIf(purchase -> purchase.optString("purchaseToken").equals(token)) ? 0 : 8;
  }

  // What the library calls only in flows that Billing does not use.

  @Override
  public int stub(int apiVersion, String packageName, String type) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku,
      String type, String payload) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
      String payload, Bundle extras) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extras) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extras) {
    throw new UnsupportedOperationException();
  }
}
