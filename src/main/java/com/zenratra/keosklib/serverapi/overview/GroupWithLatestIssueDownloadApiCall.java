/*
 * Calls the "groups" endpoint and has Gson map the JSON array it returns to Group objects. Gson
 * fills external_id and title by field name without setters, so these names must match the JSON
 * keys.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.List;

/**
 * Loads the kiosk's menu groups.
 */
public class GroupWithLatestIssueDownloadApiCall extends AbstractGenericAPICall<List<GroupWithLatestIssueDownloadApiCall.Group>> {

    public GroupWithLatestIssueDownloadApiCall(Context context) {
        super(context, "groups");
    }

    public static class Group {
        private String external_id;
        private String title;

        public String getExternal_id() {
            return external_id;
        }

        public String getTitle() {
            return title;
        }
    }
}
