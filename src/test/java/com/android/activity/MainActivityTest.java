/*
 * Checks that the main screen, opened after community c1 is chosen, shows that community's name, a
 * category and a recommended item loaded from the test server.
 */
package com.android.activity;

import static org.junit.Assert.assertTrue;

import com.android.AppTest;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    /** The tab host's home tab shows the chosen community, its categories and recommended items from the server. */
    @Test
    public void homeTabShowsTheServersData() {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // Waits for the recommended item because it arrives asynchronously; the other texts are
        // then checked in that same screen snapshot.
        waitFor(() -> screen(main).contains("日常保洁2小时"));
        String shown = screen(main);
        assertTrue(shown, shown.contains("阳光花园") && shown.contains("家庭保洁") && shown.contains("洁净家政"));
    }
}
