/*
 * Wraps an in-app billing library as a non-visible blocks extension. Initialize builds the shared
 * BillingProcessor with a handler whose callbacks set the ready flag and fire blocks events. The
 * other functions and properties forward to that processor, and lookups report their results
 * through events instead of return values. The form calls back into resultReturned and onDestroy,
 * which pass purchase-screen results to the processor and release it. Initialize must run before
 * any member that dereferences bp, and TestMode must be set before it, since it is read only
 * there.
 */
package com.elvelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension component for In App Billing for Android (using AnjLab's wrapper).
 */

@DesignerComponent(
    version = Billing.VERSION,
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "images/extension.png",
    description = "In-App Purchases Extension by Kestrel Apps.")

@SimpleObject(external=true)
@UsesLibraries(libraries="anjlab.jar")
@UsesPermissions(permissionNames = "com.android.vending.BILLING")

public class Billing extends AndroidNonvisibleComponent 
	implements Component, OnDestroyListener, ActivityResultListener  {

    /**
     * Feeds the version field of the designer annotation on this class.
     */
    public static final int VERSION = 7;

    /**
     * Tag shared by every Log call in the class.
     */
    private static final String LOG_TAG = "Billing Extension";
    
    private ComponentContainer container;
    private Context context;
    /**
     * Filled from the container's context, which therefore must be an Activity; Purchase and
     * Subscribe launch the store flow from it.
     */
    private final Activity activity;    
    /**
     * Null until Initialize finds the service available; resultReturned and onDestroy check for
     * null, but the blocks functions do not.
     */
    private BillingProcessor bp;

    /**
     * Set to true only by the onBillingInitialized callback; no shown code resets it to false.
     */
    private boolean readyToPurchase = false;
    /**
     * Read on every showToast call, so changing it takes effect at once.
     */
    private boolean suppressToast = false;
    /**
     * Read only inside Initialize when choosing the merchant argument.
     */
    private boolean testMode = false;
    
    /**
     * Registering with the form is what makes onDestroy and resultReturned get called later.
     */
    public Billing(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(this);
        form.registerForActivityResult(this);
        this.container = container;
        context = container.$context();
        activity = container.$context();
        Log.d(LOG_TAG, "Billing Created");
    }

    @SimpleFunction(description = "Initialize Billing with License Key & Merchant ID")
    public void Initialize(String licenseKey, String merchantId) {
        Log.d(LOG_TAG, "Initialized");
        // When the service is missing, the else branch raises ErrorOccurred and a toast and leaves
        // bp unchanged.
        if(BillingProcessor.isIabServiceAvailable(context) == true){
            // In test mode the library gets null instead of the merchant id; toggling TestMode
            // after Initialize changes nothing until Initialize runs again.
            String merchant = testMode ? null : merchantId;
            // Each callback from the library becomes a toast plus, where there is one, a blocks
            // event.
            BillingProcessor.IBillingHandler handler = 
        			new BillingProcessor.IBillingHandler() {
        		@Override
        		public void onBillingInitialized() {
                    // ReadyToPurchase reports this flag, so blocks can poll it after calling
                    // Initialize.
                    readyToPurchase = true;    
                    showToast("Billing Initialized");
        		}
        		@Override
        		public void onProductPurchased(String productId, TransactionDetails details) {
                    showToast("Product Purchased: " + productId);
        			// Only the product id reaches the blocks; the transaction details are dropped.
        			AfterPurchase(productId);
        		}
        		@Override
        		public void onBillingError(int errorCode, Throwable e) {
                    // The numeric code becomes a decimal string, e.g. 7 becomes "7", and the same
                    // text is sent to ErrorOccurred.
                    showToast("Billing Error: " + Integer.toString(errorCode));
                    ErrorOccurred(Integer.toString(errorCode));
        		}
        		@Override
        		public void onPurchaseHistoryRestored() {
                    showToast("Purchase History Restored");

                    // Both lists start empty so GotOwnedPurchases always receives two lists, even
                    // when the library returns null.
                    List<String> ownedProducts = new ArrayList<>();
                    List<String> ownedSubscriptions = new ArrayList<>();

                    // ----- Managed Products -----
                    List<String> purchaseInfo = bp.listOwnedProducts();

                    // A null list from the library is treated as owning no managed products.
                    if (purchaseInfo != null) {
                        for (String productId : purchaseInfo) {
                            Log.d(LOG_TAG, "Owned Managed Product: " + productId);
                            showToast("Owned Managed Product: " + productId);
                            ownedProducts.add(productId);
                        }
                    }

                    // ----- Subscriptions -----
                    List<String> subsPurchase = bp.listOwnedSubscriptions();
                    // Same null handling as for managed products.
                    if (subsPurchase != null) {
                        for (String subscriptionId : subsPurchase) {
                            Log.d(LOG_TAG, "Owned Subscription: " + subscriptionId);
                            showToast("Owned Subscription: " + subscriptionId);
                            ownedSubscriptions.add(subscriptionId);
                        }
                    }

                    // Call event with both lists
                    GotOwnedPurchases(ownedProducts, ownedSubscriptions);
        		}
        	};
            // The handler reads the bp field when its callback runs, so it sees this instance; a
            // second Initialize overwrites bp with a new processor.
            bp = new BillingProcessor(context, licenseKey, merchant, handler);
        } else {
            // The same text goes both to the ErrorOccurred event and to the toast.
            String IabUnavailable = "In-app billing service is unavailable, please upgrade Google " +
                    "Play to version >= 3.9.16.";
        	ErrorOccurred(IabUnavailable);
            showToast(IabUnavailable);
        }
    }

    @SimpleFunction(description = "Load Owned Purchases from Google")
    public void LoadOwnedPurchases() {
        // The boolean result of the refresh is ignored here, so the toast appears whether or not
        // loading succeeded, unlike UpdateSubscription.
        bp.loadOwnedPurchasesFromGoogle();
        showToast("Loaded owned purchases");
    }

    @SimpleFunction(description = "Purchase product.")
    public void Purchase(String productId) {
        // The outcome arrives later through resultReturned and the handler's onProductPurchased,
        // which fires AfterPurchase; the toast only marks the request.
        bp.purchase(activity, productId);
        Log.d(LOG_TAG, "Purchase: " + productId);
        showToast("Purchasing " + productId);
    }

    @SimpleFunction(description = "Is purchased?")
    public boolean IsPurchased(String productId) {
        // Answered directly as a return value, unlike the details lookups, which answer through
        // events.
        return bp.isPurchased(productId);
    }

    @SimpleFunction(description = "Consume product.")
    public void Consume(String productId) {
        // The toast and log follow the call whatever its outcome, since its result is not checked.
        bp.consumePurchase(productId);
        Log.d(LOG_TAG, "Consumed: " + productId);
        showToast("Consumed: " + productId);
    }

    @SimpleFunction(description = "Get Product Details.")
    public void ProductDetails(String productId) {
        // The result goes out through GotProductDetails; a null lookup sends success false with
        // five empty strings, so blocks should test success first.
        SkuDetails sku = bp.getPurchaseListingDetails(productId);
        if(sku != null){
            GotProductDetails(true, sku.productId, sku.title, sku.description, 
                              sku.currency, sku.priceText);
        } else {
            GotProductDetails(false, "", "", "", "", "");
        }
        Log.d(LOG_TAG, "ProductDetails: " + productId);
    }

    @SimpleFunction(description = "Subscribe product.")
    public void Subscribe(String subscriptionId) {
        // As with Purchase, the result comes back through resultReturned; the toast is shown as
        // soon as the request is made.
        bp.subscribe(activity, subscriptionId);
        Log.d(LOG_TAG, "Subscribe: " + subscriptionId);
        showToast("Subscribed: " + subscriptionId);
    }

    @SimpleFunction(description = "Is subscribed?")
    public boolean IsSubscribed(String subscriptionId) {
        return bp.isSubscribed(subscriptionId);
    }

    @SimpleFunction(description = "Get Subscription Details.")
    public void SubscriptionDetails(String subscriptionId) {
        SkuDetails subs = bp.getSubscriptionListingDetails(subscriptionId);
        if(subs != null){
            // The SKU's own isSubscription flag is forwarded alongside the success flag.
            GotSubscriptionDetails(true, subs.isSubscription, subs.productId, subs.title, 
                                   subs.description, subs.currency, subs.priceText);
        } else {
            // Failure reports false for both flags and empty strings for the text fields.
            GotSubscriptionDetails(false, false, "", "", "", "", "");
        }
        Log.d(LOG_TAG, "SubscriptionDetails: " + subscriptionId);
    }

    @SimpleFunction(description = "Update Subscription")
    public void UpdateSubscription(String subscriptionId) {
        // The subscription ID is used only for logging; the refresh covers all owned purchases,
        // not just this one.
        // Refreshes the owned purchases from Google
        if(bp.loadOwnedPurchasesFromGoogle()){
            // Shown only when the refresh returns true; the log line below runs either way.
            showToast("Subscriptions updated");
        }

        Log.d(LOG_TAG, "Subscription updated: " + subscriptionId);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "whether In-app billing service is ready to purchase")
    public boolean ReadyToPurchase() {
        // Stays false until the library reports initialization, including when the service was
        // unavailable.
        return readyToPurchase;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "Check Play Market services availability")
    public boolean IsIabServiceAvailable(){
    	// A static check that needs no processor, so it is usable before Initialize.
    	return BillingProcessor.isIabServiceAvailable(context);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "Is Subscription Update Supported")
    public boolean IsSubscriptionUpdateSupported(){
        // Needs the processor, so Initialize must have succeeded first.
        return bp.isSubscriptionUpdateSupported();
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "Is One Time Purchase Supported")
    public boolean IsOneTimePurchaseSupported(){
        // Needs the processor, like IsSubscriptionUpdateSupported.
        return bp.isOneTimePurchaseSupported();
    }

    @DesignerProperty(editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN, 
    		defaultValue = "false")
    @SimpleProperty
    public void TestMode(boolean testMode) {
    	// Takes effect only on the next Initialize call.
    	this.testMode = testMode;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "whether it is testing")
    public boolean TestMode() {
    	return testMode;
    }
    
    @DesignerProperty(editorType = DesignerProperty.PROPERTY_TYPE_BOOLEAN, 
    		defaultValue = "false")
    @SimpleProperty
    public void SuppressToast(boolean suppressToast) {
    	this.suppressToast = suppressToast;
    }
    
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "whether Toast should be suppressed")
    public boolean SuppressToast() {
    	return suppressToast;
    }
    
    private void showToast(final String message) {
        if(suppressToast == false){
            // Uses the component's context; skipped entirely when SuppressToast is true.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @SimpleEvent(description = "Error occurred event.")
    public void ErrorOccurred(String messageIn) {
        final String message = messageIn;
        // The event name string must match this method's name for the blocks runtime to route it.
        EventDispatcher.dispatchEvent(this, "ErrorOccurred", message);
    }

    @SimpleEvent(description = "After purchase event.")
    public void AfterPurchase(String productIdIn) {
        final String productId = productIdIn;
	    EventDispatcher.dispatchEvent(this, "AfterPurchase", productId);
    }

    @SimpleEvent(description = "Got Product Details")
    public void GotProductDetails(boolean success, String productIdIn, String titleIn, String descriptionIn, String currencyIn, String priceIn) {
        final String productId = productIdIn;
        final String title = titleIn;
        final String description = descriptionIn;
        final String currency = currencyIn;
        final String price = priceIn;
        // The argument order must match this event's parameter list, with success first.
        EventDispatcher.dispatchEvent(this, "GotProductDetails", success, productId, title, description, currency, price);
    }

    @SimpleEvent(description = "Got Subscription Details")
    public void GotSubscriptionDetails(boolean success, boolean isSubscription, String subscriptionIdIn, String titleIn, String descriptionIn, String currencyIn, String priceIn) {
        final String subscriptionId = subscriptionIdIn;
        final String title = titleIn;
        final String description = descriptionIn;
        final String currency = currencyIn;
        final String price = priceIn;
        // Same ordering rule, with the two flags before the five strings.
        EventDispatcher.dispatchEvent(this, "GotSubscriptionDetails", success, isSubscription, subscriptionId, title, description, currency, price);
    }

    @SimpleEvent(description = "Got Owned Purchases")
    public void GotOwnedPurchases(List<String> ownedProductsIn, List<String> ownedSubscriptionsIn) {
        final List<String> ownedProducts = ownedProductsIn;
        final List<String> ownedSubscriptions = ownedSubscriptionsIn;
        // Both lists are handed to the blocks runtime as they are.
        EventDispatcher.dispatchEvent(this, "GotOwnedPurchases", ownedProducts, ownedSubscriptions);
    }
    
    @Override
    public void resultReturned(int requestCode, int resultCode, Intent data) {
    	// The purchase screen's answer: the library keeps only its own request code's results.
    	if (bp != null) {
        	// Results arriving before Initialize, or after the service check failed, are dropped
        	// by the null check.
        	bp.handleActivityResult(requestCode, resultCode, data);
    	}
    }

    @Override
    public void onDestroy() {
    	Log.i(LOG_TAG, "onDestroy");
    	if (bp != null) {
        	// Releases the library's connection; skipped when Initialize never created a
        	// processor.
        	bp.release();
        	Log.d(LOG_TAG, "released");
    	}
    }
}
