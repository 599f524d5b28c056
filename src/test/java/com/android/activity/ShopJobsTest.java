/*
 * Drives a shop's page (ServiceDetailsActivity) and its tabs, the item page and the shop-about
 * page under Robolectric. Tests check rendered text, toasts, the intents taps start, and changes
 * on the test server (favourites, coupon count, comments). The shop helper starts the page and
 * waits for it to settle, and page switches the pager and returns its fragment. Rows of lists that
 * may not be laid out are built through the adapters by row and by ListAdapter.getView. Ids, names
 * and counts in the assertions must match the server's data for communities c1 and c3 and accounts
 * 10001 and 10002.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.AppTest;
import com.android.activity.fragment.ShopDetailsFragment.PriceListFragment;
import com.android.activity.fragment.ShopDetailsFragment.PromotionListFragment;
import com.android.activity.fragment.ShopDetailsFragment.ShopCommentFragment;
import com.android.bean.Price;
import com.android.daojia.R;
import com.easemob.chatuidemo.activity.MyChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ShopJobsTest extends AppTest {

    /** A row of a RecyclerView: the one laid out, else one created and bound by its adapter as the list would. */
    static View row(RecyclerView rv, int position) {
        // When the position is laid out, the shown holder is used. Otherwise a new holder is
        // created and bound, so each call for an off-screen position returns a fresh detached view
        // reflecting the adapter's current data. Callers should re-fetch after data changes rather
        // than keep an old view. The unchecked cast is needed to call createViewHolder and
        // bindViewHolder with a concrete holder type.
        RecyclerView.ViewHolder shown = rv.findViewHolderForAdapterPosition(position);
        if (shown != null) return shown.itemView;
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(position));
        ad.bindViewHolder(h, position);
        return h.itemView;
    }

    private static ServiceDetailsActivity shop(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailsActivity.class).putExtra("service_id", id);
        ServiceDetailsActivity a = start(ServiceDetailsActivity.class, i);
        // The page counts as loaded once the title has text and the latest dialog is closed. The
        // extra 300 ms lets the work that follows the load run before assertions.
        until(() -> text(a, R.id.service_details_tv_title).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        idle(300);
        return a;
    }

    private static <T extends Fragment> T page(ServiceDetailsActivity a, int index, Class<T> c) {
        // The tests use index 0 for promotions, 1 for prices and 3 for comments. The idle gives
        // the pager time to create the fragment before the search; the first fragment of the class
        // is returned.
        a.setPagerCurrentItem(index);
        idle(300);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Item names shown by the shop's price list (list mode: rows 0..n-1). */
    private static List<String> priceNames(RecyclerView rv, int from, int count) {
        List<String> out = new ArrayList<>();
        // Reads positions from through from+count-1. In grid mode callers pass from=1 because
        // position 0 is then the header.
        for (int k = from; k < from + count; k++) out.add(text(row(rv, k), R.id.service_sub_item_name));
        return out;
    }

    @Test
    public void shopPageShowsTheShopCouponsTechniciansAndItems() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        until(() -> screen(a).contains("共2位技师"));
        String s = screen(a);
        assertTrue(s, s.contains("洁净家政") && s.contains("服务时间 08:00-20:00") && s.contains("满200减20")
                && s.contains("共2位技师") && s.contains("王阿姨") && s.contains("最近可约") && s.contains("日常保洁2小时"));

        tap(a.findViewById(R.id.service_details_title_search));
        // The search button passes the shop's own id on, so a search stays within shop 1.
        Intent next = nextStarted(a);
        assertEquals(SearchInShopActivity.class.getName(), className(next));
        assertEquals("1", next.getStringExtra("service_id"));
        // the cart needs a signed-in user
        tap(a.findViewById(R.id.service_details_btn_cart));
        assertEquals(ThirdpartyLoginActivity.class.getName(), className(nextStarted(a)));
    }

    // a shop outside the chosen community's range warns; an unknown shop closes the page
    @Test
    public void shopOutOfRangeWarnsAndUnknownShopCloses() {
        // Community c3 is outside shop 1's range, so the page still opens but warns. The exact
        // text includes the community's name.
        selectCommunity("c3");
        shop("1");
        until(() -> lastToast() != null && lastToast().startsWith("抱歉"));
        assertEquals("抱歉！您的地址“静安小区”已超出该商家设定的服务范围。该商家可能暂时无法为您提供服务。", lastToast());

        // Id 999 matches no shop, so the page closes itself with a toast instead of showing an
        // empty shop.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailsActivity.class).putExtra("service_id", "999");
        ServiceDetailsActivity a = start(ServiceDetailsActivity.class, i);
        until(a::isFinishing);
        assertEquals("店铺不存在", lastToast());
    }

    @Test
    public void followAndUnfollowAShop() throws Exception {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServiceDetailsActivity a = shop("1");
        View follow = a.findViewById(R.id.service_details_btn_collect);
        assertFalse(follow.isSelected());
        tap(follow);
        until(follow::isSelected);
        assertEquals("已关注", lastToast());
        // The server side is checked too: user 10001's favourite services hold shop "1" after
        // following and are empty after unfollowing.
        assertEquals("1", new JSONObject(server.favourites("10001")).getJSONArray("services").getString(0));

        tap(follow);
        until(() -> !follow.isSelected());
        assertEquals("取消关注", lastToast());
        assertEquals(0, new JSONObject(server.favourites("10001")).getJSONArray("services").length());
    }

    // following needs a signed-in user
    @Test
    public void followWithoutSignInOpensLogin() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_collect));
        assertEquals(ThirdpartyLoginActivity.class.getName(), className(nextStarted(a)));
    }

    @Test
    public void shopPricesSortAndOpenAnItem() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("2");
        PriceListFragment f = page(a, 1, PriceListFragment.class);
        View v = f.getView();
        RecyclerView rv = v.findViewById(R.id.layout_listview);
        // Shop 2's price list starts in list mode; the three names below are its default order.
        assertEquals(4, rv.getAdapter().getItemCount()); // three rows and the footer
        assertEquals(List.of("空调清洗（挂机）", "空调维修（柜机）", "洗衣机清洗"), priceNames(rv, 0, 3));

        // The first tap on "价格" gives A, C, B (wall unit, washer, cabinet unit). The second
        // reverses that to B, C, A, and pl_btn_tab_3 returns to the default A, B, C.
        clickText(v, "价格");
        assertEquals(List.of("空调清洗（挂机）", "洗衣机清洗", "空调维修（柜机）"), priceNames(rv, 0, 3));
        clickText(v, "价格");
        assertEquals(List.of("空调维修（柜机）", "洗衣机清洗", "空调清洗（挂机）"), priceNames(rv, 0, 3));
        tap(v.findViewById(R.id.pl_btn_tab_3));
        assertEquals(List.of("空调清洗（挂机）", "空调维修（柜机）", "洗衣机清洗"), priceNames(rv, 0, 3));

        // grid mode adds a header row
        tap(v.findViewById(R.id.pl_btn_tab_listview_change));
        // The header moves items down one position, so they are read from 1 and position 2 is the
        // cabinet-unit repair with id 1005.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals(List.of("空调清洗（挂机）", "空调维修（柜机）", "洗衣机清洗"), priceNames(rv, 1, 3));

        tap(row(rv, 2).findViewById(R.id.service_sub_item_rootview));
        Intent next = nextStarted(a);
        assertEquals(ServicePriceDetailsActivity.class.getName(), className(next));
        assertEquals("1005", next.getStringExtra("id"));
    }

    // the sub-category panel lists a shop's prices of one sub-category
    @Test
    public void subCategoryPanelOpensItsPrices() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_category));
        ListView cats = a.findViewById(R.id.service_details_category_listview);
        ListAdapter ad = cats.getAdapter();
        assertEquals(2, ad.getCount());
        // Row 0 is built through the adapter and clicked directly. This works only because the row
        // view carries its own click handling rather than relying on the ListView's item click.
        View first = ad.getView(0, null, cats);
        assertEquals("日常保洁", text(first, R.id.item_category_tags_name));
        assertEquals("(2)", text(first, R.id.item_category_tags_num));
        first.performClick();
        Intent next = nextStarted(a);
        assertEquals(SubCategoryPriceActivity.class.getName(), className(next));
        assertEquals("日常保洁", next.getStringExtra("title"));

        // The captured intent is reused, so the sub-category page gets the same title and "lists"
        // extras the shop page sent.
        SubCategoryPriceActivity sub = start(SubCategoryPriceActivity.class, next);
        assertEquals("日常保洁", text(sub, R.id.sub_category_price_tv_title));
        RecyclerView rv = sub.findViewById(R.id.layout_listview);
        assertEquals(List.of("日常保洁2小时", "日常保洁3小时"), priceNames(rv, 0, 2));
        // Two taps on "价格" turn 2小时, 3小时 into 3小时, 2小时, mirroring the reversal seen on the shop's
        // price list.
        clickText(sub.getWindow().getDecorView(), "价格");
        clickText(sub.getWindow().getDecorView(), "价格");
        assertEquals(List.of("日常保洁3小时", "日常保洁2小时"), priceNames(rv, 0, 2));
        tap(row(rv, 0).findViewById(R.id.service_sub_item_rootview));
        assertEquals("1002", nextStarted(sub).getStringExtra("id"));
        // The "lists" extra carries the serialized Price list, and its first entry belongs to the
        // chosen sub-category.
        assertTrue(((Price) ((ArrayList<?>) next.getSerializableExtra("lists")).get(0)).getName().startsWith("日常保洁"));
    }

    @Test
    public void promotionsTabClaimsACouponAndOpensTechniciansAndItems() throws Exception {
        selectCommunity("c1");
        login("13800000001", "123456");
        // The coupon count is read before claiming, so the later check can expect exactly one
        // more.
        int coupons = new JSONObject(server.user("10001")).getInt("couponCount");
        ServiceDetailsActivity a = shop("1");
        RecyclerView rv = page(a, 0, PromotionListFragment.class).getView().findViewById(R.id.shop_prices_listview);
        // The header row fills its technicians and coupons separately from the item rows. Both
        // must be present before the header is read, or the counts below would see a half-built
        // row.
        until(() -> ((ViewGroup) row(rv, 0).findViewById(R.id.service_sub_header_tech_icon_layout)).getChildCount() == 2
                && ((RecyclerView) row(rv, 0).findViewById(R.id.service_sub_header_coupon_listview)).getAdapter() != null);
        View header = row(rv, 0);
        RecyclerView couponList = header.findViewById(R.id.service_sub_header_coupon_listview);
        assertEquals(2, couponList.getAdapter().getItemCount());
        // Position 1 of the coupon list is the 10-yuan coupon; claiming it must raise user 10001's
        // coupon count by one.
        View coupon = row(couponList, 1);
        assertEquals("10", text(coupon, R.id.service_sub_header_coupon_tv_price));
        tap(coupon.findViewById(R.id.service_sub_header_coupon_btn_layout));
        until(() -> "领取成功".equals(lastToast()));
        assertEquals(coupons + 1, new JSONObject(server.user("10001")).getInt("couponCount"));

        // a technician's avatar opens the technician's card
        ViewGroup techs = header.findViewById(R.id.service_sub_header_tech_icon_layout);
        assertEquals(2, techs.getChildCount());
        tap(techs.getChildAt(0).findViewById(R.id.view_shop_recomment_tech_iv_icon));
        Intent next = nextStarted(a);
        assertEquals(TechnicianInfoActivity.class.getName(), className(next));
        assertEquals("501", next.getStringExtra("technicianId"));
        // isDirectToCard must arrive as true; false is only the default the read falls back to
        // when the extra is absent.
        assertTrue(next.getBooleanExtra("isDirectToCard", false));

        // an item row opens the item
        View item = row(rv, 2);
        assertEquals("日常保洁3小时", text(item, R.id.service_sub_item_name));
        tap(item.findViewById(R.id.service_sub_item_rootview));
        next = nextStarted(a);
        assertEquals(ServicePriceDetailsActivity.class.getName(), className(next));
        assertEquals("1002", next.getStringExtra("id"));
    }

    // claiming a coupon without a signed-in user opens the login screen
    @Test
    public void claimingACouponWithoutSignInOpensLogin() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        RecyclerView rv = page(a, 0, PromotionListFragment.class).getView().findViewById(R.id.shop_prices_listview);
        until(() -> ((RecyclerView) row(rv, 0).findViewById(R.id.service_sub_header_coupon_listview)).getAdapter() != null);
        RecyclerView couponList = row(rv, 0).findViewById(R.id.service_sub_header_coupon_listview);
        tap(row(couponList, 0).findViewById(R.id.service_sub_header_coupon_btn_layout));
        // peekNextStartedActivity leaves the intent queued, so it can be polled repeatedly until
        // the login screen appears after the tap's asynchronous handling.
        until(() -> {
            Intent n = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return n != null && ThirdpartyLoginActivity.class.getName().equals(className(n));
        });
    }

    @Test
    public void shopCommentsAreFilteredLikedAndOpened() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServiceDetailsActivity a = shop("1");
        View v = page(a, 3, ShopCommentFragment.class).getView();
        // The tab counters show 2, 1 and 1 for shop 1's comments. The list's data rows are counted
        // by removing header and footer views from the adapter total.
        until(() -> text(v, R.id.cf_comment_tab_tv_1_1).equals("2"));
        assertEquals("1", text(v, R.id.cf_comment_tab_tv_2_1));
        assertEquals("1", text(v, R.id.cf_comment_tab_tv_3_1));
        ListView list = v.findViewById(R.id.cf_comment_list_comment);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // The "好评" filter reloads behind a dialog; once the dialog closes, one comment row remains
        // after the headers.
        clickText(v, "好评");
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListAdapter ad = list.getAdapter();
        int first = list.getHeaderViewsCount();
        assertEquals(first + 1, ad.getCount() - list.getFooterViewsCount());
        View row = ad.getView(first, null, list);
        assertEquals("服务认真，打扫得很干净", text(row, R.id.item_comment_text_comment));

        clickText(row, "赞");
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The view built earlier is not in the list, so a fresh getView is needed to read the like
        // count after the server reply.
        assertEquals("1", text(ad.getView(first, null, list), R.id.item_comment_location_btn_like));

        clickText(row, "服务认真，打扫得很干净");
        Intent next = nextStarted(a);
        assertEquals(CommentInfoActivity.class.getName(), className(next));
        assertEquals("7001", next.getStringExtra("commentId"));
    }

    // the author deletes a comment after confirming
    @Test
    public void ownCommentIsDeletedAfterConfirming() throws Exception {
        selectCommunity("c1");
        // Account 13800000002 wrote a comment at the top of shop 1's list, so its row shows a
        // delete button. The button's tag holds the comment id that is checked against the server
        // afterwards.
        login("13800000002", "123456");
        ServiceDetailsActivity a = shop("1");
        View v = page(a, 3, ShopCommentFragment.class).getView();
        until(() -> text(v, R.id.cf_comment_tab_tv_1_1).equals("2"));
        ListView list = v.findViewById(R.id.cf_comment_list_comment);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        View delete = row.findViewById(R.id.item_comment_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        String id = (String) delete.getTag();
        tap(delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(screen(confirm.getWindow().getDecorView()).contains("您确定要删除评论？"));
        tap(byText(confirm.getWindow().getDecorView(), "确定"));
        until(() -> "已删除".equals(lastToast()));
        until(() -> text(v, R.id.cf_comment_tab_tv_1_1).equals("1"));
        // After deleting, user 10002 still has two comments on the server, and none of them
        // carries the deleted id.
        JSONArray left = new JSONArray(server.comments("10002"));
        assertEquals(2, left.length());
        for (int k = 0; k < left.length(); k++) assertFalse(id.equals(left.getJSONObject(k).getString("id")));
    }

    // the item page's comment tab can be narrowed to the item itself
    @Test
    public void itemCommentsNarrowedToTheItem() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = ItemJobsTest.item("1001", "日常保洁2小时");
        tap(a.findViewById(R.id.f_sp_details_comment_btn_layout));
        View v = null;
        // The loop variable v is reassigned, so lambdas cannot capture it; tab is the effectively
        // final copy they use.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof com.android.activity.fragment.serviceInfoFragment.CommentFragment) v = f.getView();
        View tab = v;
        until(() -> text(tab, R.id.cf_comment_tab_tv_1_1).equals("2"));
        // The see-current-service toggle narrows the comments from 2 to 1, leaving only the
        // comment on item 1001.
        tap(v.findViewById(R.id.cf_comment_top_tv_see_curr_service));
        until(() -> text(tab, R.id.cf_comment_tab_tv_1_1).equals("1"));
        ListView list = v.findViewById(R.id.cf_comment_list_comment);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("服务认真，打扫得很干净", text(row, R.id.item_comment_text_comment));
    }

    @Test
    public void aboutTheShopAndItsQualificationImages() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_info));
        Intent next = nextStarted(a);
        assertEquals(ShopAboutActivity.class.getName(), className(next));
        ShopAboutActivity about = start(ShopAboutActivity.class, next);
        String s = screen(about);
        assertTrue(s, s.contains("洁净家政服务有限公司") && s.contains("专业家庭保洁，持证上岗"));
        View see = about.findViewById(R.id.shop_about_btn_see_sjzz);
        assertEquals(View.VISIBLE, see.getVisibility());
        tap(see);
        // The image screen is started after the tap's work completes, so the test polls before
        // taking the intent. The "imageData" extra lists shop 1's single qualification picture.
        until(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent images = nextStarted(about);
        assertEquals(TouchImageActivity.class.getName(), className(images));
        assertEquals(1, ((ArrayList<?>) images.getSerializableExtra("imageData")).size());
    }

    /** A shop without qualification pictures offers none to see. */
    @Test
    public void shopWithoutQualificationImagesHidesTheButton() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("2");
        tap(a.findViewById(R.id.service_details_btn_info));
        ShopAboutActivity about = start(ShopAboutActivity.class, nextStarted(a));
        assertTrue(screen(about).contains("快修家电维修部"));
        // isShown rather than getVisibility is used, so the check passes whether the button itself
        // or a parent is hidden.
        assertFalse(about.findViewById(R.id.shop_about_btn_see_sjzz).isShown());
    }

    @Test
    public void sharingAShopReachesWeChatWhichIsNotInstalled() {
        selectCommunity("c1");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_menu));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // Choosing WeChat closes the share dialog. The failure toast arrives shortly after, which
        // the 100 ms idle waits for; no WeChat app is installed under Robolectric.
        tap(share.findViewById(R.id.share_btn_wx));
        assertFalse(share.isShowing());
        idle(100);
        assertEquals("分享失败 :WEIXIN is not installed", lastToast());

        tap(a.findViewById(R.id.service_details_btn_menu));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_pyq));
        idle(100);
        assertEquals("分享失败 :WEIXIN_CIRCLE is not installed", lastToast());
    }

    // an item is shared the same way, with the recommend line shown
    @Test
    public void sharingAnItemReachesWeChatWhichIsNotInstalled() {
        selectCommunity("c1");
        ServicePriceDetailsActivity a = ItemJobsTest.item("1001", "日常保洁2小时");
        tap(a.findViewById(R.id.sp_details_btn_share));
        Dialog share = ShadowDialog.getLatestDialog();
        // On an item page the share dialog also shows the recommend line that the shop page's
        // dialog is not checked for.
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_tv_recommend).getVisibility());
        tap(share.findViewById(R.id.share_btn_pyq));
        idle(100);
        assertEquals("分享失败 :WEIXIN_CIRCLE is not installed", lastToast());
    }

    @Test
    public void chatWithTheShopOwner() {
        selectCommunity("c1");
        login("13800000001", "123456");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_chat));
        Intent next = nextStarted(a);
        assertEquals(MyChatActivity.class.getName(), className(next));
        // The chat goes to the shop owner's user id 20001, titled with the shop's name.
        assertEquals("20001", next.getStringExtra("userId"));
        assertEquals("洁净家政", next.getStringExtra("title"));

        // opened from a chat, the chat button goes back to it
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailsActivity.class)
                .putExtra("service_id", "1").putExtra("chatActivity", true);
        // With "chatActivity" set, the chat button closes the page to return to the chat instead
        // of starting a new one.
        ServiceDetailsActivity b = start(ServiceDetailsActivity.class, fromChat);
        until(() -> text(b, R.id.service_details_tv_title).length() > 0);
        tap(b.findViewById(R.id.service_details_btn_chat));
        assertTrue(b.isFinishing());

        // from an item page the chat names the item
        ServicePriceDetailsActivity item = ItemJobsTest.item("1001", "日常保洁2小时");
        tap(item.findViewById(R.id.sp_details_btn_shop_call));
        next = nextStarted(item);
        assertEquals(MyChatActivity.class.getName(), className(next));
        assertEquals("20001", next.getStringExtra("userId"));
        // From an item page the chat intent names the item in "subItemNum" instead of sending a
        // title.
        assertEquals("日常保洁2小时", next.getStringExtra("subItemNum"));
    }

    // the owner can't chat with the own shop
    @Test
    public void ownerCannotChatWithOwnShop() {
        selectCommunity("c1");
        // Account 13900000001 owns shop 1, so the chat button only shows the toast.
        login("13900000001", "123456");
        ServiceDetailsActivity a = shop("1");
        tap(a.findViewById(R.id.service_details_btn_chat));
        assertEquals("不能和自己聊天！", lastToast());
    }
}
