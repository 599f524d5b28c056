/*
 * Drives the demand, nearby-technician and parcel screens end to end under Robolectric. Each test
 * starts an activity through the AppTest helpers and taps views or dialog buttons. It then checks
 * the Intent the screen launched next, or the JSON the server fixture recorded for user 10001. The
 * publish helper is reused to seed a demand before the my-demand list is opened. Tests that touch
 * user data log in and then select community c1, and the published demand is expected to carry
 * that community's name. Speech text and location are set through System properties before the
 * screen starts.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.AppTest;
import com.android.application.DaowayApplication;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** Demands (voice, publish, matching services, my demands), technicians near me, and parcel delivery. */
@Config(qualifiers = "h2000dp")
public class DemandJobsTest extends AppTest {
    /**
     * Sends one MotionEvent at (10,10) with down time and event time both equal to now. The gap
     * between a DOWN and an UP therefore depends only on how far the main looper clock is advanced
     * between the two calls.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /** Publishes a demand through the publish screen, with a budget of 100; returns the screen. */
    private ReleaseDemandActivity publish(String what) {
        // Started with no intent, so the input begins empty, unlike the voice path, which passes
        // result and voicePath extras.
        ReleaseDemandActivity a = start(ReleaseDemandActivity.class);
        ((EditText) a.findViewById(R.id.release_demand_et_input)).setText(what);
        // The budget is chosen in a dialog opened through its label text. Each tap re-reads
        // getLatestDialog because the selection dialog is the newest one showing at that moment.
        clickText(a.getWindow().getDecorView(), "预算");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_budget_btn_100));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_budget_btn_ok));
        tap(a.findViewById(R.id.release_demand_btn_submit));
        // Publishing needs the confirm dialog. Without this click the screen never finishes and
        // the wait below never ends.
        clickInDialog("确认发布");
        // Finishing is the signal that publishing is done. Callers then read nextStarted or the
        // server's demands.
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void spokenDemandOpensThePublishPageWithTheText() {
        // Storage and the audio permission are prepared before the start, since the test later
        // expects a voicePath extra on the launched intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is the text the test later expects back as the result extra.
        System.setProperty("stub.iat.text", "明天上午需要日常保洁");
        SpeechAppointTechActivity a = start(SpeechAppointTechActivity.class);
        View btn = a.findViewById(R.id.speech_btn_start);
        // Releasing at once, with no clock advance, gives the too-short toast and no navigation.
        touch(btn, MotionEvent.ACTION_DOWN);
        touch(btn, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短", lastToast());
        touch(btn, MotionEvent.ACTION_DOWN);
        // Holding for 3 s of looper time is what makes the voiceLength extra asserted below at
        // least 3.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        touch(btn, MotionEvent.ACTION_UP);
        // Lets the work posted after the release run before the started intent is read.
        idle(200);
        Intent next = nextStarted(a);
        assertEquals(ReleaseDemandActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("明天上午需要日常保洁", next.getStringExtra("result"));
        assertTrue(next.getIntExtra("voiceLength", 0) >= 3);
        assertNotNull(next.getStringExtra("voicePath"));
    }

    @Test
    public void demandIsPublished() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Submitting an empty demand shows a prompt dialog instead of publishing. A separate
        // instance is used so the real publish below starts clean.
        ReleaseDemandActivity empty = start(ReleaseDemandActivity.class);
        tap(empty.findViewById(R.id.release_demand_btn_submit));
        assertNotNull(byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请输入您想要的服务"));
        ReleaseDemandActivity a = publish("家里要做日常保洁");
        Intent done = nextStarted(a);
        assertEquals(ReleaseDemandFinishActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("家里要做日常保洁", done.getStringExtra("text"));
        String demands = server.demands("10001");
        // The recorded JSON is the failure message, so a failed check prints it. The bill of 100
        // comes from the budget button chosen in publish.
        assertTrue(demands, demands.contains("家里要做日常保洁") && demands.contains("\"bill\":100") && demands.contains("阳光花园"));
    }

    @Test
    public void servicesMatchingTheDemandAreShown() {
        // No login here: the matching services are listed for the selected community alone.
        selectCommunity("c1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReleaseDemandFinishActivity.class).putExtra("text", "日常保洁");
        ReleaseDemandFinishActivity a = start(ReleaseDemandFinishActivity.class, i);
        // The negative check only runs after the expected item has appeared. Run against a
        // still-empty screen, it would pass trivially.
        waitFor(() -> screen(a).contains("日常保洁2小时"));
        assertFalse(screen(a), screen(a).contains("空调"));
        tap(a.findViewById(R.id.appoint_btn_to_demand));
        assertEquals(MyDemandActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    /** A demand written in a sentence finds the services it names. */
    @Test
    public void demandSentenceFindsTheServicesItNames() {
        selectCommunity("c1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReleaseDemandFinishActivity.class).putExtra("text", "两居室日常保洁，周末上门");
        ReleaseDemandFinishActivity a = start(ReleaseDemandFinishActivity.class, i);
        // A longer sentence with extra words must still find the service, so matching does not
        // need an exact query.
        waitFor(() -> screen(a).contains("日常保洁3小时"));
        assertFalse(screen(a), screen(a).contains("空调"));
    }

    @Test
    public void recommendedOfferOfMyDemandIsBooked() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Seeds one demand so the my-demand list has an entry. The line waited for below is the
        // offered service's name followed by " | ".
        publish("需要厨房深度保洁");
        MyDemandActivity a = start(MyDemandActivity.class);
        waitFor(() -> screen(a).contains("厨房深度保洁 | "));
        String shown = screen(a);
        assertTrue(shown, shown.contains("需要厨房深度保洁") && shown.contains("洁净家政") && shown.contains("100"));
        clickText(a.getWindow().getDecorView(), "厨房深度保洁");
        Intent asked = nextStarted(a);
        assertEquals("1003", asked.getStringExtra("id"));
        // The lazy regex keeps the first "id" value in the recorded JSON. With a single published
        // demand that is the demand's id; for example, [{"id":"d1",...}] gives d1.
        String demandId = server.demands("10001").replaceAll("(?s).*?\"id\":\"([^\"]+)\".*", "$1");
        assertEquals(demandId, asked.getStringExtra("requirementId"));
        assertEquals("radar", DaowayApplication.getOrderClickAction());
        // The intent the list produced is replayed into the price screen, so requirementId is
        // carried on to the buy screen.
        ServicePriceDetailsActivity price = start(ServicePriceDetailsActivity.class, asked);
        waitFor(() -> screen(price).contains("厨房深度保洁"));
        tap(price.findViewById(R.id.sp_details_layout_buy));
        Intent toBuy = nextStarted(price);
        assertEquals(BuyActivity.class.getName(), toBuy.getComponent().getClassName());
        BuyActivity buy = start(BuyActivity.class, toBuy);
        waitFor(() -> screen(buy).contains("合计"));
        pickAddress(buy);
        pickTime(buy);
        submit(buy);
        String orders = server.orders("10001");
        // The order must carry the demand id, which shows that requirementId survived the price,
        // buy and submit steps.
        assertTrue(orders, orders.contains("\"requirementId\":\"" + demandId + "\""));
    }

    @Test
    public void myDemandCanBeCancelledAndDeleted() {
        login("13800000001", "123456");
        selectCommunity("c1");
        publish("需要日常保洁");
        MyDemandActivity a = start(MyDemandActivity.class);
        waitFor(() -> screen(a).contains("需要日常保洁"));
        // The first cancel is dismissed, and the status must stay 1. Only the confirm choice at
        // the second attempt moves it to 5.
        tap(a.findViewById(R.id.item_demand_btn_cancel));
        clickInDialog("取消");
        assertTrue(server.demands("10001").contains("\"statusId\":1"));
        tap(a.findViewById(R.id.item_demand_btn_cancel));
        clickInDialog("确定");
        waitFor(() -> server.demands("10001").contains("\"statusId\":5"));
        waitFor(() -> screen(a).contains("已取消"));
        // Delete is tapped after the row shows it is cancelled. The server list then becomes empty
        // and the no-data layout appears.
        tap(a.findViewById(R.id.item_demand_btn_delete));
        clickInDialog("确定");
        waitFor(() -> server.demands("10001").equals("[]"));
        waitFor(() -> a.findViewById(R.id.my_demand_layout_no_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void spokenDemandIsPublishedWithItsRecording() throws Exception {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Its bytes are not checked. The test only requires that an http audio_url is stored for
        // the demand.
        java.io.File voice = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "v.amr");
        java.nio.file.Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReleaseDemandActivity.class)
                .putExtra("result", "修空调").putExtra("voicePath", voice.getPath()).putExtra("voiceLength", 3);
        ReleaseDemandActivity a = start(ReleaseDemandActivity.class, i);
        assertEquals("修空调", ((EditText) a.findViewById(R.id.release_demand_et_input)).getText().toString());
        // The voiceLength extra of 3 is shown on screen as 3".
        assertTrue(screen(a), screen(a).contains("3\""));
        tap(a.findViewById(R.id.release_demand_btn_submit));
        clickInDialog("确认发布");
        waitFor(a::isFinishing);
        String demands = server.demands("10001");
        // The (?s) flag lets .* span line breaks. audio_url must start with http, so a stored
        // address is required, not just any value.
        assertTrue(demands, demands.contains("修空调") && demands.matches("(?s).*\"audio_url\":\"http[^\"]+\".*"));
    }

    @Test
    public void nearbyTechnicianListOpensTheTechnician() {
        // The coordinates are set before MainActivity starts so that the nearby list is built for
        // that position.
        System.setProperty("stub.location.lat", "39.9150");
        System.setProperty("stub.location.lng", "116.4550");
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // The home tab builds its views after start, so the button is waited for before the tap.
        waitFor(() -> main.findViewById(R.id.main_home_btn_technician) != null);
        tap(main.findViewById(R.id.main_home_btn_technician));
        // Switches the technician view to list mode before the row is looked for.
        tap(main.findViewById(R.id.my_order_tv_change_list));
        waitFor(() -> screen(main).contains("王阿姨"));
        View row = byText(main.getWindow().getDecorView(), "王阿姨");
        android.widget.ListView list = main.findViewById(R.id.my_order_list_orders);
        while (row.getParent() != list) row = (View) row.getParent();
        // The row was first climbed from the text view up to the ListView's direct child, because
        // getPositionForView and performItemClick expect the row itself.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        Intent info = nextStarted(main);
        assertEquals(TechnicianInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("501", info.getStringExtra("technicianId"));
        assertEquals("1", info.getStringExtra("serviceId"));
        // "stafflist" marks the nearby list as the entry point, where the demand offer set
        // "radar".
        assertEquals("stafflist", DaowayApplication.getOrderClickAction());
    }

    @Test
    public void parcelsAreSentAtTheChosenTime() {
        login("13800000001", "123456");
        selectCommunity("c1");
        ExpressActivity a = start(ExpressActivity.class);
        // One parcel must be waiting to be claimed before anything is submitted.
        waitFor(() -> screen(a).contains("待认领：1件"));
        tap(a.findViewById(R.id.express_btn_submit));
        // Submitting with no delivery time chosen is refused with a toast.
        assertEquals("请选择配送时间", lastToast());
        tap(a.findViewById(R.id.express_btn_select_time));
        Intent asked = nextStarted(a);
        // The time picker runs as its own activity from the captured intent. Its result is handed
        // back to the parcel screen by hand below, because the two were started separately.
        SelectBuyTimeActivity time = start(SelectBuyTimeActivity.class, asked);
        // Either day label is accepted, so the check holds whichever day the offered slots start
        // on.
        waitFor(() -> screen(time).contains("今天") || screen(time).contains("明天"));
        tap(time.findViewById(R.id.select_buy_time_btn_save));
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        tap(a.findViewById(R.id.express_btn_submit));
        // After a successful submit the parcel moves from the waiting-to-claim count to the
        // waiting-for-delivery count.
        waitFor(() -> screen(a).contains("待派送：1件"));
        assertEquals("提交成功", lastToast());
        assertTrue(screen(a).contains("待认领：0件"));
        // With nothing left to send, picking a time is refused with a toast instead of opening the
        // picker.
        tap(a.findViewById(R.id.express_btn_select_time));
        assertEquals("当前没有可配送的快递", lastToast());
    }
}
