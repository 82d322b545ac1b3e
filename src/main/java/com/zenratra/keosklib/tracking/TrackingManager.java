/*
 * A singleton created eagerly. Each tracking call formats all its arguments into one debug line
 * under the "tracking" tag, and the tests read these lines back through ShadowLog.
 */
package com.zenratra.keosklib.tracking;

import com.zenratra.keosklib.util.Log;

/**
 * Stand-in for the analytics backend, which can't be had here: each event and custom dimension
 * that would be sent is written through util.Log instead.
 */
public class TrackingManager {

    public enum TrackingEventType {
        PAK_CLOSE_CLICK, PAK_LOGIN_CLICK, PAK_LOGOUT_CLICK, PAK_PASSWORDRESET_CLICK, PAK_PROFILE_CLICK, PAK_REGISTER_CLICK
    }

    private static final String TAG = "tracking";
    private static final TrackingManager sInstance = new TrackingManager();

    public static TrackingManager getInstance() {
        return sInstance;
    }

    public void trackEvent(TrackingEventType type, String label, int value, String groupId) {
        Log.d(TAG, "event " + type + " label=" + label + " value=" + value + " group=" + groupId);
    }

    /**
     * Null arguments print as "null". The order of the arguments fixes the exact text the tests
     * match.
     */
    public void trackCustomDimensions(String fkper, String pva, String dob, String gender) {
        Log.d(TAG, "dimensions fkper=" + fkper + " pva=" + pva + " dob=" + dob + " gender=" + gender);
    }
}
