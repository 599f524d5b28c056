/*
 * Robolectric tests that drive the home screen's category tab, the category details pages and the
 * home feed through their views. Each tap is checked by the extras of the intent it starts. Every
 * test picks a community, starts an activity and waits for known text before tapping by visible
 * label. The helpers find a category row by walking up from one of its labels, and start the
 * details page with the three extras the tab sends. They take the page fragment whose menu is
 * visible as the current page. The tall-screen qualifier keeps every list row laid out, so text
 * lookups can reach them.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.AppTest;
import com.android.activity.fragment.ServiceGridViewFragment;
import com.android.daojia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.Supplier;

/** The category tab, a category's service list, the home feed (on a tall screen, so lists show all rows). */
@Config(qualifiers = "h2000dp")
public class HomeJobsTest extends AppTest {
    /**
     * Tapping a sub-category tag inside the appliance-repair row must start the details page with
     * all three extras: category id "2", the tapped tag as sub_name and the row's own category
     * name.
     */
    @Test
    public void categoryTabOpensASubCategory() {
        MainActivity main = categoryTab();
        View row = row(main, "家电维修");
        // The tag is looked up only inside its row, so a label that also appears in another
        // category row cannot be hit by mistake.
        tap(byText(row, "空调维修"));
        Intent next = nextStarted(main);
        assertEquals(CategoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("category_id"));
        assertEquals("空调维修", next.getStringExtra("sub_name"));
        assertEquals("家电维修", next.getStringExtra("category_name"));
    }

    /** "All" of a category, the supermarket row, search, and the message button's sign-in gate. */
    @Test
    public void categoryTabRowsAllSupermarketAndGates() {
        MainActivity main = categoryTab();
        clickText(row(main, "家庭保洁"), "全部");
        Intent next = nextStarted(main);
        assertEquals("1", next.getStringExtra("category_id"));
        // The "全部" entry opens the whole category, so sub_name stays absent while the id and name
        // are still sent.
        assertNull(next.getStringExtra("sub_name"));
        assertEquals("家庭保洁", next.getStringExtra("category_name"));

        // The supermarket row leads to a different screen and passes its goods category key under
        // catId, not category_id.
        tap(byText(row(main, "超市"), "酒水饮料"));
        next = nextStarted(main);
        assertEquals(SupermarketGoodsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g1", next.getStringExtra("catId"));

        // The search button opens search with no sign-in check.
        tap(main.findViewById(R.id.category_title_search));
        assertEquals(SearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // No login happened in this test, so the message button goes to the sign-in screen instead
        // of the messages.
        tap(main.findViewById(R.id.category_title_btn_msg));
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void categoryPageListsFiltersAndOpensAnItem() {
        // A null sub-name opens the page on its all-sub-categories tab; the expected tab labels
        // follow in this order.
        CategoryDetailsActivity page = categoryPage(null);
        View list = page(page).getView();
        // The list fills asynchronously, so the test waits for a known row before reading the
        // screen or tapping.
        waitFor(() -> screen(list).contains("日常保洁2小时"));
        assertTrue(screen(page), screen(page).contains("全部 | 日常保洁 | 深度保洁") && screen(list).contains("厨房深度保洁"));
        clickText(list, "筛选项"); // the tags of all sub-categories
        // The lookup is scoped to the tag grid so it cannot land on the list row "日常保洁3小时", which
        // carries the same text.
        tap(byText(list.findViewById(R.id.category_details_tag_gridview), "3小时"));
        clickText(list, "确定");
        // The wait asks for both the new row and the disappearance of the old one, so a list that
        // still shows the unfiltered result does not pass early.
        waitFor(() -> screen(list).contains("日常保洁3小时") && !screen(list).contains("日常保洁2小时"));
        // The 3-hour tag also drops the deep-cleaning service, so this filter spans every
        // sub-category of the page.
        assertFalse(screen(list).contains("厨房深度保洁"));
        tap(byText(list, "日常保洁3小时"));
        Intent next = nextStarted(page);
        assertEquals(ServicePriceDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The id extra is the price id of the tapped row, 1002 for the 3-hour item.
        assertEquals("1002", next.getStringExtra("id"));
    }

    /** A sub-category page filters by its own tag groups; a filter matching nothing offers a reset; sorting relabels. */
    @Test
    public void subCategoryFiltersResetAndSort() {
        // Opening on the "日常保洁" sub-category gives that page its own tag groups instead of the
        // combined "筛选项" entry.
        CategoryDetailsActivity page = categoryPage("日常保洁");
        View list = page(page).getView();
        waitFor(() -> screen(list).contains("日常保洁2小时"));
        // Both group headers must be present before their chips are used below.
        assertTrue(screen(list), screen(list).contains("时长") && screen(list).contains("户型"));
        clickText(list, "时长");
        tap(byText(list.findViewById(R.id.category_details_tag_gridview), "2小时"));
        clickText(list, "确定");
        clickText(list, "户型");
        tap(byText(list.findViewById(R.id.category_details_tag_gridview), "两居室"));
        clickText(list, "确定");
        // The 2-hour duration combined with the two-room layout matches nothing, so the page shows
        // its empty-state layout.
        waitFor(() -> list.findViewById(R.id.layout_service_nodata_bg).getVisibility() == View.VISIBLE);
        assertFalse(screen(list).contains("日常保洁2小时"));
        tap(list.findViewById(R.id.btn_my_shop)); // with filters on: reset all
        // After the reset, both durations are listed again, which shows that the filters of every
        // group were cleared.
        waitFor(() -> screen(list).contains("日常保洁3小时") && screen(list).contains("日常保洁2小时"));

        // Picking a sort entry relabels the sort header and reloads the list, so the wait confirms
        // the rows came back.
        clickText(list, "排序");
        clickText(list, "价格最低");
        assertTrue(screen(list).contains("价格最低"));
        waitFor(() -> screen(list).contains("日常保洁2小时"));
    }

    /** A category opened on its third page, then a tab two pages away: each page shows its own services. */
    @Test
    public void categoryOpensOnAnyPageAndSwitchesTabs() {
        // Opens category 2 directly on its "洗衣机维修" sub-tab, which is not the first page of its
        // pager.
        CategoryDetailsActivity page = categoryPage("2", "家电维修", "洗衣机维修");
        // The supplier returns empty text while no page is visible or its view is not built yet,
        // so the waits below simply retry during the switch.
        Supplier<String> shown = () -> page(page) == null || page(page).getView() == null ? "" : screen(page(page).getView());
        waitFor(() -> shown.get().contains("洗衣机清洗"));
        // Air-conditioner cleaning belongs to a different sub-category, so it must not show on
        // this tab.
        assertFalse(shown.get().contains("空调清洗（挂机）"));
        // The "全部" tab lies two pages away; after switching, the visible page must hold services
        // from both sub-categories.
        tap(byText(page.findViewById(R.id.category_details_tab_layout), "全部"));
        waitFor(() -> shown.get().contains("空调清洗（挂机）") && shown.get().contains("洗衣机清洗"));
    }

    @Test
    public void homeFeedOpensItemsCategoriesAndFollowsTheCommunity() {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // The wait covers both the feed items and the category grid, because they fill separately.
        waitFor(() -> screen(main).contains("日常保洁2小时") && screen(main).contains("家电维修"));
        tap(byText(main.getWindow().getDecorView(), "日常保洁2小时"));
        Intent next = nextStarted(main);
        assertEquals(ServicePriceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("id"));

        // The category grid on the home screen opens the same details page as the category tab,
        // with category id 2.
        tap(byText(main.findViewById(R.id.main_home_category_gridview), "家电维修"));
        next = nextStarted(main);
        assertEquals(CategoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("category_id"));

        selectCommunity("c3"); // as the location screen does, then its broadcast
        // The running home screen reacts to this broadcast by reloading for community c3, whose
        // name "静安小区" then appears.
        main.sendBroadcast(new Intent("REFRESH_COMMUNITY_DATA"));
        waitFor(() -> screen(main).contains("静安小区"));
    }

    /**
     * Starts the home screen for community c1 and switches to the category tab. It then waits for
     * both a sub-category tag and a supermarket tag, so that later row lookups find loaded rows.
     */
    private MainActivity categoryTab() {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        tap(main.findViewById(R.id.main_home_btn_category));
        waitFor(() -> screen(main).contains("空调维修") && screen(main).contains("酒水饮料"));
        return main;
    }

    /** The row of the category tab's right list that carries the given category name. */
    private static View row(MainActivity main, String name) {
        View list = main.findViewById(R.id.category_refresh_listview);
        // Starting from the label, the loop climbs parent by parent until it reaches a view that
        // contains the tags grid, which is the row. If no ancestor holds the grid, the walk throws
        // instead of returning.
        View v = byText(list, name);
        while (v.findViewById(R.id.item_category_tags_gridview) == null) v = (View) v.getParent();
        return v;
    }

    /**
     * Defaults to the house-cleaning category, id "1", with an optional sub-category name.
     */
    private CategoryDetailsActivity categoryPage(String subName) {
        return categoryPage("1", "家庭保洁", subName);
    }

    /**
     * Sends the same extras the category tab sends. It then waits until a page fragment is visible
     * and has its view, so callers can call page(page).getView() at once.
     */
    private CategoryDetailsActivity categoryPage(String categoryId, String categoryName, String subName) {
        selectCommunity("c1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        // A null subName is still put, so the extra exists but reads back as null.
        intent.putExtra("sub_name", subName);
        CategoryDetailsActivity page = start(CategoryDetailsActivity.class, intent);
        waitFor(() -> page(page) != null && page(page).getView() != null);
        return page;
    }

    /** The page the category screen shows. */
    private static ServiceGridViewFragment page(CategoryDetailsActivity a) {
        // Several page fragments of the pager can be alive at once; the one whose menu is visible
        // is taken as the page on screen.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ServiceGridViewFragment && f.isMenuVisible()) return (ServiceGridViewFragment) f;
        }
        // Null while no page is showing yet, which the callers' waits tolerate by retrying.
        return null;
    }
}
