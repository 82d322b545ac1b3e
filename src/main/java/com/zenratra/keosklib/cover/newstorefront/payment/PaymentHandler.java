/*
 * A singleton that sends subscription link and unlink requests and Auth0 validate and logout
 * requests through AbstractGenericAPICall. It fans each status the server returns out to every
 * registered listener. Callers must go through getInstance first, since it stores the
 * ActivityPasser whose activity becomes the context of every later call. Each call replaces the
 * passer left by the previous caller. Listeners are called on the main thread, and a successful
 * Auth0 logout also clears the Auth0 group ids stored in Util.
 */
package com.zenratra.keosklib.cover.newstorefront.payment;

import android.app.Activity;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Links and unlinks this device's subscriptions at the kiosk server; listeners hear back on the main thread.
public class PaymentHandler {

    public interface ActivityPasser {
        Activity getActivity();
    }

    public interface PaymentHandlerInstanceListener {
        void onPrintAboValidationSuccess();

        void onPrintAboValidationError(String error);

        void onCodeAlreadyAssigned(String message, boolean hasSeveralSubscriptions, String providerCode, String providerCodeParam);
    }

    private static final String AUTH0_LOGOUT = "auth0/logout";

    private static PaymentHandler sInstance;

    private ActivityPasser mActivityPasser;
    private final List<PaymentHandlerInstanceListener> mListeners = new ArrayList<>();

    public static synchronized PaymentHandler getInstance(ActivityPasser activityPasser) {
        if (sInstance == null) {
            sInstance = new PaymentHandler();
        }
        sInstance.mActivityPasser = activityPasser;
        return sInstance;
    }

    public void addPaymentHandlerInstanceListener(PaymentHandlerInstanceListener listener) {
        mListeners.add(listener);
    }

    public void removePaymentHandlerInstanceListener(PaymentHandlerInstanceListener listener) {
        mListeners.remove(listener);
    }

    public void startProviderPrintAboValidation(String code, String codeParam, String providerId, boolean reassign) {
        // code and codeParam are sent as form fields and also captured, so that
        // onCodeAlreadyAssigned can hand them back for a new send with reassign true. A null
        // codeParam is left out of the body.
        send("pak/validate", code, codeParam, "provider_id", providerId, "code", code,
                "code_param", codeParam, "reassign", String.valueOf(reassign));
    }

    public void startLogout(String providerId) {
        send("pak/logout", null, null, "provider_id", providerId);
    }

    public void startAppMetadataValidation(Map<String, Object> appMetadata) {
        // The whole metadata map is serialized into one JSON string and sent as a single form
        // field.
        send("auth0/validate", null, null, "app_metadata", new Gson().toJson(appMetadata));
    }

    public void startLogoutFromAuth0() {
        send(AUTH0_LOGOUT, null, null);
    }

    // The server answers {"status": "ok" | "assigned" | "error", "message", "several_subscriptions"}
    private void send(String apiCall, final String code, final String codeParam, String... params) {
        // The anonymous subclass fixes T as Map<String, Object> in its generic superclass, which
        // is where AbstractGenericAPICall reads the type it gives to Gson.
        AbstractGenericAPICall<Map<String, Object>> call =
                new AbstractGenericAPICall<Map<String, Object>>(mActivityPasser.getActivity(), apiCall) {
                };
        // params alternate name and value, so its length must be even. For example,
        // ("provider_id", id) adds one field.
        for (int i = 0; i < params.length; i += 2) {
            call.addParam(params[i], params[i + 1]);
        }
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<Map<String, Object>>() {
            @Override
            public void onCallFinished(String apiCall, Map<String, Object> result, int callIdentifier) {
                // A missing status key gives null, which is not "ok", so it takes the error branch
                // below.
                String status = (String) result.get("status");
                String message = (String) result.get("message");
                // Iterates over a copy, so a listener may add or remove listeners from inside its
                // callback without a ConcurrentModificationException.
                for (PaymentHandlerInstanceListener listener : new ArrayList<>(mListeners)) {
                    if ("assigned".equals(status)) {
                        listener.onCodeAlreadyAssigned(message, Boolean.TRUE.equals(result.get("several_subscriptions")), code, codeParam);
                    } else if (!"ok".equals(status)) {
                        listener.onPrintAboValidationError(message);
                    } else if (!AUTH0_LOGOUT.equals(apiCall)) {
                        listener.onPrintAboValidationSuccess();
                    }
                }
                // This runs after the listeners, so during their callbacks they still see the old
                // group ids.
                if ("ok".equals(status) && AUTH0_LOGOUT.equals(apiCall)) {
                    Util.setAuth0GroupIds(null);
                }
            }

            @Override
            public void onCallAborted(String apiCall, boolean serverNotReachable, int callIdentifier, String errorMessage) {
                // An unreachable server or a non-200 answer reaches listeners the same way as a
                // server-side error; only the message text differs.
                for (PaymentHandlerInstanceListener listener : new ArrayList<>(mListeners)) {
                    listener.onPrintAboValidationError(errorMessage);
                }
            }
        });
        call.executeOnThreadPool();
    }
}
