/*
 * Drives the favourites, reviews, complaints and saved-address screens of a signed-in user under
 * Robolectric and checks both what the screens show and what the test server records. Each test
 * signs in and starts an activity; some first seed data with call(), which sends REST requests to
 * the server. Each test then taps views and dialog buttons and compares the server's favourites,
 * comments or addresses text, or the Intents the screen started. The Contacts provider gives the
 * contact picker one person, whose number a test sets through a static field. inRow finds a view
 * by the text of its list row, so row buttons are chosen by content rather than position.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.AppTest;
import com.android.bean.Address;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Favourites, reviews, complaints and saved addresses, from their screens against the stand-in server. */
public class FavouriteAddressJobsTest extends AppTest {
    @Test
    public void favouritesListEachTabAndUnfollowFromIt() throws Exception {
        // The paths below use user id 10001 for this account.
        login("13800000001", "123456");
        selectCommunity("c1");
        // One favourite of each kind is seeded: price 1001, service 1 and technician 501.
        call("GET", "/favorites?userId=10001&priceId=1001");
        call("GET", "/favorites?userId=10001&serviceId=1");
        call("GET", "/favorites/technician/10001/add?techId=501");
        // Index 1 opens on the tab whose row holds 日常保洁2小时 and the item_price_favorite delete
        // button.
        MyCollectionActivity a = start(MyCollectionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MyCollectionActivity.class).putExtra("tabSelectedIndex", 1));
        waitSee(a, "日常保洁2小时");
        tap(a.findViewById(R.id.item_price_favorite_btn_delete));
        dialogClick("确认要取消关注？", "确定");
        // Removing the tab's only row must bring up the empty-state layout.
        waitFor(() -> a.findViewById(R.id.my_collection_nodata_layout).getVisibility() == View.VISIBLE);
        // The message argument prints the server's favourites text if the check fails.
        assertFalse(server.favourites("10001"), server.favourites("10001").contains("1001"));
        // The screen must have set RESULT_OK after a favourite was removed.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        clickText(a.getWindow().getDecorView(), "店铺");
        waitSee(a, "洁净家政");
        tap(a.findViewById(R.id.item_service_btn_delete_faverite));
        dialogClick("确认要取消关注？", "确定");
        waitFor(() -> !see(a).contains("洁净家政"));

        clickText(a.getWindow().getDecorView(), "技师");
        waitSee(a, "王阿姨");
        View list = a.findViewById(R.id.my_collection_tech_listview);
        ((android.widget.ListView) list).performItemClick(((ViewGroup) list).getChildAt(0), 0, 0);
        Intent info = nextStarted(a);
        assertEquals(TechnicianInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("501", info.getStringExtra("technicianId"));
        // The 取消关注 view is looked up in the list, including views that are not shown.
        tap(byTextEvenHidden(list, "取消关注"));
        waitFor(() -> !server.favourites("10001").contains("501"));
        // After all three removals, the server holds three empty arrays.
        assertEquals("{\"services\":[],\"prices\":[],\"technicians\":[]}", server.favourites("10001"));
    }

    @Test
    public void myReviewsShowAndDelete() throws Exception {
        login("13800000001", "123456");
        // The review is posted straight to order 880001, with its text URL-encoded as UTF-8, so
        // the screen has one entry.
        call("POST", "/order/880001/buyer_comment?userId=10001&comment=" + java.net.URLEncoder.encode("阿姨很细心", "UTF-8") + "&response_score=5");
        MyCommentsActivity a = start(MyCommentsActivity.class);
        waitSee(a, "阿姨很细心");
        clickText(a.getWindow().getDecorView(), "洁净家政");
        Intent detail = nextStarted(a);
        assertEquals(ServiceDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the shop name opens the service with service_id "1".
        assertEquals("1", detail.getStringExtra("service_id"));
        tap(a.findViewById(R.id.item_my_comments_btn_delete));
        dialogClick("您确定要删除评论？", "确定");
        // Deletion is confirmed three ways: by the toast, by an empty server array, and by the
        // text being gone from the screen.
        waitFor(() -> "已删除".equals(lastToast()));
        assertEquals("[]", server.comments("10001"));
        assertFalse(see(a).contains("阿姨很细心"));
    }

    @Test
    public void complaintsByTabAndWithdrawOne() {
        login("13800000001", "123456");
        MyReportActivity a = start(MyReportActivity.class);
        waitSee(a, "投诉待处理");
        // Withdrawing the pending complaint must turn it into 投诉已处理.
        tap(byText(a.getWindow().getDecorView(), "撤销投诉"));
        waitSee(a, "投诉已处理");
        // The 待处理 tab must then hide it, and the 已处理 tab must show it again.
        clickText(a.getWindow().getDecorView(), "待处理");
        waitFor(() -> !see(a).contains("投诉已处理"));
        clickText(a.getWindow().getDecorView(), "已处理");
        waitSee(a, "投诉已处理");
    }

    /** The row that showed a complaint with its order's items, shown again for a complaint without an order, lists no items. */
    @Test
    public void complaintWithoutOrderKeepsNoItemsOfTheRowBefore() {
        login("13800000001", "123456");
        MyReportActivity a = start(MyReportActivity.class);
        waitSee(a, "投诉待处理");
        View list = a.findViewById(R.id.my_report_listview);
        // The pending complaint's row holds one item view for its order.
        ViewGroup prices = (ViewGroup) inRow(list, "投诉待处理", R.id.item_report_prices_layout);
        assertEquals(1, prices.getChildCount());
        server.addReport("10001", "1", "DONE", "服务人员态度差");
        clickText(a.getWindow().getDecorView(), "已处理");
        waitSee(a, "服务人员态度差");
        // assertSame shows that the list reused the same row view, so the next check tests that
        // the items the row showed before are cleared.
        assertSame(prices, inRow(list, "服务人员态度差", R.id.item_report_prices_layout)); // the one row, reused
        assertEquals(0, prices.getChildCount());
    }

    @Test
    public void savedAddressesShowAddSetDefaultAndDelete() {
        login("13800000001", "123456");
        // A second address is added in community c2 with isConfirm=0, next to 张先生's existing
        // default address.
        call("POST", "/user/10001/addUserAddress?userId=10001&name=" + enc("李女士") + "&phone=13800000009&doorNum=" + enc("8号楼101")
                + "&isConfirm=0&communityId=c2");
        AddressListActivity a = start(AddressListActivity.class);
        waitSee(a, "李女士");
        String shown = see(a);
        // The default row shows the city, a space, the area joined to the community name, a space,
        // and the door number.
        assertTrue(shown, shown.contains("张先生") && shown.contains("默认地址") && shown.contains("北京 朝阳区阳光花园 3号楼2单元501"));
        tap(byText(a.getWindow().getDecorView(), "设为默认"));
        // The regex forbids '}' between the name and the flag, so isConfirm 1 must belong to 李女士's
        // own JSON object.
        waitFor(() -> server.addresses("10001").matches(".*李女士[^}]*\"isConfirm\":1.*"));
        waitSee(a, "设为默认");
        // The delete button is taken from 张先生's row and confirmed with 删除; the address must then
        // be gone both on screen and on the server.
        tap(inRow(a.findViewById(R.id.address_listview), "张先生", R.id.address_item_btn_delete));
        dialogClick("确定要删除地址吗？", "删除");
        waitFor(() -> !see(a).contains("张先生"));
        assertFalse(server.addresses("10001").contains("张先生"));
        tap(a.findViewById(R.id.address_btn_add));
        Intent add = nextStarted(a);
        assertEquals(EditUsuallyAddressActivity.class.getName(), add.getComponent().getClassName());
        // The default is true, so the check also fails when the isFirst extra is missing.
        assertFalse(add.getBooleanExtra("isFirst", true));
    }

    @Test
    public void addAnAddressThenEditIt() {
        login("13800000001", "123456");
        selectCommunity("c2");
        // With community c2 chosen beforehand, the form opens filled with the user's name and
        // phone and the community's place.
        EditUsuallyAddressActivity add = start(EditUsuallyAddressActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditUsuallyAddressActivity.class).putExtra("isFirst", false));
        assertEquals("测试用户", text(add, R.id.address_edit_name));
        assertEquals("13800000001", text(add, R.id.address_edit_phone));
        assertEquals("北京 朝阳区望京新城", text(add, R.id.address_edit_tv_community));
        ((EditText) add.findViewById(R.id.address_edit_door_num)).setText("5号楼602");
        tap(add.findViewById(R.id.address_btn_save));
        waitFor(() -> "添加成功".equals(lastToast()));
        // The main looper's clock is advanced 1 s so that the delayed close runs before
        // isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000)); // the screen closes 1 s later
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(server.addresses("10001"), server.addresses("10001").contains("5号楼602"));

        AddressListActivity list = start(AddressListActivity.class);
        waitSee(list, "5号楼602");
        // The edit button of 张先生's row passes that address as the Serializable extra "address".
        tap(inRow(list.findViewById(R.id.address_listview), "张先生", R.id.address_item_btn_edit));
        Intent editIntent = nextStarted(list);
        assertEquals("3号楼2单元501", ((Address) editIntent.getSerializableExtra("address")).getDoorNum());
        EditUsuallyAddressActivity edit = start(EditUsuallyAddressActivity.class, editIntent);
        // Started with that address, the same screen titles itself 编辑地址.
        assertEquals("编辑地址", text(edit, R.id.address_tv_title));
        ((EditText) edit.findViewById(R.id.address_edit_name)).setText("张先生2");
        tap(edit.findViewById(R.id.address_btn_save));
        waitFor(() -> "修改成功".equals(lastToast()));
        assertTrue(server.addresses("10001"), server.addresses("10001").contains("张先生2"));
    }

    /** The checks on the address form, each with the message its code gives. */
    @Test
    public void addressFormChecks() {
        login("13800000001", "123456");
        // No community is selected in this test, so the fourth case reaches the community check.
        EditUsuallyAddressActivity a = start(EditUsuallyAddressActivity.class); // no community chosen yet
        // Each case holds name, phone, door number and the expected message; "12345" passes the
        // empty-phone check but fails the phone-number check.
        String[][] cases = {{"", "13800000001", "1号", "请填写联系人"}, {"王", "", "1号", "请填写手机号"},
                {"王", "12345", "1号", "请填写正确的手机号"}, {"王", "13800000001", "1号", "请选择服务地址"}};
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.address_edit_name)).setText(c[0]);
            ((EditText) a.findViewById(R.id.address_edit_phone)).setText(c[1]);
            ((EditText) a.findViewById(R.id.address_edit_door_num)).setText(c[2]);
            tap(a.findViewById(R.id.address_btn_save));
            // c is a fresh variable on each pass, so the lambda can capture it.
            waitFor(() -> dialogWith(c[3]) != null);
            dialogWith(c[3]).dismiss();
        }
        // the community comes back from the location screen; then an empty door number is refused
        tap(a.findViewById(R.id.address_edit_tv_community));
        Intent pick = nextStarted(a);
        assertTrue(pick.getBooleanExtra("isFromBuy", false));
        Address place = new Address();
        place.setCity("北京");
        place.setArea("朝阳区");
        place.setName("阳光花园");
        place.setCommunityId("c1");
        // The chosen place is delivered as if the location screen had returned RESULT_OK with it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("address", place));
        assertEquals("北京 朝阳区阳光花园", text(a, R.id.address_edit_tv_community));
        ((EditText) a.findViewById(R.id.address_edit_door_num)).setText("");
        tap(a.findViewById(R.id.address_btn_save));
        waitFor(() -> dialogWith("请填写门牌号") != null);
        // Splitting on "doorNum" counts its occurrences: one match gives 2 parts, so 2 - 1 = 1.
        // This shows that none of the refused saves added an address.
        assertEquals(1, server.addresses("10001").split("doorNum").length - 1);
    }

    /** The contact button asks for the contacts permission, then fills in the name and the number without +86, spaces and dashes. */
    @Test
    public void contactPickedIntoTheAddress() {
        login("13800000001", "123456");
        // The provider is registered under ContactsContract.AUTHORITY, so the screen's contact
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        EditUsuallyAddressActivity a = start(EditUsuallyAddressActivity.class);
        tap(a.findViewById(R.id.address_edit_btn_select_contact));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
        // The result is delivered with request code 104 and a denial, which must bring up the
        // permission dialog.
        a.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogWith("您未开启读取联系人权限") != null);
        // Once the permission is granted, the same button opens ACTION_PICK directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(a.findViewById(R.id.address_edit_btn_select_contact));
        Intent pick = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // "+86 138-0000-0009" must become 13800000009 once the prefix, spaces and dashes are
        // removed.
        Contacts.number = "+86 138-0000-0009";
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("王小明", text(a, R.id.address_edit_name));
        assertEquals("13800000009", text(a, R.id.address_edit_phone));
        // A null number gives an empty phone cursor, which the screen reports with a toast.
        Contacts.number = null;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("联系电话需为手机号!", lastToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's contacts: one person, with the number set by the test (none when null). */
    public static class Contacts extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance, so the test has
         * no reference to it.
         */
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any path starting with /contacts, such as /contacts/7, returns the one person; every
            // other query is answered as a phone lookup.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID});
                c.addRow(new Object[]{"王小明", "7"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Without a number, the cursor has the column but no rows.
            if (number != null) c.addRow(new Object[]{number});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String enc(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // only turned into an AssertionError.
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the stand-in server as another client would send it (the test's own setup). */
    /** Items on sale are not shaded as delisted and open their page. */
    @Test
    public void favouriteItemsOnSaleOpen() {
        // The paths below use user id 10002 for this second account.
        login("13800000002", "123456");
        selectCommunity("c1");
        call("GET", "/favorites?userId=10002&priceId=1007");
        call("GET", "/favorites?userId=10002&priceId=1004");
        MyCollectionActivity a = start(MyCollectionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MyCollectionActivity.class).putExtra("tabSelectedIndex", 1));
        waitSee(a, "全身推拿60分钟");
        assertFalse(see(a), see(a).contains("该项目已下架"));
        // The first row's delisted shade must not be visible.
        assertFalse(a.findViewById(R.id.item_price_favorite_btn_shade).isShown());
        tap(a.findViewById(R.id.item_price_favorite_left_layout));
        // Tapping the first row's left part must start a page with id 1007.
        assertEquals("1007", nextStarted(a).getStringExtra("id"));
    }

    private String call(String method, String pathAndQuery) {
        // Prepends the server base URL and "/daoway/rest", so "/favorites?…" goes to baseUrl +
        // "/daoway/rest/favorites?…".
        return http(method, server.baseUrl() + "/daoway/rest" + pathAndQuery);
    }

    /** The view with this id in the (laid out) list row that shows the text. */
    static View inRow(View list, String text, int id) {
        // The list must be a ViewGroup, and only its rows currently attached as children are
        // searched.
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            // A row matches only if it shows the text and also contains a view with the id; the
            // first such row wins.
            if (byText(g.getChildAt(i), text) != null && g.getChildAt(i).findViewById(id) != null) return g.getChildAt(i).findViewById(id);
        }
        // If no row matches, the test fails with an error naming the text.
        throw new AssertionError("no row with " + text);
    }

}
