/*
 * Keeps the kiosk's menu groups in one static field that a single asynchronous server call fills.
 * Readers get null until a call succeeds. A failed call only logs, so the field keeps whatever
 * value it had before.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall.Group;
import com.zenratra.keosklib.util.Log;

import java.util.List;

public class CoverManager {

    private static List<Group> sMenuGroups;

    // The kiosk's menu groups, or null until they are loaded.
    public static List<Group> getMenuGroups() {
        return sMenuGroups;
    }

    public static void loadMenuGroups(Context context) {
        GroupWithLatestIssueDownloadApiCall call = new GroupWithLatestIssueDownloadApiCall(context);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<Group>>() {
            @Override
            public void onCallFinished(String apiCall, List<Group> result, int callIdentifier) {
                // Runs on the main thread, because AbstractGenericAPICall posts its listener
                // callbacks there.
                sMenuGroups = result;
            }

            @Override
            public void onCallAborted(String apiCall, boolean serverNotReachable, int callIdentifier, String errorMessage) {
                Log.d("CoverManager", "menu groups not loaded: " + errorMessage);
            }
        });
        // Returns at once. Each loadMenuGroups sends a fresh request, and whichever request
        // finishes last sets the field.
        call.executeOnThreadPool();
    }
}
