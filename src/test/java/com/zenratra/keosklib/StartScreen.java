/*
 * Prints the texts a kiosk screen shows: once the screen is opened and waitFor sees loading()
 * false, print walks the window's view tree depth-first, each parent before its children.
 */
package com.zenratra.keosklib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.cover.newstorefront.ProvidersActivity;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Test;

// The start (README; a plain `mvn test` skips it): opens ProvidersActivity with -Dgroup_id or -Did_token
// (and -Dauth0=true) and prints the texts the screen shows.
public class StartScreen extends KioskHost {

    @Test
    public void start() {
        // Boolean.getBoolean is true only for a property equal to "true" (case ignored); an unset
        // property gives false.
        AppConfig.getInstance().setUseAuth0(Boolean.getBoolean("auth0"));
        String token = System.getProperty("id_token");
        // An id_token, when set, wins over group_id; with neither set, null goes in as the group
        // id.
        a = open(token != null ? ProvidersActivity.EXTRA_ID_TOKEN : ProvidersActivity.EXTRA_GROUP_ID,
                token != null ? token : System.getProperty("group_id"));
        waitFor(() -> !loading());
        print(a.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also requires every ancestor to be visible, so texts inside hidden containers
        // are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
