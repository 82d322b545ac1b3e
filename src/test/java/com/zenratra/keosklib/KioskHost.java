/*
 * The base class for the Robolectric tests. The static KioskServer lives for the whole JVM and is
 * reset before each test, and the Auth0 endpoints are started only once. The helpers open
 * ProvidersActivity with one extra and poll until asynchronous results arrive. waitFor advances
 * both the main looper and real time, because API calls run on pool threads and post their results
 * back to the main thread.
 */
package com.zenratra.keosklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenratra.keosklib.cover.newstorefront.ProvidersActivity;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreStandIn;
import standin.KioskServer;

// The host's part for the start and the tests (Robolectric plays Android): runs the stand-ins of stubs/
// (a fresh kiosk server for each test), points AppConfig at it and opens ProvidersActivity.
@RunWith(RobolectricTestRunner.class)
public abstract class KioskHost {

    private static final String DATA = "stubs/kiosk.json";
    protected static KioskServer server;
    private static boolean sAuth0Started;
    protected ActivityController<ProvidersActivity> controller;
    protected ProvidersActivity a;

    // Before the app starts (it loads its menu groups then), the stand-ins run; each test gets fresh state.
    @BeforeClass
    public static void startStubs() throws Exception {
        // JUnit runs @BeforeClass once per test class, so this static guard keeps the server and
        // the key-store registration to once per JVM.
        if (server == null) {
            server = new KioskServer(DATA, 0);
            AndroidKeyStoreStandIn.register();
        }
        AppConfig.getInstance().setServerUrl(server.url());
    }

    @Before
    public void resetStubs() throws Exception {
        // Some tests switch Auth0 mode on; it is reset here so each test starts in code mode.
        AppConfig.getInstance().setUseAuth0(false);
        server.reset();
        if (!sAuth0Started) {
            // Started once per JVM, like the server.
            KioskServer.startAuth0(RuntimeEnvironment.getApplication().getString(R.string.com_auth0_domain), DATA);
            sAuth0Started = true;
        }
    }

    @After
    public void closeScreen() {
        close();
        // Undoes tests that point AppConfig somewhere else, such as the unreachable address.
        AppConfig.getInstance().setServerUrl(server.url());
    }

    private void close() {
        if (controller != null) {
            // Ends the previous screen's lifecycle before another one opens.
            controller.pause().stop().destroy();
        }
    }

    protected ProvidersActivity open(String extra, String value) {
        close();
        // A null extra name is passed through as it is; tests call open(null, null) for the plain
        // list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvidersActivity.class).putExtra(extra, value);
        // setup() runs create, start and resume and makes the activity visible, so the layout
        // exists when this returns.
        controller = Robolectric.buildActivity(ProvidersActivity.class, intent).setup();
        return controller.get();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-looper tasks due within 20 ms of simulated time, which delivers posted
            // API results. Then it sleeps 5 ms of real time so pool threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(5_000_000);
        }
    }

    // Util's loading indicator stands over the layout while a call runs.
    protected boolean loading() {
        // The content frame holds the layout. A second child means the ProgressBar from
        // Util.startLoadingAnimation is still attached.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 1;
    }

    protected boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        a.findViewById(id).performClick();
    }

    protected void logout(int dialogButton) {
        // Opens the confirmation dialog, then presses the given button, for example
        // BUTTON_NEGATIVE to dismiss it.
        click(R.id.providers_logout_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
    }
}
