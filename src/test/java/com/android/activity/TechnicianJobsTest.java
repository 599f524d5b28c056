/*
 * Robolectric tests drive the technician profile screen and the technician card screen through
 * their views, then check the intents they start, the results they return and the favourites that
 * the test server records. Profile tests go through openProfile, which opens technician "501" for
 * service "1" and waits until the page has loaded. Card tests go through openCards and filter.
 * They read the activity's private lists by reflection to learn which technicians are shown. Tests
 * that follow someone sign in with login first; the guest test skips it and expects the follow to
 * be refused.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.android.AppTest;
import com.android.bean.Technician;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/** Technicians: profile page, cards. */
public class TechnicianJobsTest extends AppTest {

    private static TechnicianInfoActivity openProfile(Intent extra) {
        // putExtras runs last, so the caller's extras, such as fromService, are added on top of
        // the fixed ones, and a caller key with the same name replaces the fixed value.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TechnicianInfoActivity.class).putExtra("technicianId", "501")
                .putExtra("serviceId", "1").putExtra("supportAppointment", 1).putExtras(extra);
        TechnicianInfoActivity a = start(TechnicianInfoActivity.class, i);
        ListView prices = a.findViewById(R.id.technician_info_listview);
        // The list count includes header and footer views, so a price row exists only once the
        // count exceeds their sum; with one header and no footer, a count of 2 means one price
        // row.
        waitFor(() -> screen(a).contains("王阿姨") && prices.getCount() > prices.getHeaderViewsCount() + prices.getFooterViewsCount());
        return a;
    }

    @Test
    public void technicianProfileFollowAndOpenAnItem() {
        login("13800000001", "123456");
        selectCommunity("c1");
        TechnicianInfoActivity a = openProfile(new Intent());
        assertTrue(screen(a), screen(a).contains("0.07km") && screen(a).contains("洁净家政"));
        tap(a.findViewById(R.id.technician_info_btn_favorite));
        waitFor(() -> a.findViewById(R.id.technician_info_btn_favorite).isSelected());
        // The substring check needs user "10001"'s favourites JSON to list exactly "501" as its
        // followed technician.
        assertTrue(server.favourites("10001"), server.favourites("10001").contains("\"technicians\":[\"501\"]"));

        ListView list = a.findViewById(R.id.technician_info_listview);
        // Data rows start after the header views, so the first price sits at index
        // getHeaderViewsCount(); with one header that is position 1.
        int row = list.getHeaderViewsCount();
        assertEquals("日常保洁2小时", ((com.android.bean.Price) list.getItemAtPosition(row)).getName());
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        Intent item = startedFor(a, ServicePriceDetailsActivity.class);
        assertEquals("1001", item.getStringExtra("id"));
        // The item screen receives the whole Technician as a serializable extra, and its dwid must
        // match the profile's technician.
        assertEquals("501", ((Technician) item.getSerializableExtra("technician")).getDwid());
    }

    /** Picking a time opens the time picker for this technician; the chosen time is shown. */
    @Test
    public void technicianProfilePickATime() {
        selectCommunity("c1");
        TechnicianInfoActivity a = openProfile(new Intent());
        clickText(a.getWindow().getDecorView(), "最近可约");
        // This captures both the intent and the request code the profile used to start the picker
        // for a result.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectBuyTimeActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.requestCode);
        assertEquals("5001", pick.intent.getStringExtra("technician_id"));
        assertEquals("1", pick.intent.getStringExtra("service_id"));

        // The time built here is tomorrow at 09:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        // The picker's answer is fed straight back into the profile as a RESULT_OK result carrying
        // selectTime.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectTime", c.getTime()));
        // Calendar.MONTH is zero-based, hence the +1; if tomorrow is 3 March, the expected text is
        // "3月3日(明天) 09:00".
        assertTrue(screen(a), screen(a).contains(String.format("%d月%d日(明天) 09:00", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
    }

    /** The shop link opens the shop, or goes back to it when the profile came from there; comments open the list. */
    @Test
    public void technicianProfileShopAndComments() {
        selectCommunity("c1");
        TechnicianInfoActivity a = openProfile(new Intent());
        tap(a.findViewById(R.id.technician_info_btn_open_shop));
        assertEquals("1", startedFor(a, ServiceDetailsActivity.class).getStringExtra("service_id"));
        tap(a.findViewById(R.id.technician_info_comment_btn_layout));
        assertEquals("501", startedFor(a, CommentListActivity.class).getStringExtra("technicianId"));

        // A second profile opened with fromService true must finish itself on the shop link
        // instead of starting the shop again.
        TechnicianInfoActivity fromShop = openProfile(new Intent().putExtra("fromService", true));
        tap(fromShop.findViewById(R.id.technician_info_btn_open_shop));
        assertTrue(fromShop.isFinishing());
    }

    /** A guest's follow goes to sign-in and nothing is stored. */
    @Test
    public void technicianFollowNeedsSignIn() {
        selectCommunity("c1");
        TechnicianInfoActivity a = openProfile(new Intent());
        tap(a.findViewById(R.id.technician_info_btn_favorite));
        // The condition polls the next started intent, because the redirect to sign-in may only
        // come after the follow request has been handled.
        waitFor(() -> {
            Intent next = nextStarted(a);
            return next != null && ThirdpartyLoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The follow button stays unselected, so nothing is shown as followed.
        assertFalse(a.findViewById(R.id.technician_info_btn_favorite).isSelected());
    }

    private static TechInfoCardActivity openCards(boolean isSelection) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TechInfoCardActivity.class)
                .putExtra("isShowMenu", true).putExtra("load_recommend", true).putExtra("isSelection", isSelection);
        TechInfoCardActivity a = start(TechInfoCardActivity.class, i);
        // Both expected names must be on screen before any filter is applied.
        waitFor(() -> screen(a).contains("王阿姨") && screen(a).contains("张师傅"));
        return a;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Technician> list(TechInfoCardActivity a, String name) throws Exception {
        Field f = TechInfoCardActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (ArrayList<Technician>) f.get(a);
    }

    /** Filters the cards by the popup entry (0 all, 1 women, 2 men). */
    private static void filter(TechInfoCardActivity a, int entry) {
        clickText(a.getWindow().getDecorView(), "筛选");
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The entry index picks the popup button from this array, so only 0, 1 and 2 are valid.
        int[] ids = {R.id.tech_card_pop_btn_0, R.id.tech_card_pop_btn_1, R.id.tech_card_pop_btn_2};
        tap(pop.getContentView().findViewById(ids[entry]));
    }

    @Test
    public void technicianCardsFilterFollowAndSelect() throws Exception {
        login("13800000001", "123456");
        selectCommunity("c1");
        TechInfoCardActivity a = openCards(false);
        filter(a, 2);
        assertEquals("男性", ((android.widget.TextView) a.findViewById(R.id.tech_card_tv_sift)).getText().toString());
        ArrayList<Technician> shown = list(a, "technicianSiftList");
        assertEquals(1, shown.size());
        assertEquals("张师傅", shown.get(0).getName());

        // Select acts on the current card of the filtered list, so the profile opens for the only
        // remaining technician, "503", with its service "3".
        tap(a.findViewById(R.id.tech_card_tv_select));
        Intent info = startedFor(a, TechnicianInfoActivity.class);
        assertEquals("503", info.getStringExtra("technicianId"));
        assertEquals("3", info.getStringExtra("serviceId"));

        // Back from the profile, following acts on the same filtered card.
        tap(a.findViewById(R.id.tech_card_tv_favorite));
        // getText returns a CharSequence, so contentEquals compares its content rather than the
        // object.
        waitFor(() -> "已关注".contentEquals(((android.widget.TextView) a.findViewById(R.id.tech_card_tv_favorite)).getText()));
        assertTrue(server.favourites("10001"), server.favourites("10001").contains("\"technicians\":[\"503\"]"));
    }

    /** With a filter on, following a card and then selecting it returns that same technician. */
    @Test
    public void followThenSelectKeepsTheFilteredCard() throws Exception {
        login("13800000001", "123456");
        selectCommunity("c1");
        TechInfoCardActivity a = openCards(true);
        filter(a, 1);
        ArrayList<Technician> women = list(a, "technicianSiftList");
        assertEquals(2, women.size());
        ((ViewPager) a.findViewById(R.id.tech_card_viewpager)).setCurrentItem(1, false);
        Technician card = women.get(1);
        tap(a.findViewById(R.id.tech_card_tv_favorite));
        waitFor(() -> server.favourites("10001").contains("\"technicians\":[\"" + card.getDwid() + "\"]"));
        tap(a.findViewById(R.id.tech_card_tv_select));
        // Selecting in selection mode finishes the screen with a result instead of opening a
        // profile.
        assertTrue(a.isFinishing());
        int position = shadowOf(a).getResultIntent().getIntExtra("position", -1);
        // The returned position indexes the unfiltered technicianList, not the filtered one, so it
        // must point at the same dwid. A missing extra gives -1 and makes get throw.
        assertEquals(card.getDwid(), list(a, "technicianList").get(position).getDwid());
    }
}
