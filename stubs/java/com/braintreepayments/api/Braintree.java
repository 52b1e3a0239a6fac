/*
 * Stand-in for the Braintree SDK's Braintree class (billing, not served here). It answers unpaid:
 * tokenize delivers no nonce unless code among the tests has set the tokenizer; then the
 * tokenizer's nonce goes to each PaymentMethodNonceListener on the main thread.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.List;

public class Braintree {

    public interface Listener {
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String nonce);
    }

    public interface Tokenizer {
        String nonceFor(CardBuilder card);
    }

    /** Null (unpaid) unless a test sets it. */
    public static Tokenizer tokenizer;

    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void startThreeDSecureVerification(Activity activity, int requestCode, CardBuilder cardBuilder, String amount) {
    }

    public void tokenize(CardBuilder cardBuilder) {
        if (tokenizer == null) {
            return;
        }
        final String nonce = tokenizer.nonceFor(cardBuilder);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof PaymentMethodNonceListener) {
                        ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(nonce);
                    }
                }
            }
        });
    }
}
