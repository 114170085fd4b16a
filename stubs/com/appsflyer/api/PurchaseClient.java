// Stand-in for the AppsFlyer Purchase Connector, a billing service that no machine here reaches.
// It answers unpaid: no purchase happens on its own, and only a test's own reportPurchase call
// hands one to the clients that observe it.
package com.appsflyer.api;

import android.content.Context;
import android.util.Log;

import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;
import com.appsflyer.internal.models.ValidationFailureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PurchaseClient {
    public interface InAppPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends InAppPurchaseValidationResult> results);

        void onFailure(String purchaseToken, Throwable error);
    }

    public interface SubscriptionPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends SubscriptionValidationResult> results);

        void onFailure(String purchaseToken, Throwable error);
    }

    private static final List<PurchaseClient> OBSERVING = new ArrayList<>();

    private final Builder builder;

    private PurchaseClient(Builder builder) {
        this.builder = builder;
    }

    /**
     * This stub only registers the client for reportPurchase and logs, whereas the real connector
     * starts listening to the store's billing transactions and sends them off for validation.
     */
    public void startObservingTransactions() {
        synchronized (OBSERVING) {
            if (!OBSERVING.contains(this)) OBSERVING.add(this);
        }
        Log.i("PurchaseClient", "observing " + builder.store + (builder.sandbox ? " (sandbox)" : ""));
    }

    public void stopObservingTransactions() {
        synchronized (OBSERVING) {
            OBSERVING.remove(this);
        }
    }

    /**
     * For tests alone: a purchase of the store's, keyed by its token, as its validation came back: a
     * success without failureData, a failure with it, or no answer at all when error is given.
     */
    public static void reportPurchase(String purchaseToken, boolean subscription,
            ValidationFailureData failureData, Throwable error) {
        List<PurchaseClient> clients;
        synchronized (OBSERVING) {
            clients = new ArrayList<>(OBSERVING);
        }
        boolean success = failureData == null;
        // This stub delivers results synchronously on the caller's thread to each observing
        // client, whereas the real connector reports them later, once its server validation
        // answers.
        for (PurchaseClient client : clients) {
            Builder b = client.builder;
            if (subscription && b.logSubscriptions && b.subscriptionListener != null) {
                if (error != null) b.subscriptionListener.onFailure(purchaseToken, error);
                else b.subscriptionListener.onResponse(Collections.singletonMap(purchaseToken,
                    new SubscriptionValidationResult(success, failureData)));
            } else if (!subscription && b.autoLogInApps && b.inAppListener != null) {
                if (error != null) b.inAppListener.onFailure(purchaseToken, error);
                else b.inAppListener.onResponse(Collections.singletonMap(purchaseToken,
                    new InAppPurchaseValidationResult(success, failureData)));
            }
        }
    }

    public static final class Builder {
        private final Store store;
        private boolean logSubscriptions;
        private boolean autoLogInApps;
        private boolean sandbox;
        private InAppPurchaseValidationResultListener inAppListener;
        private SubscriptionPurchaseValidationResultListener subscriptionListener;

        public Builder(Context context, Store store) {
            this.store = store;
        }

        public Builder logSubscriptions(boolean logSubscriptions) {
            this.logSubscriptions = logSubscriptions;
            return this;
        }

        public Builder autoLogInApps(boolean autoLogInApps) {
            this.autoLogInApps = autoLogInApps;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public Builder setInAppValidationResultListener(InAppPurchaseValidationResultListener listener) {
            this.inAppListener = listener;
            return this;
        }

        public Builder setSubscriptionValidationResultListener(
                SubscriptionPurchaseValidationResultListener listener) {
            this.subscriptionListener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
