/*
 * Robolectric tests for the actions on a service item page and for the screens those actions lead
 * to: buying, picking a time or technician, favouriting, the similar and history lists, video
 * playback and the full-screen photo viewer. openItem starts the item page by price id and waits
 * for the provider line ("此服务由…"), which appears only once the item data has arrived. Most actions
 * are checked by the next started intent, by dialog text or by the last toast. Favourites are
 * checked against the test server's stored list for user 10001. photos and page build the photo
 * viewer's input files and find one of its pages to long-press.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.AppTest;
import com.android.bean.ShareData;
import com.android.bean.Technician;
import com.android.daojia.R;
import com.android.view.simpletouchimageview.MyPhotoView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** Item page actions: buy now, time/technician, favourite, similar/history, video, photos. */
public class ItemActionJobsTest extends AppTest {

    private static ServicePriceDetailsActivity openItem(String priceId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServicePriceDetailsActivity.class).putExtra("id", priceId);
        ServicePriceDetailsActivity a = start(ServicePriceDetailsActivity.class, i);
        waitFor(() -> screen(a).contains("此服务由"));
        return a;
    }

    /**
     * Item 1003 belongs to shop 1 and its buy button reads "快速预约". Tapping it starts the buy page
     * for a result with request code 101, passing both the shop id and the price id.
     */
    @Test
    public void buyNowOpensTheBuyPageForTheItem() {
        login("13800000001", "123456");
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1003");
        assertEquals("快速预约", ((TextView) a.findViewById(R.id.sp_details_layout_buy)).getText().toString());
        tap(a.findViewById(R.id.sp_details_layout_buy));
        // The buy page is started for a result, so the shadow's for-result record is read, which
        // also exposes the request code.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BuyActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        assertEquals("1", next.intent.getStringExtra("service_id"));
        assertEquals("1003", next.intent.getStringExtra("priceId"));
    }

    /** Buying below the shop's minimum asks first; "就买这个" buys anyway. A guest is asked to sign in. */
    @Test
    public void buyingChecksSignInAndTheShopMinimum() {
        selectCommunity("c1");
        ServicePriceDetailsActivity guest = openItem("2001");
        tap(guest.findViewById(R.id.sp_details_layout_buy));
        // A guest gets a sign-in prompt in a dialog, and no screen is started.
        assertTrue(dialogText().contains("请先登录再继续下单"));
        assertEquals(null, nextStarted(guest));
        // Finished so the signed-in run below works on a fresh page with the login applied.
        guest.finish();

        login("13800000001", "123456");
        ServicePriceDetailsActivity a = openItem("2001");
        assertEquals("立即购买", ((TextView) a.findViewById(R.id.sp_details_layout_buy)).getText().toString());
        tap(a.findViewById(R.id.sp_details_layout_buy));
        // Item 2001 is below the shop's 20-yuan minimum; the dialog states the 18-yuan gap, so the
        // item costs 20 − 18 = 2 yuan.
        assertTrue(dialogText(), dialogText().contains("该店铺需满20元起购，还差18元即可下单哦"));
        // Choosing to buy anyway goes on to the buy page with this price id despite the minimum.
        clickInDialog("就买这个");
        assertEquals("2001", startedFor(a, BuyActivity.class).getStringExtra("priceId"));
    }

    @Test
    public void pickedTechnicianAndTimeGoToTheBuyPage() {
        login("13800000001", "123456");
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1003");
        // For a shop whose technicians can be chosen, the latest-available row opens the
        // technician picker. The picker gets the shop id and a request string that carries this
        // price id and quantity 1.
        clickText(a.getWindow().getDecorView(), "最近可约");
        Intent pick = startedFor(a, SelectServicePersonActivity.class);
        assertEquals("1", pick.getStringExtra("service_id"));
        assertTrue(pick.getStringExtra("technician_request_data"), pick.getStringExtra("technician_request_data").contains("&priceId=1003&quantity=1"));

        // Builds the picker's answer: tomorrow at 10:30, plus a technician parsed from JSON. The
        // answer is delivered as the result of that very intent, so the page matches it to its own
        // request.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 30);
        Technician tech = new Gson().fromJson("{\"dwid\":\"501\",\"technicianId\":\"5001\",\"name\":\"王阿姨\",\"sex\":\"女\"}", Technician.class);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectTime", c.getTime()).putExtra("technician", tech));
        // The page shows the time as month and day followed by "(明天)" for tomorrow. Calendar
        // months count from zero, hence the +1: if tomorrow falls in June, MONTH is 5 and the
        // label starts with 6月.
        assertTrue(screen(a), screen(a).contains(String.format("%d月%d日(明天) 10:30", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

        tap(a.findViewById(R.id.sp_details_layout_buy));
        Intent buy = startedFor(a, BuyActivity.class);
        // The buy page receives the technician's dwid, 501, not its technicianId, 5001.
        assertEquals("501", buy.getStringExtra("techId"));
        // The suffix check shows the picked 10:30 survives with seconds and milliseconds at zero,
        // whatever date format precedes it.
        assertTrue(buy.getStringExtra("appointTime"), buy.getStringExtra("appointTime").endsWith("10:30:00.000"));
    }

    /** A shop whose technicians cannot be chosen opens the time picker instead, with its appointment tips. */
    @Test
    public void shopWithoutTechnicianChoiceOpensTheTimePicker() {
        login("13800000001", "123456");
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1005");
        clickText(a.getWindow().getDecorView(), "最近可约");
        // Item 1005 belongs to shop 2, whose technicians cannot be chosen, so the time picker
        // opens. The default of true in the check makes a missing extra fail the assertion.
        Intent pick = startedFor(a, SelectBuyTimeActivity.class);
        assertEquals("2", pick.getStringExtra("service_id"));
        assertFalse(pick.getBooleanExtra("isCanChooseTechnician", true));
    }

    @Test
    public void favouriteAndUnfavouriteAnItem() {
        login("13800000001", "123456");
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1003");
        tap(a.findViewById(R.id.f_sp_details_btn_favorite));
        // The first tap favourites the item; after the toast, the server holds exactly 1003 in the
        // user's price favourites.
        waitFor(() -> "已关注".equals(lastToast()));
        assertTrue(server.favourites("10001"), server.favourites("10001").contains("\"prices\":[\"1003\"]"));
        // A second tap on the same button toggles back and leaves the server's list empty.
        tap(a.findViewById(R.id.f_sp_details_btn_favorite));
        waitFor(() -> "已取消关注".equals(lastToast()));
        assertTrue(server.favourites("10001").contains("\"prices\":[]"));
    }

    /** A guest tapping favourite is sent to sign in. */
    @Test
    public void favouriteNeedsSignIn() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1003");
        tap(a.findViewById(R.id.f_sp_details_btn_favorite));
        startedFor(a, ThirdpartyLoginActivity.class);
        // The guest is sent away before anything is stored, so the server's list stays empty.
        assertTrue(server.favourites("10001").contains("\"prices\":[]"));
    }

    @Test
    public void similarItemsListOpensAnItem() {
        selectCommunity("c1");
        ServicePriceDetailsActivity item = openItem("1001");
        // The "more" button passes the current price id to the similar-items list.
        tap(item.findViewById(R.id.f_sp_details_other_btn_more));
        Intent more = startedFor(item, PriceSimilarActivity.class);
        assertEquals("1001", more.getStringExtra("priceId"));

        // The captured intent is used to start the list itself, so it gets the same extras the
        // item page sent.
        PriceSimilarActivity a = start(PriceSimilarActivity.class, more);
        waitFor(() -> screen(a).contains("日常保洁3小时"));
        // findViewById returns the first service row, which for item 1001 is its sibling 1002.
        View row = a.findViewById(R.id.item_service_layout);
        tap(row);
        assertEquals("1002", startedFor(a, ServicePriceDetailsActivity.class).getStringExtra("id"));
    }

    /** History lists the items the user opened; clearing it empties it on the server and closes the screen. */
    @Test
    public void browsingHistoryShowsOpenedItemsAndClears() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Opening and closing item 1004 as the signed-in user gives the history something to list.
        openItem("1004").finish();
        // isHistory turns the similar-items screen into the browsing history, titled "浏览历史".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PriceSimilarActivity.class).putExtra("isHistory", true);
        PriceSimilarActivity a = start(PriceSimilarActivity.class, i);
        waitFor(() -> screen(a).contains("空调清洗（挂机）"));
        assertTrue(screen(a).contains("浏览历史"));
        clickText(a.getWindow().getDecorView(), "清空");
        assertTrue(dialogText().contains("确定清除所有浏览记录？"));
        clickInDialog("确定清除");
        waitFor(() -> "浏览记录已清除".equals(lastToast()));
        // The screen closes itself some time after the success toast; idling the main looper for
        // 1100 ms lets that delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(a.isFinishing());
    }

    @Test
    public void playAnItemsVideoAfterTheMobileDataWarning() {
        selectCommunity("c1");
        // Item 1008 has a video, and its button shows the length in minutes and seconds, 02'05".
        ServicePriceDetailsActivity a = openItem("1008");
        TextView play = a.findViewById(R.id.f_sp_details_btn_play_video);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("02'05\"", play.getText().toString());
        tap(play);
        // The play tap asks for confirmation on a non-Wi-Fi connection first; only "播放" starts the
        // player with the item's video URL.
        assertTrue(dialogText().contains("当前为非WIFI网络，确认要播放吗？"));
        clickInDialog("播放");
        Intent video = startedFor(a, InternetVideoActivity.class);
        assertEquals("http://127.0.0.1/video/1008.mp4", video.getStringExtra("url"));

        // The captured intent starts the player itself; its back button finishes it.
        InternetVideoActivity v = start(InternetVideoActivity.class, video);
        tap(v.findViewById(R.id.video_back));
        assertTrue(v.isFinishing());
    }

    /** Items without a video show no play button. */
    @Test
    public void itemWithoutVideoHasNoPlayButton() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = openItem("1003");
        // With no video the button is GONE rather than just invisible, so it takes no space in the
        // layout.
        assertEquals(View.GONE, a.findViewById(R.id.f_sp_details_btn_play_video).getVisibility());
    }

    /**
     * Writes two 20×20 PNG files into the app cache and wraps each as a ShareData of type "0" that
     * points at its absolute path. This gives the viewer real local files to show, save and share.
     */
    private static ArrayList<ShareData> photos() throws Exception {
        ArrayList<ShareData> list = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + k + ".png");
            // try-with-resources closes each stream before its path is handed to the viewer, so
            // the file is complete when read.
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ShareData d = new ShareData();
            d.setType("0");
            d.setImgUrl(f.getAbsolutePath());
            list.add(d);
        }
        return list;
    }

    /**
     * Finds a photo page among the pager's child views so it can be long-pressed, and fails the
     * test if none has been laid out.
     */
    private static View page(Activity a) {
        ViewGroup pager = a.findViewById(R.id.see_big_pic_viewpager);
        for (int k = 0; k < pager.getChildCount(); k++) if (pager.getChildAt(k) instanceof MyPhotoView) return pager.getChildAt(k);
        throw new AssertionError("no page");
    }

    @Test
    public void saveAFullScreenPhotoToTheAlbum() throws Exception {
        // Granting storage write lets the save go ahead without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TouchImageActivity.class)
                .putExtra("imageData", photos()).putExtra("position", 1);
        TouchImageActivity a = start(TouchImageActivity.class, i);
        // Position 1 opens the second of the two photos, hence the "2/2" counter.
        assertTrue(screen(a).contains("2/2"));
        page(a).performLongClick();
        // The idle lets the long-press menu dialog appear before the test clicks its entry.
        idle(100);
        clickInDialog("保存图片到相册");
        waitFor(() -> "保存成功".equals(lastToast()));
        // A successful save leaves exactly one file under DCIM/daoway on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/daoway");
        assertEquals(1, dir.listFiles().length);

        // Saving the same photo a second time is refused with "图片已存在" instead of writing a second
        // file.
        page(a).performLongClick();
        idle(100);
        clickInDialog("保存图片到相册");
        waitFor(() -> "图片已存在".equals(lastToast()));
    }

    /** Sharing a photo goes to the share SDK, which answers here that WeChat is not installed. */
    @Test
    public void shareAFullScreenPhoto() throws Exception {
        // Without a position extra the viewer starts on the first photo, "1/2".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TouchImageActivity.class).putExtra("imageData", photos());
        TouchImageActivity a = start(TouchImageActivity.class, i);
        assertTrue(screen(a).contains("1/2"));
        page(a).performLongClick();
        idle(100);
        clickInDialog("分享给好友");
        idle(100);
        // The share choice opens a second dialog, so its button is taken from the latest dialog,
        // not from the activity.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_wx));
        waitFor(() -> lastToast() != null && lastToast().startsWith("分享失败"));
    }
}
