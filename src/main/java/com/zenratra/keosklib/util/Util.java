/*
 * Process-wide static state: one loading indicator view and the list of Auth0 group ids that
 * PaymentHandler clears after a successful Auth0 logout.
 */
package com.zenratra.keosklib.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class Util {

    private static View sLoadingView;
    private static ArrayList<String> sAuth0GroupIds;

    // Shows a loading indicator over the activity's screen until stopLoadingAnimation().
    public static void startLoadingAnimation(Activity activity) {
        // Removes any earlier indicator first, so at most one is ever tracked.
        stopLoadingAnimation();
        sLoadingView = new ProgressBar(activity);
        activity.addContentView(sLoadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    // May be called from any thread.
    public static void stopLoadingAnimation() {
        View loadingView = sLoadingView;
        // Cleared before the removal is posted, so a second stop call does nothing and cannot
        // remove an indicator started in between.
        sLoadingView = null;
        if (loadingView != null) {
            // Posting to the view runs the removal on its UI thread, which is what lets
            // stopLoadingAnimation be called from any thread.
            loadingView.post(() -> ((ViewGroup) loadingView.getParent()).removeView(loadingView));
        }
    }

    public static ArrayList<String> getAuth0GroupIds() {
        return sAuth0GroupIds;
    }

    public static void setAuth0GroupIds(ArrayList<String> auth0GroupIds) {
        sAuth0GroupIds = auth0GroupIds;
    }
}
