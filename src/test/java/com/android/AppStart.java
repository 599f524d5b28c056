/*
 * A Robolectric run that walks the app as a new user would and prints what each screen shows
 * instead of asserting on it. Using AppTest's StubServer and reset singletons, it starts the
 * launcher and reports whether the launcher goes on to another screen. It then grants permissions,
 * accepts the terms in GuideActivity1, browses without signing in and follows each started Intent
 * into the next activity. From the main screen it opens the location picker and picks the first
 * nearby community. It then taps each bottom tab and two home buttons, printing the window each
 * time.
 */
package com.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.activity.GuideActivity1;
import com.android.activity.WelcomeActivity;
import com.android.daojia.R;
import com.android.data.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start runner, run on demand only: {@code mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 * Does the host's part: starts the stand-in server in-process (AppTest), launches the launcher screen and prints what
 * it shows (the signature alert, as this build has no official signing certificate), then goes on behind that gate
 * as a first run does (privacy terms, "look around", located community, home) and prints each screen the app starts,
 * the location picker the home title opens, and each of the main screen's tabs. It taps only what a user would.
 */
public class AppStart extends AppTest {
    @Test
    public void run() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        print("WelcomeActivity (launcher)", welcome);
        // Gives the launcher's delayed posts two and a half seconds, so that anything it starts is
        // recorded before nextStarted looks.
        idle(2500);
        System.out.println("  next screen: " + (nextStarted(welcome) == null ? "none, the app stops at the alert"
                + " (dismissing it ends the process)" : nextStarted(welcome)));

        System.out.println("\n-- behind the signature gate: a first run --");
        // the user allows location, storage and phone state when asked (the location stand-in has no fix set: IP city)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
        GuideActivity1 guide = start(GuideActivity1.class);
        print("GuideActivity1", guide);
        System.out.println("  tap: 同意, then 随便逛逛");
        clickInDialog("同意");
        clickText(guide.getWindow().getDecorView(), "随便逛逛");
        // Peeking leaves the intent in place for follow, which takes it with nextStarted.
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        System.out.println("  located and entered: " + DB.getSelectedCommunity(guide).getCommunity().getName());
        Activity main = follow(guide);

        System.out.println("  tap: the community name in the home title");
        tap(main.findViewById(R.id.main_home_tv_city));
        Activity location = follow(main);
        View nearby = location.findViewById(R.id.location_status_list_layout);
        // findViewById returns the first matching row under the nearby list, so the pick is
        // whichever community comes first there.
        String pick = ((TextView) nearby.findViewById(R.id.location_community_name)).getText().toString();
        System.out.println("  tap: " + pick);
        clickText(nearby, pick);
        // The picker closes itself after a choice; MainActivity was never rebuilt, so main is
        // still the screen in use.
        waitFor(location::isFinishing);
        System.out.println("  back on MainActivity");

        int[] tabs = {R.id.main_tab_home, R.id.main_tab_market, R.id.main_tab_cart, R.id.main_tab_order, R.id.main_tab_me};
        for (int id : tabs) {
            tap(main.findViewById(id));
            print("MainActivity, tab " + ((TextView) main.findViewById(id)).getText(), main);
        }
        for (int id : new int[]{R.id.main_home_btn_category, R.id.main_home_btn_technician}) {
            // Returning to the home tab before each button puts the run back on the page where the
            // buttons are.
            tap(main.findViewById(R.id.main_tab_home));
            tap(main.findViewById(id));
            // substring(14) drops the fixed main_home_btn_ prefix, so main_home_btn_category
            // prints as category.
            print("MainActivity, " + main.getResources().getResourceEntryName(id).substring(14) + " page (from the home tab)", main);
        }
    }

    /** Starts the screen the given one started, prints it, and returns it. */
    private static Activity follow(Activity from) {
        Intent next = nextStarted(from);
        // The child is built from the very intent the previous screen sent, extras included, and
        // setup brings it to the resumed state.
        Activity a = Robolectric.buildActivity(activityClass(next), next).setup().get();
        print(a.getClass().getSimpleName() + " " + (next.getExtras() == null ? "" : next.getExtras()), a);
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the screen settle (replies in, nothing changing for 600 ms, at most 10 s) and prints its texts and any dialog. */
    private static void print(String title, Activity a) {
        String last = null;
        long end = System.currentTimeMillis() + 10000;
        // Samples every 300 ms and stops after two equal readings in a row (about 600 ms without
        // change) or at the 10 s limit, keeping the last reading.
        for (int same = 0; same < 2 && System.currentTimeMillis() < end; ) {
            idle(300);
            String now = screen(a);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        System.out.println("\n== " + title + " ==\n  " + last);
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d == null ? null : d.getContext();
        while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
        if (c == a && d.isShowing()) {
            String shown = screen(d);
            if (shown.length() > 0) System.out.println("  [dialog] " + shown);
        }
    }
}
