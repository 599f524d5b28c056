/*
 * Robolectric tests that drive the search flow through SearchActivity, SearchHotHistoryActivity,
 * SpeechSearchActivity and SearchInShopActivity. Each test selects community "c1", starts a
 * screen, acts on its views, then reads the next started intent or the activity result to see
 * which screen follows and with which extras. The private helpers read list adapters directly.
 * rows turns adapter items into strings, and shownItems builds each results row and collects its
 * title text. results opens the results screen for a keyword and returns once its dialog has
 * closed. The AppTest wait helpers keep each step in line with the screens' asynchronous loading.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.AppTest;
import com.android.control.service.ServiceManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.view.MultipleTextViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchJobsTest extends AppTest {

    /** The texts of an adapter's rows (its items' toString, or the row views' texts). */
    private static List<String> rows(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = (ListAdapter) list.getAdapter();
        // A null adapter ends the loop before getCount is called, so it yields an empty list. Each
        // entry is String.valueOf of the item, so a null item becomes the text "null".
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    /**
     * Puts the keyword in the "content" extra and returns only after the latest dialog stops
     * showing, so callers see the list as loaded. This assumes the results screen shows a dialog
     * while it loads.
     */
    private static SearchHotHistoryActivity results(String content) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchHotHistoryActivity.class);
        i.putExtra("content", content);
        SearchHotHistoryActivity a = start(SearchHotHistoryActivity.class, i);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** The item names the results list shows. */
    private static List<String> shownItems(SearchHotHistoryActivity a) {
        AdapterView<?> list = a.findViewById(R.id.search_history_listView);
        List<String> out = new ArrayList<>();
        // An invisible list counts as showing nothing, so the no-results state gives an empty list
        // and not the rows of the last search.
        if (list.getVisibility() != View.VISIBLE) return out;
        ListAdapter ad = (ListAdapter) list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Each row is built fresh with no convertView. Rows without the title view, such as
            // the banner row the results test reads at the end, are skipped, so only item names
            // are returned.
            View row = ad.getView(i, null, list);
            if (row.findViewById(R.id.item_search_text_title) != null)
                out.add(((TextView) row.findViewById(R.id.item_search_text_title)).getText().toString());
        }
        return out;
    }

    /**
     * Sends one touch event at (10,10) with down time and event time 0. The speech tests send
     * ACTION_DOWN and ACTION_UP as two calls to model holding and then releasing the button.
     */
    private static void press(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    /**
     * With c1 selected, four hot words load with 保洁 first, and typing 保洁 shows the suggestion list
     * with 日常保洁2小时. Each getBooleanExtra default is the opposite of the expected value, so an
     * absent isHot extra fails the assertion.
     */
    @Test
    public void searchScreenShowsHotWordsAndSuggestionsAndOpensResults() {
        selectCommunity("c1");
        SearchActivity a = start(SearchActivity.class);
        MultipleTextViewGroup hot = a.findViewById(R.id.search_hot_mtvg);
        until(() -> hot.getChildCount() == 4);
        assertEquals("保洁", ((TextView) hot.getChildAt(0)).getText().toString());

        ((EditText) a.findViewById(R.id.search_edit_search)).setText("保洁");
        AdapterView<?> words = a.findViewById(R.id.search_input_associate_listview);
        until(() -> words.getVisibility() == View.VISIBLE && rows(words).contains("日常保洁2小时"));

        tap(a.findViewById(R.id.search_edit_btn_search));
        Intent next = nextStarted(a);
        assertEquals(SearchHotHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("保洁", next.getStringExtra("content"));
        assertFalse(next.getBooleanExtra("isHot", true));

        // a hot word opens the results marked hot; the suggestion row opens that word
        tap(hot.getChildAt(1));
        next = nextStarted(a);
        assertEquals("空调", next.getStringExtra("content"));
        assertTrue(next.getBooleanExtra("isHot", false));
        // The suggestion row is clicked through the AdapterView with a null view. The short idle
        // lets the click handler start the next screen before its intent is read.
        words.performItemClick(null, 0, words.getAdapter().getItemId(0));
        idle(50);
        assertEquals(rows(words).get(0), nextStarted(a).getStringExtra("content"));

        // back first clears the typed word and its suggestions, and keeps the screen
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("", ((EditText) a.findViewById(R.id.search_edit_search)).getText().toString());
        assertEquals(View.GONE, words.getVisibility());
        assertFalse(a.isFinishing());
    }

    // the words searched are kept as history (newest first) and can be cleared
    @Test
    public void searchHistoryIsListedAndCleared() {
        selectCommunity("c1");
        ServiceManager sm = ServiceManager.getInstance(RuntimeEnvironment.getApplication());
        SearchActivity a = start(SearchActivity.class);
        ((EditText) a.findViewById(R.id.search_edit_search)).setText("推拿");
        tap(a.findViewById(R.id.search_edit_btn_search));
        // The keyword is stored as history asynchronously, so the test waits on ServiceManager's
        // keys before it opens a second search screen.
        until(() -> sm.getHistorySearchKeys().contains("推拿"));

        // The fresh instance lists the history saved by the first one, with the newest word at
        // index 0, and tapping it searches that word again.
        SearchActivity again = start(SearchActivity.class);
        MultipleTextViewGroup history = again.findViewById(R.id.search_history_mtvg);
        assertEquals("推拿", ((TextView) history.getChildAt(0)).getText().toString());
        tap(history.getChildAt(0));
        assertEquals("推拿", nextStarted(again).getStringExtra("content"));

        // Clearing hides the history group and also empties the keys ServiceManager keeps, not
        // just the view.
        tap(again.findViewById(R.id.search_history_btn_clear));
        assertFalse(history.isShown());
        assertTrue(ServiceManager.getInstance(again).getHistorySearchKeys().isEmpty());
    }

    // back from the results with RESULT_OK keeps the search screen, any other result closes it
    @Test
    public void resultScreenAnswerDecidesWhetherSearchStays() {
        selectCommunity("c1");
        SearchActivity a = start(SearchActivity.class);
        // No keyword is typed, yet the search button still starts the results screen. Its intent
        // is fed back with a result code, and only that code decides whether the search screen
        // finishes.
        tap(a.findViewById(R.id.search_edit_btn_search));
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        tap(a.findViewById(R.id.search_edit_btn_search));
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultsAreRefinedByKeywordAndOpenAnItem() {
        selectCommunity("c1");
        // the search banner the home feed keeps is shown at the end of a short list
        DB.saveBannerSearchData(RuntimeEnvironment.getApplication(), server.baseUrl() + "/uploads/banner.png", "http://www.shop.example/h5/ad.html");
        SearchHotHistoryActivity a = results("保洁");
        assertEquals(List.of("日常保洁2小时", "日常保洁3小时", "厨房深度保洁"), shownItems(a));
        assertTrue(screen(a).contains("服务商"));
        android.widget.ListView results = a.findViewById(R.id.search_history_listView);
        // getCount() - 1 is the banner row, the one shownItems skips because it has no title view.
        View banner = results.getAdapter().getView(results.getAdapter().getCount() - 1, null, results);
        banner.performClick();
        assertEquals("http://www.shop.example/h5/ad.html", nextStarted(a).getStringExtra("url"));

        // 关键词 tab: pick 厨房 and apply
        clickText(a.getWindow().getDecorView(), "关键词");
        AdapterView<?> grid = a.findViewById(R.id.category_details_tag_gridview);
        // k keeps the last grid cell whose text contains 厨房. The value -1 means no cell matched,
        // which the assertion rejects.
        int k = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (screen(cell).contains("厨房")) k = i;
        }
        assertTrue(k >= 0);
        grid.performItemClick(null, k, k);
        clickText(a.getWindow().getDecorView(), "确定");
        until(() -> shownItems(a).equals(List.of("厨房深度保洁")));
        // Once the filter is applied, the tab label takes the chosen word. Tapping that label, now
        // 厨房, opens the tab again so it can be reset, and the label then goes back to 关键词.
        assertEquals("厨房", ((TextView) a.findViewById(R.id.search_tabwidget_text_3)).getText().toString());

        // reset that tab
        clickText(a.getWindow().getDecorView(), "厨房");
        clickText(a.getWindow().getDecorView(), "重置");
        until(() -> shownItems(a).size() == 3);
        assertEquals("关键词", ((TextView) a.findViewById(R.id.search_tabwidget_text_3)).getText().toString());

        // open the first result, and its shop
        AdapterView<?> list = a.findViewById(R.id.search_history_listView);
        // The first data row sits after any header views, so its adapter position equals the
        // header count.
        int first = ((android.widget.ListView) list).getHeaderViewsCount();
        View row = ((ListAdapter) list.getAdapter()).getView(first, null, list);
        clickText(row, "日常保洁2小时");
        Intent next = nextStarted(a);
        assertEquals(ServicePriceDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The title opens the item's price details with id 1001. The shop name on the same row
        // opens the shop with service_id 1.
        assertEquals("1001", next.getStringExtra("id"));
        tap(row.findViewById(R.id.item_search_text_shop_name));
        next = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("service_id"));

        // the cart needs a signed-in user; the assistant button opens voice booking
        tap(a.findViewById(R.id.search_history_cart_layout));
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        tap(a.findViewById(R.id.search_history_btn_voice));
        assertEquals(SpeechAppointTechActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    // a search from the results screen, one with nothing found, sorting, and the title refresh button
    @Test
    public void researchFromResultsNothingFoundAndRefresh() throws Exception {
        selectCommunity("c1");
        SearchHotHistoryActivity a = results("保洁");
        EditText edit = a.findViewById(R.id.search_edit_search_hot);
        // A keyword with no matches shows the no-data layout with its message and hides the
        // my-shop button.
        edit.setText("不存在的服务");
        tap(a.findViewById(R.id.search_edit_btn_search_hot));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_history_nodata_bg).getVisibility());
        assertEquals("没有找到相关的服务", ((TextView) a.findViewById(R.id.no_service_text2)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btn_my_shop).getVisibility());
        // a keyword that found nothing is not kept as history
        idle(200);
        assertFalse(ServiceManager.getInstance(a).getHistorySearchKeys().contains("不存在的服务"));

        edit.setText("推拿");
        tap(a.findViewById(R.id.search_edit_btn_search_hot));
        until(() -> shownItems(a).equals(List.of("全身推拿60分钟", "足疗45分钟")));
        // sort by price, lowest first, then back to the default order
        clickText(a.getWindow().getDecorView(), "排序");
        clickText(a.getWindow().getDecorView(), "价格最低");
        until(() -> shownItems(a).equals(List.of("足疗45分钟", "全身推拿60分钟")));
        assertEquals("价格最低", ((TextView) a.findViewById(R.id.search_tabwidget_text_4)).getText().toString());
        // The sort tab is reopened through its current label, 价格最低, to choose 默认排序.
        clickText(a.getWindow().getDecorView(), "价格最低");
        clickText(a.getWindow().getDecorView(), "默认排序");
        // Real time is let pass before the refresh button is clicked. The refresh shows a dialog,
        // and once that closes the list is back in its default order.
        Thread.sleep(520);
        a.findViewById(R.id.category_history_btn_refresh).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("全身推拿60分钟", "足疗45分钟"), shownItems(a));

        // emptying the field of a screen opened with a keyword goes back to the search screen
        edit.setText("");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    // a sort chosen for one keyword is dropped when a new keyword is searched
    @Test
    public void newKeywordIsSearchedWithoutTheEarlierSort() {
        selectCommunity("c1");
        SearchHotHistoryActivity a = results("保洁");
        clickText(a.getWindow().getDecorView(), "排序");
        clickText(a.getWindow().getDecorView(), "价格最低");
        ((EditText) a.findViewById(R.id.search_edit_search_hot)).setText("推拿");
        // The new keyword is searched without the sort picked for 保洁. Both the item order and the
        // sort tab label, back to 排序, show that the sort was dropped.
        tapLoaded(a.findViewById(R.id.search_edit_btn_search_hot));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("全身推拿60分钟", "足疗45分钟"), shownItems(a));
        assertEquals("排序", ((TextView) a.findViewById(R.id.search_tabwidget_text_4)).getText().toString());
    }

    // voice search from the results screen replaces the keyword
    @Test
    public void voiceAnswerOnResultsScreenSearchesAgain() {
        selectCommunity("c1");
        SearchHotHistoryActivity a = results("保洁");
        tap(a.findViewById(R.id.search_edit_ifly_hot));
        Intent voice = nextStarted(a);
        assertEquals(SpeechSearchActivity.class.getName(), voice.getComponent().getClassName());
        // The voice screen's answer comes back as RESULT_OK with content 空调. The results screen
        // searches it and also puts it in its edit field.
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("content", "空调"));
        until(() -> shownItems(a).equals(List.of("空调清洗（挂机）", "空调维修（柜机）")));
        assertEquals("空调", ((EditText) a.findViewById(R.id.search_edit_search_hot)).getText().toString());
    }

    @Test
    public void voiceSearchOpensResultsForTheWordsHeard() {
        selectCommunity("c1");
        // The permission is granted up front, and the system property stub.iat.text gives the
        // words the voice screen treats as heard.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("stub.iat.text", "推拿");
        // With fromActivity set to SearchActivity, the voice screen opens the results itself and
        // finishes, instead of returning a result as it does in the next test.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SpeechSearchActivity.class).putExtra("fromActivity", "SearchActivity");
        SpeechSearchActivity a = start(SpeechSearchActivity.class, i);
        View speak = a.findViewById(R.id.speech_search_btn_start);
        press(speak, MotionEvent.ACTION_DOWN);
        // While the button is held, the recording container is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.speech_search_recording_container).getVisibility());
        press(speak, MotionEvent.ACTION_UP);
        until(a::isFinishing);
        Intent next = nextStarted(a);
        assertEquals(SearchHotHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("推拿", next.getStringExtra("content"));
    }

    // started for a result it answers the words; nothing heard, or no microphone permission, gives a message
    @Test
    public void voiceSearchForResultAndItsFailures() {
        SpeechSearchActivity a = start(SpeechSearchActivity.class);
        View speak = a.findViewById(R.id.speech_search_btn_start);
        press(speak, MotionEvent.ACTION_DOWN);
        // Without the microphone permission, pressing shows no recording container and requests
        // RECORD_AUDIO. nextStarted then takes whatever the press started, so the final assertNull
        // checks only later starts.
        assertEquals(View.GONE, a.findViewById(R.id.speech_search_recording_container).getVisibility());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        nextStarted(a);
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);

        press(speak, MotionEvent.ACTION_DOWN);
        press(speak, MotionEvent.ACTION_UP);
        idle(100);
        // Releasing with nothing recognised shows the toast 没有听清，请再说一遍 and keeps the screen open.
        assertEquals("没有听清，请再说一遍", lastToast());
        assertFalse(a.isFinishing());

        System.setProperty("stub.iat.text", "保洁");
        press(speak, MotionEvent.ACTION_DOWN);
        press(speak, MotionEvent.ACTION_UP);
        // Once words are heard, the screen started without fromActivity finishes with RESULT_OK
        // and content 保洁, and starts no other screen.
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("保洁", shadowOf(a).getResultIntent().getStringExtra("content"));
        assertNull(nextStarted(a));
    }

    @Test
    public void searchInsideOneShop() {
        selectCommunity("c1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchInShopActivity.class).putExtra("service_id", "1");
        SearchInShopActivity a = start(SearchInShopActivity.class, i);
        AdapterView<?> tags = a.findViewById(R.id.search_inshop_service_gridview);
        // The shop's tags load asynchronously, so the test waits for a non-empty adapter before
        // reading it.
        until(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 0);
        List<String> shown = rows(tags);
        assertTrue(shown.toString(), shown.contains("日常保洁") && shown.contains("厨房"));
        // 挂机 appears only in other shops' items, so its absence shows the tags come from shop 1
        // alone.
        assertFalse(shown.contains("挂机"));

        int k = shown.indexOf("厨房");
        tags.performItemClick(null, k, k);
        Intent next = nextStarted(a);
        assertEquals(SearchHotHistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("厨房", next.getStringExtra("content"));
        // The extra key here is "serviceId", not the "service_id" this screen was started with. It
        // carries the shop into the results search.
        assertEquals("1", next.getStringExtra("serviceId"));

        ((EditText) a.findViewById(R.id.search_inshop_edit_search)).setText("清");
        tap(a.findViewById(R.id.search_inshop_edit_btn_search));
        next = nextStarted(a);
        assertEquals("清", next.getStringExtra("content"));

        // the results stay in that shop (the other shops' 空调清洗 etc. are left out), which the shop tab shows as chosen
        SearchHotHistoryActivity r = start(SearchHotHistoryActivity.class, next);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("日常保洁2小时", "厨房深度保洁"), shownItems(r));
        assertEquals("洁净家政", ((TextView) r.findViewById(R.id.search_tabwidget_text_1)).getText().toString());
    }

}
