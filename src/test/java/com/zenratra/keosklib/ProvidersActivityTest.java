/*
 * Robolectric tests of the providers screen against the local kiosk server. They cover the split
 * between activated and other providers, each provider's login form with its error, reassign and
 * success views, logout, state kept across recreation, and an unreachable server. They also cover
 * Auth0 mode: token activation, the profile browser and logout. Results arrive asynchronously, so
 * each test polls the views through KioskHost helpers instead of waiting on calls.
 */
package com.zenratra.keosklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.*;
import com.auth0.android.provider.*;
import com.auth0.android.result.Credentials;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.newstorefront.ProvidersActivity;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

public class ProvidersActivityTest extends KioskHost {

    private final Context app = RuntimeEnvironment.getApplication();
    private SecureCredentialsManager manager;
    private Credentials credentials;

    private void openForm(String groupId) {
        // Opening with a group id leads straight to that provider's form. This returns once the
        // login view is visible.
        a = open(ProvidersActivity.EXTRA_GROUP_ID, groupId);
        waitFor(() -> shown(R.id.providers_login));
    }

    private List<String> rows() {
        // Counts only the rows the RecyclerView has laid out as children.
        ViewGroup list = a.findViewById(R.id.providers_not_activated_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private EditText edit(int id, String text) {
        EditText editText = a.findViewById(id);
        editText.setText(text);
        return editText;
    }

    /**
     * Fills the param field, then the code field, and submits. It waits for the loading indicator
     * to go away before checking which view came up.
     */
    private void login(String code, String codeParam, int viewShown) {
        edit(R.id.providers_login_code_param_edit, codeParam);
        edit(R.id.providers_login_code_edit, code);
        click(R.id.providers_login_button);
        waitFor(() -> !loading());
        assertTrue(shown(viewShown));
    }

    private void activate(String code, String providerId, String name) {
        // Links a code directly through PaymentHandler, bypassing the form. The wait covers the
        // screen moving the provider from the list into the logout description.
        PaymentHandler.getInstance(() -> a).startProviderPrintAboValidation(code, null, providerId, false);
        waitFor(() -> text(R.id.providers_logout_description).contains(name) && !rows().contains(name));
    }

    @Test
    public void listShowsActivatedProvidersApartFromTheOthers() {
        a = open(null, null);
        // Each test resets the server, so all three providers in the data start unactivated.
        waitFor(() -> rows().size() == 3);
        assertEquals("Your account", text(R.id.providers_title));
        activate("WR-7", "p-review", "Weekly Review");
        // Each activated name is added as a newline, a bullet, four spaces and the name.
        assertEquals("\n•    Weekly Review", text(R.id.providers_logout_description));
        // The activated provider leaves the list, and the other two keep their order.
        assertEquals(List.of("Daily Courier", "Garden Monthly"), rows());
    }

    private void tapFirstRow() {
        a = open(null, null);
        waitFor(() -> rows().size() == 3);
        ((ViewGroup) a.findViewById(R.id.providers_not_activated_recycler_view)).getChildAt(0).performClick();
    }

    @Test
    public void tapOrGroupIdOpensTheProvidersForm() {
        // The first row's form takes a numeric code and shows a code parameter field and a
        // registration button.
        tapFirstRow();
        assertEquals("Daily Courier subscribers", text(R.id.providers_title));
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit(R.id.providers_login_code_edit, "").getInputType());
        assertEquals("Postcode", text(R.id.providers_login_code_param));
        assertEquals("Subscribe", text(R.id.providers_registration_button));

        // Opened by group id instead of a tap. This provider's code is a password, and the form
        // has no code parameter field, forgot link or registration.
        openForm("g-weekly");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(R.id.providers_login_code_edit, "").getInputType());
        assertFalse(shown(R.id.providers_login_code_param_edit) || shown(R.id.providers_login_forget) || shown(R.id.providers_registration));
    }

    @Test
    public void loginWithCodeShowsServerErrorsThatOkDismissesThenSuccess() {
        openForm("g-daily");
        // An empty code still goes to the server, and the test expects the message that comes
        // back.
        login("", null, R.id.providers_error_view);
        assertEquals("Please enter your code.", text(R.id.providers_error_text));
        click(R.id.providers_error_ok_button);
        // This code and param pair is refused; the param is corrected further down.
        login("1001", "99999", R.id.providers_error_view);
        assertEquals("The code is not valid.", text(R.id.providers_error_text));
        click(R.id.providers_error_ok_button);
        assertFalse(shown(R.id.providers_error_view));
        // IME_ACTION_GO on the param field submits just like the login button, reusing the code
        // already typed.
        edit(R.id.providers_login_code_param_edit, "10115").onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> shown(R.id.providers_success_view));
        click(R.id.providers_success_button);
        // The success button finishes the activity. Reopening must list the provider as activated,
        // so the server kept the link.
        assertTrue(a.isFinishing());
        a = open(null, null);
        waitFor(() -> text(R.id.providers_logout_description).equals("\n•    Daily Courier"));
    }

    @Test
    public void codeOfAnotherDeviceCanBeReassigned() {
        openForm("g-daily");
        // This code belongs to another device, so the error view comes with its reassign and
        // cancel buttons.
        login("1002", "80331", R.id.providers_error_button_container);
        // Cancel only hides the error, so the same login gets the same answer again.
        click(R.id.providers_error_cancel_button);
        assertFalse(shown(R.id.providers_error_view));
        login("1002", "80331", R.id.providers_error_button_container);
        assertEquals("Daily Courier subscribers", text(R.id.providers_error_title));
        assertEquals("This code is already in use.", text(R.id.providers_error_text_headline));
        assertTrue(text(R.id.providers_error_text2).startsWith(" It is linked to another device;"));
        // Reassign sends the same code again with reassign set, and the server accepts it.
        click(R.id.providers_error_reassign_button);
        waitFor(() -> shown(R.id.providers_success_view));
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheProvidersPages() {
        openForm("g-daily");
        click(R.id.providers_registration_button);
        // Registration and the forgot link each start an activity; the first one started is the
        // registration page, carrying its URL in the extra that WebViewActivity reads.
        assertEquals("http://localhost/courier/subscribe", shadowOf(a).getNextStartedActivity().getStringExtra("com.zenratra.startup.URL_STRING"));
        click(R.id.providers_login_forget);
        // Feeds the forgot-password intent to a real WebViewActivity to check that it loads that
        // URL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The WebView is the only child that WebViewActivity puts in the content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/courier/lost-number", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void logoutAsksThenLogsEveryActivatedProviderOut() {
        a = open(null, null);
        activate("WR-7", "p-review", "Weekly Review");
        activate("GM-1", "p-garden", "Garden Monthly");
        // The negative button leaves both providers linked. The positive press must then log out
        // every linked provider.
        logout(DialogInterface.BUTTON_NEGATIVE);
        logout(DialogInterface.BUTTON_POSITIVE);
        // All three rows being back means every provider was logged out, and the logout list is
        // then hidden.
        waitFor(() -> rows().size() == 3);
        assertFalse(shown(R.id.providers_logout_list));
    }

    @Test
    public void recreatedScreenKeepsTheChosenFormAndTypedCode() {
        tapFirstRow();
        edit(R.id.providers_login_code_edit, "1001");
        edit(R.id.providers_login_code_param_edit, "10115");
        // recreate() rebuilds the activity from its saved instance state; the chosen form and the
        // typed values must survive.
        a = controller.recreate().get();
        waitFor(() -> text(R.id.providers_title).equals("Daily Courier subscribers"));
        assertEquals("1001", text(R.id.providers_login_code_edit));
        assertEquals("10115", text(R.id.providers_login_code_param_edit));
    }

    @Test
    public void unreachableServerStopsLoadingAndCloseStillWorks() {
        // Nothing answers at this address, and the test expects a ConnectException.
        AppConfig.getInstance().setServerUrl("http://localhost:1");
        a = open(null, null);
        // The failed providers call must still remove the loading indicator.
        waitFor(() -> !loading());
        PaymentHandler.getInstance(() -> a).startLogout("p-review");
        // The abort reaches the screen as a validation error whose text names the exception.
        waitFor(() -> shown(R.id.providers_error_view));
        assertTrue(text(R.id.providers_error_text).contains("ConnectException"));
        click(R.id.providers_close_button);
        assertTrue(a.isFinishing());
    }

    // Auth0 mode, signed in: credentials from the Auth0 stand-in, saved through the SDK.
    private void signIn() throws Exception {
        // Auth0 mode is on for this test only; KioskHost switches it off before the next test.
        AppConfig.getInstance().setUseAuth0(true);
        Auth0 auth0 = new Auth0(app);
        auth0.setOIDCConformant(true);
        AuthenticationAPIClient client = new AuthenticationAPIClient(auth0);
        // Synchronously exchanges a refresh token with the local Auth0 endpoints for credentials.
        credentials = client.renewAuth("refresh-anna").execute();
        manager = new SecureCredentialsManager(app, client, new SharedPreferencesStorage(app));
        // Stored through SecureCredentialsManager, which relies on the key store class that
        // startStubs registers.
        manager.saveCredentials(credentials);
    }

    private void addBrowser(String packageName, boolean customTabs) throws Exception {
        // Makes the package manager report this package for http VIEW intents and, if customTabs
        // is set, a service that answers the Custom Tabs action.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
        if (customTabs) {
            ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
            packageManager.addServiceIfNotPresent(service);
            packageManager.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    private void activateAuth0() {
        // Opens the screen with the id token, then waits until the server has recorded Auth0
        // groups for some device.
        a = open(ProvidersActivity.EXTRA_ID_TOKEN, credentials.getIdToken());
        waitFor(() -> !server.auth0Groups().isEmpty());
    }

    @Test
    public void idTokenActivatesTheSubscriptions() throws Exception {
        signIn();
        activateAuth0();
        assertTrue(shown(R.id.providers_success_view));
        // The server keeps one set of groups per device; its only entry must hold the token's two
        // groups.
        assertEquals(Set.of("g-sport", "g-weekly"), server.auth0Groups().values().iterator().next());
        // The app stores the ids as a list, in this order.
        assertEquals(List.of("g-sport", "g-weekly"), Util.getAuth0GroupIds());
        // The token's data must have produced a custom-dimensions line from TrackingManager.
        assertTrue(ShadowLog.getLogsForTag("tracking").stream()
                .anyMatch(log -> log.msg.equals("dimensions fkper=F-101 pva=PVA-2 dob=1990-04-01 gender=f")));
    }

    @Test
    public void accountViewListsTheSubscribedGroupsOrTheHint() throws Exception {
        signIn();
        Util.setAuth0GroupIds(new ArrayList<>(List.of("g-weekly", "g-daily")));
        // Group names come from CoverManager, which loads at app start; the description lists them
        // in the order of the stored ids.
        waitFor(() -> CoverManager.getMenuGroups() != null);
        a = open(null, null);
        assertEquals("\n•    Weekly Review\n•    Daily Courier", text(R.id.providers_logout_description));
        assertTrue(shown(R.id.providers_profile_button));
        // With no stored group ids, the account view shows the Auth0 hint instead.
        Util.setAuth0GroupIds(null);
        a = open(null, null);
        assertEquals(a.getString(R.string.auth0_hint), text(R.id.providers_logout_title));
    }

    @Test
    public void profileOpensTheBrowserAndRenewsTheTokenOnReturn() throws Exception {
        signIn();
        addBrowser("org.example.browser", true);
        Util.setAuth0GroupIds(null);
        a = open(null, null);
        click(R.id.providers_profile_button);
        // The browser is started asynchronously, hence the peek in a poll before the get.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals("org.example.browser", browser.getPackage());
        // The address is the profile resource string followed by the access token.
        assertEquals(a.getString(R.string.com_auth0_profile) + credentials.getAccessToken(), browser.getDataString());
        // Pausing and resuming stands for coming back from the browser; after that the test
        // expects the groups to be validated again and listed.
        controller.pause().resume();
        waitFor(() -> !server.auth0Groups().isEmpty() && text(R.id.providers_logout_description).contains("Sport Today"));
    }

    @Test
    public void bestBrowserIsTheDefaultWithCustomTabsElseChrome() throws Exception {
        a = open(null, null);
        // The expected winners: a browser without Custom Tabs loses to one with them, the chrome
        // package beats another Custom Tabs browser, and re-adding the first package with tabs
        // makes it win.
        addBrowser("org.plain.browser", false);
        addBrowser("org.other.browser", true);
        assertEquals("org.other.browser", a.getBestBrowserPackage(a));
        addBrowser("com.android.chrome", true);
        assertEquals("com.android.chrome", a.getBestBrowserPackage(a));
        addBrowser("org.plain.browser", true);
        assertEquals("org.plain.browser", a.getBestBrowserPackage(a));
    }

    @Test
    public void auth0LogoutDropsSubscriptionsAndCredentialsAfterYes() throws Exception {
        signIn();
        addBrowser("org.example.browser", true);
        activateAuth0();
        // Reopened without the token, so only the account view with its logout remains.
        a = open(null, null);
        logout(DialogInterface.BUTTON_NEGATIVE);
        logout(DialogInterface.BUTTON_POSITIVE);
        // A successful auth0/logout makes PaymentHandler clear the stored ids, and the server
        // drops the device's groups.
        waitFor(() -> server.auth0Groups().isEmpty() && Util.getAuth0GroupIds() == null);
        // The SDK's logout goes through its AuthenticationActivity.
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Simulates the browser returning to the app's callback URI, which completes the SDK
        // logout and must leave no valid credentials.
        WebAuthProvider.resume(new Intent(Intent.ACTION_VIEW, Uri.parse("keosk://localhost/android/com.zenratra.keosklib/callback")));
        assertFalse(manager.hasValidCredentials());
    }
}
