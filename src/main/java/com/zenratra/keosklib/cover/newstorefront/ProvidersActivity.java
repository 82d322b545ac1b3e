/*
 * Lets the user connect subscription login codes from external providers, or, when AppConfig
 * enables Auth0, shows the account state taken from an Auth0 ID token. Without Auth0, onCreate
 * loads the provider list and then opens either the login form for the group named in the intent
 * or a list of activated and not-activated providers. The login and reassign buttons pass the
 * typed code to the shared PaymentHandler, which answers through the
 * PaymentHandlerInstanceListener callbacks further down. On the Auth0 path the token payload is
 * decoded into group ids kept in Util. Opening the profile sets a flag so that onResume renews the
 * token when the user returns. Fields such as mSelectedProvider, mIsLoggingIn and
 * mCanShowSuccessView carry state between the click handlers and those callbacks.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.WebViewActivity;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler.PaymentHandlerInstanceListener;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall.Group;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionListProviders;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProvidersActivity extends Activity implements PaymentHandlerInstanceListener {

    /**
     * Stays null until loadProvidersList gets its result; showProvidersList and the non-Auth0
     * logout loop both iterate over it.
     */
    private List<MagazineProductExtsub> mProviders;
    /**
     * Set only by showLoginView; the login, reassign, forget-password and register handlers read
     * it, so they rely on the login form having been shown first.
     */
    private MagazineProductExtsub mSelectedProvider = null;

    /**
     * When the intent carries this id and it equals a provider's group id, that provider's login
     * form opens directly instead of the list.
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    private String mGroupId = null;

    /**
     * When present and stored credentials are valid, onCreate decodes this token in
     * showAuth0Activation; when absent, the account view is built from stored group ids.
     */
    public static final String EXTRA_ID_TOKEN = "id_token";
    private String mIdToken = null;

    /**
     * Bundle keys under which onSaveInstanceState keeps the typed code and parameter so onCreate
     * can refill the fields.
     */
    private static final String EXTRA_PAK_CODE = "pak_code";
    private static final String EXTRA_PAK_CODE_PARAM = "pak_code_param";

    private RecyclerView mRecyclerView;
    private ProvidersAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private Auth0 mAuth0;
    /**
     * Set by the profile flow before the browser opens; onResume clears it the first time it sees
     * it true and renews the token.
     */
    private boolean mRefreshTheIdToken = false;

    /**
     * Created only on the Auth0 path, in onCreate or showAuth0Activation; onResume and
     * profileButtonClicked call it without a null check.
     */
    private SecureCredentialsManager manager;

    private PaymentHandler mPaymentHandler;
    /**
     * Cleared just before a token refresh starts app metadata validation, so the next success
     * callback does not show the success view; that callback always sets it back to true.
     */
    private boolean mCanShowSuccessView = true;

    /**
     * Browser packages checked by getBestBrowserPackage, in the preference order given there.
     */
    private static final String CHROME_SYSTEM = "com.google.android.apps.chrome";
    private static final String CHROME_STABLE = "com.android.chrome";
    private static final String CHROME_BETA = "com.android.chrome.beta";
    private static final String CHROME_DEV = "com.android.chrome.dev";
    /**
     * Service action that a browser must handle to count as supporting custom tabs.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private static final long MAX_WAIT_TIME_SECONDS = 1;

    /**
     * Blocks repeated submissions while a validation is running; set in loginButtonClicked and
     * cleared by each of the three listener callbacks.
     */
    private boolean mIsLoggingIn = false;

    /**
     * Wires the keyboard action, restores the group id and typed fields after a restart, registers
     * with PaymentHandler and then picks the Auth0 or provider-list path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers);

        // Done or Go on the keyboard submits exactly as the login button does; returning false
        // still lets the default editor action handling run.
        TextView.OnEditorActionListener edListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean  onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    loginButtonClicked(null);
                }
                return false;
            }
        };
        EditText codeEditText = findViewById(R.id.providers_login_code_edit);
        codeEditText.setOnEditorActionListener(edListener);
        EditText paramEditText = findViewById(R.id.providers_login_code_param_edit);
        paramEditText.setOnEditorActionListener(edListener);

        final Intent intent = getIntent();
        mGroupId = intent.getStringExtra(EXTRA_GROUP_ID);
        // Saved state is read only when the intent has no group id, so an explicit intent extra
        // always wins over a restored one.
        if (mGroupId == null && savedInstanceState != null) {
            mGroupId = savedInstanceState.getString(EXTRA_GROUP_ID);
            String loginCode = savedInstanceState.getString(EXTRA_PAK_CODE);
            if (loginCode != null) {
                codeEditText.setText(loginCode);
            }
            String loginCodeParam = savedInstanceState.getString(EXTRA_PAK_CODE_PARAM);
            if (loginCodeParam != null) {
                paramEditText.setText(loginCodeParam);
            }
        }

        // The ActivityPasser hands the handler this activity; the handler's results come back
        // through the listener registered next.
        mPaymentHandler = PaymentHandler.getInstance(
                new PaymentHandler.ActivityPasser() {
                    public Activity getActivity() {
                        return ProvidersActivity.this;
                    }
                });
        // Paired with the removal in onDestroy so the handler doesn't keep calling back into a
        // finished activity.
        mPaymentHandler.addPaymentHandlerInstanceListener(this);

        if (AppConfig.getInstance().getUseAuth0()) {
            mAuth0 = new Auth0(this);
            mAuth0.setOIDCConformant(true);
            mAuth0.setLoggingEnabled(true);
            AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
            manager = new SecureCredentialsManager(this, apiClient, new SharedPreferencesStorage(this));
            // Without valid stored credentials nothing further is shown here on the Auth0 path.
            if (manager.hasValidCredentials()) {
                mIdToken = intent.getStringExtra(EXTRA_ID_TOKEN);
                if (mIdToken == null) {
                    showAuth0Logout();
                } else {
                    showAuth0Activation();
                }
            }
        } else {
            loadProvidersList();
        }
    }

    /**
     * Besides handing PaymentHandler this activity again, finishes the token refresh that the
     * profile button requested.
     */
    @Override
    protected void onResume() {
        super.onResume();

        PaymentHandler.getInstance(
                new PaymentHandler.ActivityPasser() {
                    public Activity getActivity() {
                        return ProvidersActivity.this;
                    }
                });

        // The flag is cleared before the async work starts, so a second resume while the refresh
        // is pending does not start another one.
        if (AppConfig.getInstance().getUseAuth0() && mRefreshTheIdToken) {
            mRefreshTheIdToken = false;
            Log.d("auth0", "refresh");

            manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                @Override
                public void onSuccess(Credentials credentials) {
                    // Renews the session with the stored refresh token, asking for the listed
                    // scopes, and then decodes the new ID token's claims.
                    new AuthenticationAPIClient(mAuth0)
                            .renewAuth(credentials.getRefreshToken())
                            .addParameter("scope", "openid offline_access read:profile")
                            .start(new BaseCallback<Credentials, AuthenticationException>() {
                                @Override
                                public void onSuccess(Credentials credentials) {
                                    // A JWT is header.payload.signature, so index 1 is the claims
                                    // part; it uses the base64url alphabet, and mapping - to + and
                                    // _ to / lets Base64.DEFAULT decode it, e.g. "ab-_" becomes
                                    // "ab+/".
                                    String payload = credentials.getIdToken().split("\\.")[1];
                                    payload = payload.replaceAll("-", "+");
                                    payload = payload.replaceAll("_", "/");
                                    byte[] decodedBytes = Base64.decode(payload, Base64.DEFAULT);
                                    String jsonData = new String(decodedBytes, StandardCharsets.UTF_8);
                                    Gson gson = new Gson();
                                    // Gson turns the claims into nested maps, with JSON arrays as
                                    // lists, which the casts below depend on.
                                    Map<String, Object> map = gson.fromJson(jsonData, Map.class);
                                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                                        // Matching by suffix also accepts a namespaced claim
                                        // ending in app_metadata; only the first such key is used
                                        // because of the break.
                                        if (!entry.getKey().endsWith("app_metadata")) {
                                            continue;
                                        }
                                        ArrayList uniqueIds = new ArrayList<>();
                                        Map<String, Object> app_metadata = (Map<String, Object>) entry.getValue();
                                        if (app_metadata.containsKey("subscriptions")) {
                                            ArrayList<Map<String, Object>> subscriptions = (ArrayList<Map<String, Object>>) app_metadata.get("subscriptions");
                                            for (Map<String, Object> subscription: subscriptions) {
                                                if (subscription.containsKey("gid")) {
                                                    uniqueIds.add(subscription.get("gid"));
                                                }
                                            }
                                            // Suppresses the success view for the validation
                                            // started on the next line, since it was not triggered
                                            // by the user.
                                            mCanShowSuccessView = false;
                                            mPaymentHandler.startAppMetadataValidation(app_metadata);
                                        }
                                        // Stored even when empty (no subscriptions key), replacing
                                        // any previous ids; showAuth0Logout reads this list.
                                        Util.setAuth0GroupIds(uniqueIds);
                                        break;
                                    }
                                    // The renewed credentials replace the stored ones, and the
                                    // view update is posted to the UI thread.
                                    manager.saveCredentials(credentials);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAuth0Logout();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(AuthenticationException error) {
                                    Log.d("auth0 failure", error.toString());
                                }
                            });
                }

                @Override
                public void onFailure(CredentialsManagerException error) {
                    // A missing or unreadable stored credential only stops the loading animation;
                    // no view changes.
                    Util.stopLoadingAnimation();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (mSelectedProvider != null) {
            // Only the selected provider's group id is saved, so after a restart loadProvidersList
            // reopens that provider's login form.
            savedInstanceState.putString(EXTRA_GROUP_ID, mSelectedProvider.getGroup_id());
            EditText codeEditText = findViewById(R.id.providers_login_code_edit);
            EditText paramEditText = findViewById(R.id.providers_login_code_param_edit);
            String code = codeEditText.getText().toString();
            String param = paramEditText.getText().toString();
            // Empty fields are not stored, so on restore onCreate leaves those fields untouched.
            if (!code.equals("")) {
                savedInstanceState.putString(EXTRA_PAK_CODE, code);
            }
            if (!param.equals("")) {
                savedInstanceState.putString(EXTRA_PAK_CODE_PARAM, param);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mPaymentHandler.removePaymentHandlerInstanceListener(this);
        super.onDestroy();
    }

    /**
     * Records the tracking event and closes the activity.
     */
    public void closeButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_CLOSE_CLICK, null, 0, null);
        finish();
    }

    /**
     * Sends the typed code, plus the parameter when the provider defines one, for validation with
     * reassign set to false; the result arrives in one of the listener callbacks.
     */
    public void loginButtonClicked(View view) {
        if (mIsLoggingIn) {
            return;
        }
        Util.startLoadingAnimation(this);
        mIsLoggingIn = true;

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_LOGIN_CLICK, null, 0, null);

        EditText codeEditText = findViewById(R.id.providers_login_code_edit);
        String code = codeEditText.getText().toString();

        String codeParam = null;
        // A provider without a parameter name gets null, even if the hidden parameter field holds
        // text.
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            EditText paramEditText = findViewById(R.id.providers_login_code_param_edit);
            codeParam = paramEditText.getText().toString();
        }

        mPaymentHandler.startProviderPrintAboValidation(
                code,
                codeParam,
                mSelectedProvider.getProviderId(),false);
    }

    /**
     * Opens the selected provider's forget-password URL in the in-app WebViewActivity.
     */
    public void forgetPasswordButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_PASSWORDRESET_CLICK, null, 0, null);
        showWebView(mSelectedProvider.getForget_password_url());
    }

    /**
     * Opens the selected provider's registration URL in the in-app WebViewActivity.
     */
    public void registerButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_REGISTER_CLICK, null, 0, null);
        showWebView(mSelectedProvider.getWebButtonUrl());
    }

    public void errorOkButtonClicked(View view) {
        findViewById(R.id.providers_error_view).setVisibility(View.GONE);
    }

    /**
     * Offered from the already-assigned view; it sends the same code and parameter as login, but
     * with reassign set to true.
     */
    public void reassignCodeButtonClicked(View view) {
        Util.startLoadingAnimation(this);
        findViewById(R.id.providers_error_view).setVisibility(View.GONE);

        EditText codeEditText = findViewById(R.id.providers_login_code_edit);
        String code = codeEditText.getText().toString();

        String codeParam = null;
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            EditText paramEditText = findViewById(R.id.providers_login_code_param_edit);
            codeParam = paramEditText.getText().toString();
        }

        mPaymentHandler.startProviderPrintAboValidation(
                code,
                codeParam,
                mSelectedProvider.getProviderId(),true);
    }

    /**
     * After confirmation, the Auth0 path logs out through the browser; otherwise every activated
     * provider is logged out through PaymentHandler.
     */
    public void logoutButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_LOGOUT_CLICK, null, 0, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.PAK_pakLogoutKey);
        builder.setPositiveButton(R.string.YesKey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The handler is told first, then the browser logout runs; stored credentials are
                // cleared only if that logout succeeds.
                if (AppConfig.getInstance().getUseAuth0()) {
                    mPaymentHandler.startLogoutFromAuth0();
                    if (mAuth0 == null) {
                        mAuth0 = new Auth0(ProvidersActivity.this);
                        mAuth0.setOIDCConformant(true);
                        mAuth0.setLoggingEnabled(true);
                    }
                    WebAuthProvider.logout(mAuth0)
                            .withScheme(ProvidersActivity.this.getString(R.string.com_auth0_scheme))
                            .start(ProvidersActivity.this, new VoidCallback() {
                                @Override
                                public void onSuccess(Void payload) {
                                    AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
                                    SecureCredentialsManager credentialsManager = new SecureCredentialsManager(ProvidersActivity.this, apiClient, new SharedPreferencesStorage(ProvidersActivity.this));
                                    credentialsManager.clearCredentials();
                                }
                                @Override
                                public void onFailure(Auth0Exception error) {
                                }
                            });
                    // Ends the Auth0 branch here so the provider logout loop below never runs.
                    return;
                }

                // A set keeps each provider id once, so several activated products of the same
                // provider trigger a single startLogout.
                Set<String> providerIds = new HashSet<>();
                for (int i = 0; i<mProviders.size(); i++) {
                    final MagazineProductExtsub provider = mProviders.get(i);
                    if (provider.isActivated()) {
                        providerIds.add(provider.getProviderId());
                    }
                }
                for (String providerId: providerIds) {
                    mPaymentHandler.startLogout(providerId);
                }
            }
        });
        builder.setNegativeButton(R.string.NoKey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.show();
    }

    // Returns the preferred/best browser package name
    public  String  getBestBrowserPackage(Context context)
    {
        // Get default VIEW intent handler.
        PackageManager pm = context.getPackageManager();
        // A plain http view intent lets the package manager report which apps open web links and
        // which one is the default.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // MATCH_ALL is used from Android M on; older versions only have MATCH_DEFAULT_ONLY.
        int defaultFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY;
        // Gives null when no app handles the intent, in which case no default package is
        // preferred.
        ResolveInfo defaultResolveInfo = pm.resolveActivity(activityIntent, defaultFlags);
        String defaultPackageName = null;
        if (defaultResolveInfo != null) {
            defaultPackageName = defaultResolveInfo.activityInfo.packageName;
        }

        // Get all apps that can handle VIEW intents.

        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        // A package counts only if it also exposes the custom tabs service.
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        String packageName = null;
        // Preference: default handler, then CHROME_STABLE, CHROME_SYSTEM, CHROME_BETA, CHROME_DEV,
        // then the first remaining one, else null. E.g. a default that lacks custom tabs, with
        // CHROME_BETA and one other browser that have them, gives CHROME_BETA.
        if (packagesSupportingCustomTabs.contains(defaultPackageName)) {  // Use default if supports custom tabs.
            packageName = defaultPackageName;
        } else if (packagesSupportingCustomTabs.contains(CHROME_STABLE)) {
            packageName = CHROME_STABLE;
        } else if (packagesSupportingCustomTabs.contains(CHROME_SYSTEM)) {
            packageName = CHROME_SYSTEM;
        } else if (packagesSupportingCustomTabs.contains(CHROME_BETA)) {
            packageName = CHROME_BETA;
        } else if (packagesSupportingCustomTabs.contains(CHROME_DEV)) {
            packageName = CHROME_DEV;
        } else if (!packagesSupportingCustomTabs.isEmpty()) {
            packageName = packagesSupportingCustomTabs.get(0);
        }

        return packageName;
    }

    /**
     * Fetches stored credentials and opens the profile page, built from a string resource followed
     * by the access token, in the browser chosen by getBestBrowserPackage.
     */
    public void profileButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAK_PROFILE_CLICK, null, 0, null);
        manager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(final Credentials payload) {
                // The package queries and the activity start run on a new thread, not in the
                // credentials callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Set before leaving the app so that onResume renews the ID token once
                            // the user returns from the profile page.
                            mRefreshTheIdToken = true;
                            String url_profile = getString(R.string.com_auth0_profile) + payload.getAccessToken();
                            Log.d("aiuth0", "view profile: " + url_profile);
                            Uri uri = Uri.parse(url_profile);
                            String bestBrowser = getBestBrowserPackage(ProvidersActivity.this);
                            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // A null package from getBestBrowserPackage leaves normal intent
                            // resolution in place.
                            intent.setPackage(bestBrowser);
                            startActivity(intent);

                        } catch (ActivityNotFoundException anfe) {
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(CredentialsManagerException error) {
            }
        });
    }

    /**
     * Shows the success view and resets the login guard; on the non-Auth0 path it reloads the
     * provider list when no login form is open.
     */
    @Override
    public void onPrintAboValidationSuccess() {
        if (AppConfig.getInstance().getUseAuth0()) {
            // False only when a token refresh started this validation; resetting afterwards means
            // later validations show the view again.
            if (mCanShowSuccessView) {
                findViewById(R.id.providers_success_view).setVisibility(View.VISIBLE);
            }
            mCanShowSuccessView = true;
        } else {
            // With a login form open, the code was just accepted; otherwise the list is fetched
            // again so activation states are current.
            if (mSelectedProvider != null) {
                findViewById(R.id.providers_success_view).setVisibility(View.VISIBLE);
            } else {
                loadProvidersList();
            }
        }
        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    /**
     * Shows the error message with an OK button, hiding the secondary text that an
     * already-assigned display may have left visible.
     */
    @Override
    public void onPrintAboValidationError(String error) {
        View errorView = findViewById(R.id.providers_error_view);
        TextView titleTextView = findViewById(R.id.providers_error_text2);
        titleTextView.setVisibility(View.GONE);

        TextView errorTextView = findViewById(R.id.providers_error_text);
        errorTextView.setText(error);

        errorTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.providers_error_ok_button).setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    /**
     * Shows the already-assigned view with the provider headline and the reassign buttons, and
     * ends the loading state.
     */
    @Override
    public void onCodeAlreadyAssigned(String message, boolean hasSeveralSubscriptions, String providerCode, String providerCodeParam) {
        View errorView = findViewById(R.id.providers_error_view);
        final TextView errorTextView = findViewById(R.id.providers_error_text);
        errorTextView.setVisibility(View.GONE);

        final TextView titleTextView = findViewById(R.id.providers_error_title);
        titleTextView.setText(mSelectedProvider.getLoginpage_headline());
        titleTextView.setVisibility(View.VISIBLE);

        TextView headlineTextView = findViewById(R.id.providers_error_text_headline);
        TextView textTextView = findViewById(R.id.providers_error_text2);
        textTextView.setVisibility(View.VISIBLE);
        // The message is split after its first period: "Code in use. Reassign?" gives headline
        // "Code in use." and text " Reassign?". With no period, or one at index 0, all of it goes
        // to the text view.
        int index = message.indexOf(".");
        if (index > 0) {
            headlineTextView.setText(message.substring(0, index+1));
            textTextView.setText(message.substring(index+1));
            headlineTextView.setVisibility(View.VISIBLE);
        } else {
            textTextView.setText(message);
        }

        // This container holds the reassign choice that leads to reassignCodeButtonClicked.
        findViewById(R.id.providers_error_button_container).setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        Util.stopLoadingAnimation();
        mIsLoggingIn = false;
    }

    /**
     * Decodes the ID token passed in the intent, sends tracking dimensions, stores subscription
     * group ids, starts app metadata validation and always shows the success view.
     */
    private void showAuth0Activation() {
        Util.startLoadingAnimation(this);
        // Creates the Auth0 client and credentials manager if onCreate didn't, so this method can
        // run on its own.
        if (mAuth0 == null) {
            mAuth0 = new Auth0(ProvidersActivity.this);
            mAuth0.setOIDCConformant(true);
            mAuth0.setLoggingEnabled(true);
            AuthenticationAPIClient apiClient = new AuthenticationAPIClient(mAuth0);
            manager = new SecureCredentialsManager(ProvidersActivity.this, apiClient, new SharedPreferencesStorage(ProvidersActivity.this));
        }
        // Same base64url-to-base64 decoding of the JWT claims as in onResume.
        String payload = mIdToken.split("\\.")[1];
        payload = payload.replaceAll("-", "+");
        payload = payload.replaceAll("_", "/");
        byte[] decodedBytes = Base64.decode(payload, Base64.DEFAULT);
        String jsonData = new String(decodedBytes, StandardCharsets.UTF_8);
        Gson gson = new Gson();
        Map<String, Object> map = gson.fromJson(jsonData, Map.class);
        String dob = null;
        String gender = null;
        // First pass takes birthday and gender from the first key ending in user_metadata; they
        // stay null if no such claim exists.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!entry.getKey().endsWith("user_metadata")) {
                continue;
            }
            Map<String, Object> user_metadata = (Map<String, Object>) entry.getValue();
            dob = (String) user_metadata.get("birthday");
            gender = (String) user_metadata.get("gender");
            break;
        }
        // Second pass handles the first key ending in app_metadata, as the refresh in onResume
        // does.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!entry.getKey().endsWith("app_metadata")) {
                Util.stopLoadingAnimation();
                continue;
            }
            ArrayList uniqueIds = new ArrayList<>();
            Map<String, Object> app_metadata = (Map<String, Object>) entry.getValue();
            if (app_metadata.containsKey("subscriptions")) {
                ArrayList<Map<String, Object>> subscriptions = (ArrayList<Map<String, Object>>)app_metadata.get("subscriptions");
                // Each subscription with a gid adds that gid and sends its own tracking
                // dimensions, together with the birthday and gender found above.
                for (Map<String, Object> subscription: subscriptions) {
                    if (subscription.containsKey("gid")) {
                        uniqueIds.add(subscription.get("gid"));
                        String fkper = (String)subscription.get("fkper");
                        String pva = (String)subscription.get("pva");
                        TrackingManager.getInstance().trackCustomDimensions(fkper, pva, dob, gender);
                    }
                }
                // Unlike the refresh path, mCanShowSuccessView is not cleared here; the success
                // view is shown directly below anyway.
                mPaymentHandler.startAppMetadataValidation(app_metadata);
            }
            Util.setAuth0GroupIds(uniqueIds);
            break;
        }
        findViewById(R.id.providers_success_view).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the login and registration sections and lists the titles of menu groups whose external
     * id matches a stored Auth0 group id.
     */
    private void showAuth0Logout() {

        findViewById(R.id.providers_login).setVisibility(View.GONE);
        findViewById(R.id.providers_registration).setVisibility(View.GONE);

        String list = "";
        ArrayList<String> auth0GroupIds = Util.getAuth0GroupIds();
        if (auth0GroupIds != null) {
            // Ids with no matching menu group, or a null menu group list, add nothing; each id
            // adds at most one line because of the break.
            for (final String auth0_id : Util.getAuth0GroupIds()) {
                if (CoverManager.getMenuGroups() != null) {
                    for (final Group group : CoverManager.getMenuGroups()) {
                        if (group.getExternal_id().equals(auth0_id)) {
                            list += "\n•    " + group.getTitle();
                            break;
                        }
                    }
                }
            }
        }

        TextView titleTV = findViewById(R.id.providers_logout_title);
        TextView listTV = findViewById(R.id.providers_logout_description);
        // An empty list switches to the hint title and hides the description.
        if (list.length() > 0) {
            String title = getResources().getString(R.string.PAK_loggedin_list_key);
            titleTV.setText(title);

            listTV.setText(list);
            listTV.setVisibility(View.VISIBLE);
        } else {
            String title = getResources().getString(R.string.auth0_hint);
            titleTV.setText(title);
            listTV.setVisibility(View.GONE);
        }
        findViewById(R.id.providers_profile_button).setVisibility(View.VISIBLE);
        findViewById(R.id.providers_logout_list).setVisibility(View.VISIBLE);

        final TextView titleTextView = findViewById(R.id.providers_title);
        titleTextView.setText(R.string.PAK_your_account_key);
    }

    /**
     * Splits mProviders into activated ones, shown as a bullet list in the logout section, and
     * not-activated ones, shown in the recycler view.
     */
    private void showProvidersList() {
        findViewById(R.id.providers_login).setVisibility(View.GONE);
        findViewById(R.id.providers_registration).setVisibility(View.GONE);

        boolean hasActivated = false;
        boolean hasNotActivated = false;
        List<MagazineProductExtsub> notActivatedProviders = new ArrayList<>();
        String list = "";
        // Each activated provider adds "\n•    " plus its group name, so the text starts with a
        // line break.
        for (int i = 0; i<mProviders.size(); i++) {
            final MagazineProductExtsub provider = mProviders.get(i);
            if (provider.isActivated()) {
                hasActivated = true;
                list += "\n•    " + provider.getGroup_name();
            } else {
                hasNotActivated = true;
                notActivatedProviders.add(provider);
            }
        }
        if (hasActivated) {
            findViewById(R.id.providers_logout_list).setVisibility(View.VISIBLE);
            TextView listTV = findViewById(R.id.providers_logout_description);
            listTV.setText(list);
        } else {
            findViewById(R.id.providers_logout_list).setVisibility(View.GONE);
        }
        if (hasNotActivated) {
            findViewById(R.id.providers_list).setVisibility(View.VISIBLE);

            mRecyclerView = findViewById(R.id.providers_not_activated_recycler_view);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // specify an adapter
            mAdapter = new ProvidersAdapter(notActivatedProviders, this);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            findViewById(R.id.providers_list).setVisibility(View.GONE);
        }

        final TextView titleTextView = findViewById(R.id.providers_title);
        titleTextView.setText(R.string.PAK_your_account_key);
    }

    /**
     * Stores the provider and turns the shared layout into its login form; optional parts appear
     * only when the provider supplies text for them.
     */
    public void showLoginView(MagazineProductExtsub provider) {
        mSelectedProvider = provider;

        findViewById(R.id.providers_list).setVisibility(View.GONE);
        findViewById(R.id.providers_logout_list).setVisibility(View.GONE);
        findViewById(R.id.providers_login).setVisibility(View.VISIBLE);
        View registrationView =findViewById(R.id.providers_registration);
        registrationView.setVisibility(View.VISIBLE);

        TextView titleTextView = findViewById(R.id.providers_title);
        titleTextView.setText(mSelectedProvider.getLoginpage_headline());

        TextView loginTitleTextView = findViewById(R.id.providers_login_title);
        loginTitleTextView.setText(mSelectedProvider.getLoginpage_form_title());

        TextView codeTextView = findViewById(R.id.providers_login_code);
        codeTextView.setText(mSelectedProvider.getCodeName());
        EditText codeEditText = findViewById(R.id.providers_login_code_edit);
        codeEditText.setInputType(mSelectedProvider.getCodeInputType());

        // The parameter label and field appear only when a parameter name is set; login and
        // reassign use the same check to decide whether to send the parameter.
        if (mSelectedProvider.getCodeParamName() != null && !mSelectedProvider.getCodeParamName().equals("")) {
            TextView paramTextView = findViewById(R.id.providers_login_code_param);
            paramTextView.setText(mSelectedProvider.getCodeParamName());
            paramTextView.setVisibility(View.VISIBLE);

            EditText paramEditText = findViewById(R.id.providers_login_code_param_edit);
            paramEditText.setVisibility(View.VISIBLE);
            paramEditText.setInputType(mSelectedProvider.getCodeParamInputType());
        }

        TextView loginButtonTextView = findViewById(R.id.providers_login_button);
        loginButtonTextView.setText(mSelectedProvider.getLoginpage_button_label());

        // The forget-password link appears only when a URL exists, with an arrow added to its
        // label.
        if (mSelectedProvider.getForget_password_url() != null && !mSelectedProvider.getForget_password_url().equals("")) {
            TextView forgetPasswordTextView = findViewById(R.id.providers_login_forget);
            String forgetPasswordText = mSelectedProvider.getForget_password_label();
            forgetPasswordTextView.setText(forgetPasswordText + " →");
            forgetPasswordTextView.setVisibility(View.VISIBLE);
        }

        TextView descriptionTextView = findViewById(R.id.providers_login_description);
        descriptionTextView.setText(mSelectedProvider.getDescription());

        // Without a registration URL the registration section is hidden and its texts are left
        // unset.
        if (mSelectedProvider.getWebButtonUrl() == null || mSelectedProvider.getWebButtonUrl().equals("")) {
            registrationView.setVisibility(View.GONE);
            return;
        }
        registrationView.setVisibility(View.VISIBLE);

        TextView registerButtonTitleTextView = findViewById(R.id.providers_registration_title);
        registerButtonTitleTextView.setText(mSelectedProvider.getHeadline());

        TextView registerButtonDescriptionTextView = findViewById(R.id.providers_registration_description);
        registerButtonDescriptionTextView.setText(mSelectedProvider.getWebDescription());

        TextView registerButtonTextView = findViewById(R.id.providers_registration_button);
        registerButtonTextView.setText(mSelectedProvider.getWebButton());
    }

    /**
     * Opens the URL in the app's own WebViewActivity, passing it under the extra key that activity
     * reads.
     */
    private void showWebView(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("com.zenratra.startup.URL_STRING", url);
        startActivity(intent);
    }

    /**
     * Fetches the provider list on a thread pool and then shows either one login form or the whole
     * list.
     */
    private void loadProvidersList() {
        Util.startLoadingAnimation(this);
        PrintAboConnectionListProviders providers = new PrintAboConnectionListProviders(this);
        providers.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<MagazineProductExtsub>>() {
            @Override
            public void onCallFinished(String apiCall, List<MagazineProductExtsub> result, int callIdentifier) {
                Util.stopLoadingAnimation();
                mProviders = result;
                // When a group id is set but no provider matches it, neither the form nor the list
                // is shown.
                if (mGroupId != null) {
                    for (int i = 0; i<result.size(); i++) {
                        MagazineProductExtsub provider = result.get(i);
                        if (provider.getGroup_id().equals(mGroupId)) {
                            showLoginView(provider);
                            return;
                        }
                    }
                    return;
                }
                showProvidersList();
            }

            @Override
            public void onCallNeedsToBeSentAgain(String apiCall) {
                // A retry request or an aborted call only stops the animation, so the screen stays
                // empty.
                Util.stopLoadingAnimation();
            }

            @Override
            public void onCallAborted(String apiCall, boolean serverNotReachable, int callIdentifier, String errorMessage) {
                Util.stopLoadingAnimation();
            }
        });
        providers.executeOnThreadPool();
    }

}
