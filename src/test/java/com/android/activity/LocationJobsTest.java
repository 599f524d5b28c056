/*
 * Robolectric tests for the location screens: entering a community from nearby results or saved
 * addresses, searching communities and cities, choosing a map spot or destination, and picking
 * address suggestions. locateAt sets the stub.location system properties to given coordinates and
 * grants both location permissions before a screen starts. Screens are started with explicit
 * intents built by intent. Outcomes are read from the shadow's result code and result intent, the
 * selected community, CommunityManager or the last broadcast with a given action, which
 * lastBroadcast finds. The tall-screen qualifier keeps all rows of the lists laid out for text
 * lookups.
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
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.android.AppTest;
import com.android.bean.AddrResult;
import com.android.bean.Address;
import com.android.bean.SupermarketInfo;
import com.android.control.community.CommunityManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Community, address and city pickers (on a tall screen, so lists show all rows). */
@Config(qualifiers = "h2000dp")
public class LocationJobsTest extends AppTest {
    @Test
    public void nearbyCommunityIsEnteredAndHomeOpens() {
        // The fixed position 39.925, 116.47 makes the nearby list include "望京新城" and "阳光花园".
        locateAt(39.925, 116.47);
        // Coming from the welcome flow, entering a community starts the home screen and finishes
        // this one.
        LocationActivity loc = start(LocationActivity.class, intent(LocationActivity.class).putExtra("isFromWelcome", true));
        waitFor(() -> screen(loc).contains("望京新城"));
        assertTrue(screen(loc), screen(loc).contains("北京") && screen(loc).contains("阳光花园"));
        tap(byText(loc.findViewById(R.id.location_status_list_layout), "望京新城"));
        // Entering the community is asynchronous, so the test waits for a started activity before
        // taking it.
        waitFor(() -> shadowOf(loc).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(loc).getComponent().getClassName());
        // The chosen community, c2, is stored as selected, and home data is flagged for a refresh.
        assertEquals("c2", DB.getSelectedCommunity(loc).getCommunity().getId());
        assertTrue(CommunityManager.getInstance(loc).isRefreshHomeData());
        // The change_activity broadcast carries id 0; the default of -1 makes a missing extra fail
        // the check.
        assertEquals(0, lastBroadcast("com.android.daojia.broadcast.change_activity").getIntExtra("changeActivityId", -1));
        assertTrue(loc.isFinishing());
    }

    /** Denied permission: the dialog and the default city's list; a map pan reloads for the map centre; buy flow returns an address. */
    @Test
    public void deniedLocationMapPanAndBuyFlow() {
        Intent buy = intent(LocationActivity.class).putExtra("isFromBuy", true);
        LocationActivity loc = start(LocationActivity.class, buy);
        // The permission request uses code 104, the same code passed back to the result handler
        // below.
        assertEquals(0, shadowOf(loc).getLastRequestedPermission().requestCode - 104);
        nextStarted(loc); // the permission request
        // While the search is still running, the placeholder row starts nothing when tapped.
        tap(byText(loc.findViewById(R.id.location_status_list_layout), "正在搜索您附近的小区..."));
        assertNull(nextStarted(loc));
        // Calls the result handler directly with a denied grant, as the system would after the
        // user refuses.
        loc.onRequestPermissionsResult(104, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial shows a dialog about location being off, and the list falls back to the
        // default city, which includes "阳光花园".
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您未开启定位服务"));
        waitFor(() -> screen(loc).contains("阳光花园"));
        idle(1000); // the map's move to the default city reloads once more

        ((MapView) loc.findViewById(R.id.location_mapview)).getMap()
                .animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(31.23, 121.47), 16));
        // Panning the map to 31.23, 121.47 reloads the list for the new centre: "静安小区" appears,
        // "阳光花园" goes, and the city changes to 上海.
        waitFor(() -> screen(loc).contains("静安小区") && !screen(loc).contains("阳光花园"));
        assertTrue(screen(loc).contains("上海"));
        tap(byText(loc.findViewById(R.id.location_status_list_layout), "静安小区"));
        waitFor(loc::isFinishing);
        // Because the intent had isFromBuy, tapping a community returns it as an Address result
        // and finishes, without entering the home screen.
        assertEquals(Activity.RESULT_OK, shadowOf(loc).getResultCode());
        Address address = (Address) shadowOf(loc).getResultIntent().getSerializableExtra("address");
        assertEquals("c3", address.getCommunityId());
        assertEquals("上海", address.getCity());
    }

    @Test
    public void savedAddressBecomesTheCommunity() {
        login("13800000001", "123456");
        selectCommunity("c3");
        LocationActivity loc = start(LocationActivity.class);
        // After sign-in the user's saved addresses are listed, and the row is found by its contact
        // name.
        waitFor(() -> screen(loc).contains("张先生"));
        tap(byText(loc.findViewById(R.id.location_communities_list_linearlayout), "张先生"));
        waitFor(loc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loc).getResultCode());
        // The address's community, 阳光花园, replaces the previously selected c3, and a
        // REFRESH_COMMUNITY_DATA broadcast is sent so other screens can reload.
        assertEquals("阳光花园", DB.getSelectedCommunity(loc).getCommunity().getName());
        assertTrue(lastBroadcast("REFRESH_COMMUNITY_DATA") != null);
    }

    @Test
    public void communitySearchReturnsTheChosenCommunity() {
        selectCommunity("c1");
        LocationSearchActivity search = start(LocationSearchActivity.class, intent(LocationSearchActivity.class).putExtra("cityName", "北京"));
        EditText input = search.findViewById(R.id.search_input);
        // Setting the text triggers the search, and its results arrive asynchronously.
        input.setText("望京");
        waitFor(() -> screen(search).contains("望京新城"));
        // Only communities matching "望京" are listed.
        assertFalse(screen(search).contains("阳光花园"));
        tap(byText(search.findViewById(R.id.location_search_listview), "望京新城"));
        waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result is a SupermarketInfo whose community is c2.
        SupermarketInfo info = (SupermarketInfo) shadowOf(search).getResultIntent().getSerializableExtra("supermarketInfo");
        assertEquals("c2", info.getCommunity().getId());
    }

    /** Clearing the text empties the list without asking; a city outside the search's city finds nothing. */
    @Test
    public void communitySearchClearsAndStaysInItsCity() {
        selectCommunity("c1");
        LocationSearchActivity search = start(LocationSearchActivity.class, intent(LocationSearchActivity.class).putExtra("cityName", "北京"));
        EditText input = search.findViewById(R.id.search_input);
        input.setText("花园");
        waitFor(() -> screen(search).contains("阳光花园"));
        // The emptied field clears the list with no request, so a short idle is enough.
        input.setText("");
        idle(100);
        assertFalse(screen(search).contains("阳光花园"));
        input.setText("静安");
        // "静安小区" lies outside 北京, so a search limited to that city shows the no-data layout.
        waitFor(() -> search.findViewById(R.id.location_search_nodata_layout).isShown());
        assertFalse(screen(search).contains("静安小区"));
    }

    @Test
    public void cityIsChosenFromTheList() {
        selectCommunity("c1");
        MyCityListActivity cities = start(MyCityListActivity.class);
        // The list shows a hot-city section first, then letter sections such as H for 杭州.
        waitFor(() -> screen(cities).contains("热门 | 北京 | 上海") && screen(cities).contains("H | 杭州"));
        tap(byText(cities.findViewById(R.id.city_list_display), "杭州"));
        // The screen answers with result code 200 rather than RESULT_OK, and the longitude comes
        // back under the key "lot".
        assertEquals(200, shadowOf(cities).getResultCode());
        Intent result = shadowOf(cities).getResultIntent();
        assertEquals("杭州", result.getStringExtra("cityName"));
        // The coordinates are doubles, compared within 1e-6.
        assertEquals(30.2741, result.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(120.1551, result.getDoubleExtra("lot", 0), 1e-6);
    }

    /** Typing searches the cities (an empty field hides the results); a result is returned like a list row. */
    @Test
    public void citySearch() {
        selectCommunity("c1");
        MyCityListActivity cities = start(MyCityListActivity.class);
        EditText input = cities.findViewById(R.id.city_popup_et_search);
        input.setText("杭");
        // Matches go to a separate search list, not the main city list.
        waitFor(() -> screen(cities.findViewById(R.id.city_list_search_listview)).contains("杭州"));
        input.setText("");
        // An empty field hides the search list at once, without waiting.
        assertFalse(cities.findViewById(R.id.city_list_search_listview).isShown());
        input.setText("上");
        waitFor(() -> screen(cities.findViewById(R.id.city_list_search_listview)).contains("上海"));
        tap(byText(cities.findViewById(R.id.city_list_search_listview), "上海"));
        assertEquals(200, shadowOf(cities).getResultCode());
        assertEquals("上海", shadowOf(cities).getResultIntent().getStringExtra("cityName"));
    }

    @Test
    public void mapSpotsListedAndExperienceStoreEntered() {
        // With lat and lot extras the screen looks up places around that point; the coordinate
        // keys match those of the city result.
        SelectBDLocActicity pick = start(SelectBDLocActicity.class,
                intent(SelectBDLocActicity.class).putExtra("lat", 39.915).putExtra("lot", 116.455));
        waitFor(() -> screen(pick).contains("望京新城"));
        assertTrue(screen(pick).contains("阳光花园 | 朝阳路88号"));
        // The experience row enters community c1 and finishes with RESULT_OK.
        tap(byText(pick.getWindow().getDecorView(), "还没找到您的小区？点我进入体验地址"));
        waitFor(pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("c1", CommunityManager.getInstance(pick).getSupermarketInfo().getCommunity().getId());
    }

    /** A place from the map's reverse geocode is entered as its community. */
    @Test
    public void mapSpotIsEntered() {
        SelectBDLocActicity pick = start(SelectBDLocActicity.class,
                intent(SelectBDLocActicity.class).putExtra("lat", 39.915).putExtra("lot", 116.455));
        waitFor(() -> screen(pick).contains("望京新城"));
        tap(byText(pick.getWindow().getDecorView(), "望京新城"));
        waitFor(pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The tapped place is entered as community c2 and becomes the manager's current community.
        assertEquals("c2", CommunityManager.getInstance(pick).getSupermarketInfo().getCommunity().getId());
    }

    /** Without coordinates there is no lookup, only the experience row. */
    @Test
    public void mapSpotsNeedCoordinates() {
        SelectBDLocActicity pick = start(SelectBDLocActicity.class);
        // Without coordinates nothing is looked up, so after the idle the list holds only the
        // experience row.
        idle(300);
        assertTrue(screen(pick).contains("还没找到您的小区"));
        assertFalse(screen(pick).contains("阳光花园"));
    }

    @Test
    public void destinationIsASavedAddressOrANearbyCommunity() {
        login("13800000001", "123456");
        selectCommunity("c1");
        // Sign-in supplies the saved addresses and the fixed position supplies nearby communities,
        // so both lists appear on one screen.
        locateAt(39.925, 116.47);
        SelectDstLocationActivity dst = start(SelectDstLocationActivity.class);
        waitFor(() -> screen(dst).contains("张先生") && screen(dst).contains("望京新城"));
        // Tapping a nearby community opens the address editor in destination mode, carrying a
        // prefilled Address for c2.
        tap(byText(dst.findViewById(R.id.dst_location_status_list_layout), "望京新城"));
        Intent edit = nextStarted(dst);
        assertEquals(EditUsuallyAddressActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isDstAddr", false));
        assertEquals("c2", ((Address) edit.getSerializableExtra("address")).getCommunityId());

        // A saved address is returned at once, with its door number and community c1, and the
        // screen finishes.
        tap(byText(dst.findViewById(R.id.dst_location_communities_list_linearlayout), "张先生"));
        assertTrue(dst.isFinishing());
        Address chosen = (Address) shadowOf(dst).getResultIntent().getSerializableExtra("address");
        assertEquals("3号楼2单元501", chosen.getDoorNum());
        assertEquals("c1", chosen.getCommunityId());
    }

    @Test
    public void addressSuggestionIsPickedOrTypedTextKept() {
        AddressSuggestActivity suggest = start(AddressSuggestActivity.class,
                intent(AddressSuggestActivity.class).putExtra("city", "北京"));
        EditText input = suggest.findViewById(R.id.suggestion_address_et_input);
        // A single character is enough to query, and the results are limited to the city extra.
        input.setText("号");
        waitFor(() -> screen(suggest).contains("望京新城"));
        assertFalse(screen(suggest).contains("静安小区")); // only the given city
        tap(byText(suggest.findViewById(R.id.suggestion_address_lv), "望京新城"));
        assertTrue(suggest.isFinishing());
        // The returned address joins the district and the place name.
        assertEquals("朝阳区望京新城", shadowOf(suggest).getResultIntent().getStringExtra("address"));
    }

    /** The first suggestion returns its address and location too. */
    @Test
    public void firstAddressSuggestionIsPicked() {
        AddressSuggestActivity suggest = start(AddressSuggestActivity.class,
                intent(AddressSuggestActivity.class).putExtra("city", "上海"));
        ((EditText) suggest.findViewById(R.id.suggestion_address_et_input)).setText("南京西路");
        waitFor(() -> screen(suggest).contains("静安小区"));
        tap(byText(suggest.findViewById(R.id.suggestion_address_lv), "静安小区"));
        assertTrue(suggest.isFinishing());
        Intent result = shadowOf(suggest).getResultIntent();
        assertEquals("静安区静安小区", result.getStringExtra("address"));
        // The location extra is the geocoding result's location entity, so callers get the
        // coordinates together with the text.
        assertTrue(result.getSerializableExtra("location") instanceof AddrResult.ResultEntity.LocationEntity);
    }

    /** Emoji is refused with a message; "done" returns the typed text. */
    @Test
    public void addressSuggestionRefusesEmojiAndKeepsTypedText() {
        AddressSuggestActivity suggest = start(AddressSuggestActivity.class,
                intent(AddressSuggestActivity.class).putExtra("city", "北京"));
        EditText input = suggest.findViewById(R.id.suggestion_address_et_input);
        // The clean text is set first, so adding the emoji surrogate pair can be refused and the
        // field rolled back to that text.
        input.setText("望京街");
        input.setText("望京街\uD83D\uDE00");
        assertEquals("不支持此表情输入", lastToast());
        assertEquals("望京街", input.getText().toString());
        // The done button returns whatever was typed, even when no suggestion was picked.
        tap(suggest.findViewById(R.id.suggestion_address_btn_completed));
        assertEquals("望京街", shadowOf(suggest).getResultIntent().getStringExtra("address"));
    }

    private static void locateAt(double lat, double lng) {
        System.setProperty("stub.location.lat", String.valueOf(lat));
        System.setProperty("stub.location.lng", String.valueOf(lng));
        // Both fine and coarse location are granted, so the screens do not stop to request them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the action, so a later send
     * wins; it returns null when none matched.
     */
    private static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }
}
