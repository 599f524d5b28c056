/*
 * Turns an in-app link string into navigation: parserUri strips one of the accepted scheme
 * prefixes, then tests the remaining path against a fixed chain of route prefixes or exact
 * strings. The first match starts an activity, calls a MainActivity method or sends a broadcast.
 * Every route works through the single Context given at construction, and when that Context is a
 * MainActivity several routes switch its fragments in place instead of launching a new screen.
 * Login-gated routes go through checkIsLogin or openActivity, which open the login screen and skip
 * the target when no user is stored. Unknown prefixes and unmatched paths do nothing.
 */
package com.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.android.application.DaowayApplication;
import com.android.bean.ShopPathFrom;
import com.android.control.ShareManager;
import com.android.control.community.CommunityManager;
import com.android.control.order.OrderManager;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MyUriParseUtil {
    /**
     * Builds, starts and broadcasts every intent here and is passed to UserManager and
     * CommunityManager; its runtime type decides between direct MainActivity calls and new
     * launches.
     */
    private Context mContext;
    /**
     * Null when built with the one-argument constructor; routes test for null before adding it, so
     * the "referer" extra is then absent, and only some routes copy it at all.
     */
    private String referer;

    public MyUriParseUtil(Context context) {
        this.mContext = context;
    }

    public MyUriParseUtil(Context context, String referer) {
        this.mContext = context;
        this.referer = referer;
    }

    /**
     * Routes are tried in order and the first matching branch wins. Most branches take their id as
     * the text after the last "/" in the path, so a trailing slash yields an empty id. Exceptions
     * from the URLDecoder calls that are not wrapped leave the method, which is why it declares
     * throws Exception.
     */
    public void parserUri(String uri) throws Exception {
        String path = "";
        // Null or empty input is ignored before any prefix test.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        if (uri.startsWith("app://")) {
            path = uri.substring(6);
        } else if (uri.startsWith("daoway://linjia.cn?")) {
            path = uri.substring(19);
        } else if (uri.startsWith("daoway://linjiake.cn?")) {
            path = uri.substring(21);
        } else if (uri.startsWith("daoway://")) {
            path = uri.substring(9);
        } else {
            // Any other scheme, plain http links included, is ignored.
            return;
        }


        if (path.startsWith("chatlist/openChat")) {//开启聊天界面
            if (checkIsLogin()) {
                // Example: "chatlist/openChat/u42" gives userId "u42"; with nothing after the
                // prefix the last segment "openChat" would be used.
                String userId = path.substring(path.lastIndexOf("/") + 1);
                Intent intent = new Intent(mContext, MyChatActivity.class);
                intent.putExtra("userId", userId);
                this.mContext.startActivity(intent);
            }
        } else if (path.startsWith("category/openSuper")) {//打开超市进入超市分类商品
            String catId = path.substring(path.lastIndexOf("/") + 1);
            // A null supermarket id means none has been chosen yet, so instead of opening goods
            // the user is sent to MainActivity's fragment index 1.
            if (CommunityManager.getInstance(mContext).getSupermarketInfo().getId() == null) { // 未选择过超市
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).change2Fragment(1);
                    return;
                }

                //容错处理
                mContext.startActivity(new Intent(mContext, MainActivity.class));
                // Outside MainActivity, MainActivity is started first and the switch to index 1 is
                // then requested through this broadcast instead of a direct call.
                Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                intent.putExtra("changeActivityId", 1);
                mContext.sendBroadcast(intent);
            } else { // 已选择超市
                try {
                    // Category ids may arrive percent-encoded; a failed decode keeps the raw text.
                    catId = URLDecoder.decode(catId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(mContext, SupermarketGoodsActivity.class);
                intent.putExtra("catId", catId);
                this.mContext.startActivity(intent);
            }
        } else if (path.startsWith("category/openService")) { // 打开分类服务
            String categoryId = path.substring(path.lastIndexOf("/") + 1);

            try {
                categoryId = URLDecoder.decode(categoryId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.putExtra("categoryId", categoryId);
            // Outside MainActivity this route has no effect; the intent only carries categoryId to
            // openCategoryService.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).openCategoryService(intent);
            }
        } else if (path.startsWith("entrance/openService")) { // 打开全部分类中的某一项二级分类
            String categoryId = "";
            String subName = null;
            // With a query, the id lies between the last "/" and the last "?", and the sub name is
            // everything after the last "=". Example: "entrance/openService/12?name=A%20B" gives
            // categoryId "12" and subName "A B". Without "?", subName stays null and is still put
            // in the intent.
            if (path.contains("?")) {
                categoryId = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("?"));
                String subNamePath = path.substring(path.lastIndexOf("=") + 1);
                // Unlike the categoryId decode below, this call is not wrapped, so its exception
                // leaves parserUri.
                subName = URLDecoder.decode(subNamePath, "UTF-8");
            } else {
                categoryId = path.substring(path.lastIndexOf("/") + 1);
            }

            try {
                categoryId = URLDecoder.decode(categoryId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mContext, CategoryDetailsActivity.class);
            intent.putExtra("category_id", categoryId);
            intent.putExtra("sub_name", subName);

            if (referer != null) {
                intent.putExtra("referer", referer);
            }

            // From MainActivity the screen is started for a result under request code 32112 so the
            // result returns to MainActivity; from any other Context it is a plain start.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).startActivityForResult(intent, 32112);
            } else {
                mContext.startActivity(intent);
            }
        } else if (path.startsWith("search/openSuper")) {
            String content = path.substring(path.lastIndexOf("/") + 1);
            try {
                content = URLDecoder.decode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(mContext, SearchHotHistoryActivity.class);
            intent.putExtra("action", 0);
            intent.putExtra("content", content);

            mContext.startActivity(intent);
        } else if (path.startsWith("search/openService")) {
            String content = path.substring(path.lastIndexOf("/") + 1);
            // This decode is not wrapped either, so its exception reaches the caller.
            content = URLDecoder.decode(content, "utf-8");
            // An empty search term, as in "search/openService/", sets the order click action to
            // "hotlist" before the same search screen opens.
            if (TextUtils.isEmpty(content)) {
                DaowayApplication.setOrderClickAction("hotlist");
            }
            Intent intent = new Intent(mContext, SearchHotHistoryActivity.class);
            intent.putExtra("action", 0);
            intent.putExtra("content", content);

            mContext.startActivity(intent);
        } else if (path.startsWith("detail/openService")
                || path.startsWith("detail/shop")) {//daoway://detail/openService/13282/
            String serviceId = path.substring(path.lastIndexOf("/") + 1);
            Intent intent = new Intent();
            intent.setClass(mContext, ServiceDetailsActivity.class);//详情页面
            intent.putExtra("service_id", serviceId);
            if (referer != null) {
                intent.putExtra("referer", referer);
            }
            // Both detail forms always pass SHOP_HOME as the shop origin, whatever the referer.
            intent.putExtra("shopFromPath", ShopPathFrom.SHOP_HOME);
            mContext.startActivity(intent);
        } else if (path.startsWith("detail/openSuper")
                || path.startsWith("detail/item")) {//daoway://detail/item/3243
            Intent intent = new Intent();

            String id, type;
            // Example: "detail/item/3243?type=goods" gives firstPart "detail/item/3243", id "3243"
            // and type "goods", which opens SupermarketDetailsActivity; only type "service" opens
            // ServicePriceDetailsActivity. The -1 limit keeps an empty value, so "?type=" gives
            // type "".
            if (path.contains("?")) { // 模板消息格式daoway://detail/item/{id}?type=xxx
                int indexParams = path.indexOf("?");
                String firstPart = path.substring(0, indexParams);
                String paramsPart = path.substring(indexParams + 1);
                String[] split = paramsPart.split("=", -1);
                id = path.substring(firstPart.lastIndexOf("/") + 1, firstPart.length());
                type = split[1];
            } else { // 原格式daoway://detail/item/{id}
                // Without a query the item is always treated as a service.
                id = path.substring(path.lastIndexOf("/") + 1);
                type = "service";
            }

            if (TextUtils.equals("service", type)) {
                intent.setClass(mContext, ServicePriceDetailsActivity.class);//详情页面
            } else {//daoway://detail/item/3243
                intent.setClass(mContext, SupermarketDetailsActivity.class);//详情页面
            }

            if (referer != null) {
                intent.putExtra("referer", referer);
            }

            intent.putExtra("id", id);
            mContext.startActivity(intent);
        } else if (path.startsWith("order/openCategory")) {
            // Outside MainActivity this route does nothing.
            String orderType = path.substring(path.lastIndexOf("/") + 1);

            if (this.mContext instanceof MainActivity) {
                OrderManager.OrderState state = null;
                try {
                    // orderType must equal an OrderState constant name exactly, case included; any
                    // other text makes valueOf throw, the exception is caught and state stays
                    // null, so no tab changes.
                    state = OrderManager.OrderState.valueOf(OrderManager.OrderState.class, orderType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (state != null) {
                    ((MainActivity) mContext).orderFragmentCheckTab(state);
                }
            }
        } else if (path.startsWith("order/openDetail")) {
            if (checkIsLogin()) {
                String orderId = path.substring(path.lastIndexOf("/") + 1);
                Intent intent = new Intent(this.mContext, GuestOrderActivity.class);
                intent.putExtra("myOrderId", orderId);
                intent.putExtra("isBuyOrder", true);
                this.mContext.startActivity(intent);
            }

        } else if (TextUtils.equals(path, "me/openFavorites")) {//daoway://me/openFavorites/
            // The one-argument openActivity always requires a stored user.
            openActivity(MyCollectionActivity.class);
        } else if (TextUtils.equals(path, "me/openOftenBuy")) {//daoway://me/openOftenBuy/
            openActivity(MyOftenBuyActivity.class);
        } else if (TextUtils.equals(path, "me/openAddress")) {//daoway://me/openAddress/
            openActivity(AddressListActivity.class);
        } else if (TextUtils.equals(path, "me/openWallet")) {//daoway://me/openWallet/
            openActivity(MeWalletActivity.class);
        } else if (TextUtils.equals(path, "me/openWallet/recharge")) {//daoway://me/openWallet/recharge
            openActivity(MeWalletActivity.class);
        } else if (TextUtils.equals(path, "me/openCoupon")) {//daoway://me/openCoupon/
            if (checkIsLogin()) {
                Intent intent = new Intent(this.mContext, MyCouponsActivity.class);
                if (referer != null) {
                    intent.putExtra("referer", referer);
                }
                this.mContext.startActivity(intent);
            }
        } else if (path.startsWith("me/openCoupon/exchange")) {//daoway://me/openCoupon/exchange对应我的现金券的兑换卷页面
            if (checkIsLogin()) {
                Intent intent = new Intent(this.mContext, MyGetCouponActivity.class);
                if (referer != null) {
                    intent.putExtra("referer", referer);
                }
                this.mContext.startActivity(intent);
            }
        } else if (TextUtils.equals(path, "me/openMyStore")) {//daoway://me/openMyStore/
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).goToPlayShop();
            }
        } else if (TextUtils.equals(path, "me/openInfo")) {//daoway://me/openInfo/
            if (checkIsLogin()) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShopkeeperInfoActivity.class);
                intent.putExtra("fromActivity", "meActivity");
                this.mContext.startActivity(intent);
            }
        } else if (TextUtils.equals(path, "entrance/shout")) {//daoway://entrance/shout/当下呼入口
            if (checkIsLogin()) {
                this.mContext.startActivity(new Intent(this.mContext, SpeechAppointTechActivity.class));
            }
        } else if (TextUtils.equals(path, "action/shareApp")) {//分享应用app
            MobclickAgent.onEvent(this.mContext, "share_app");//分享
            // The cast requires mContext to be an Activity; the analytics event is sent before the
            // share starts.
            ShareManager.getInstance().shareOfficialApp((Activity) this.mContext, R.mipmap.ic_launcher);
        } else if (TextUtils.equals(path, "action/judge")) {//daoway://action/judge去应用市场给我的应用好评
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));

            // The market intent is started only if some installed activity resolves it, so nothing
            // happens when no store app is present.
            if (checkHasApp(intent)) {
                this.mContext.startActivity(intent);
            }
        } else if (TextUtils.equals(path, "entrance/openExpress")) {//daoway://entrance/openExpress
            openActivity(ExpressActivity.class);
        } else if (path.startsWith("detail/openComment")) {//daoway://detail/openComment/{3455}
            String serviceId = path.substring(path.lastIndexOf("/") + 1);
            Intent intent = new Intent(this.mContext, CommentActivity.class);
            intent.putExtra("service_id", serviceId);
            // The title passed is that of the currently chosen supermarket from CommunityManager,
            // not one looked up from serviceId.
            intent.putExtra("serviceTitle", CommunityManager.getInstance(mContext).getSupermarketInfo().getTitle());//被评价服务的标题
            mContext.startActivity(intent);
        } else if (path.startsWith("supermarket/openCategory")) {//daoway://supermarket/openCategory/xxxx
            String catId = path.substring(path.lastIndexOf("/") + 1);
            // Same flow as the category/openSuper route: no chosen supermarket redirects to
            // fragment index 1, otherwise the decoded catId opens the goods screen.
            if (CommunityManager.getInstance(mContext).getSupermarketInfo().getId() == null) { // 未选择过超市

                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).change2Fragment(1);
                    return;
                }

                //容错处理
                mContext.startActivity(new Intent(mContext, MainActivity.class));
                Intent intent = new Intent("com.android.daojia.broadcast.change_activity");
                intent.putExtra("changeActivityId", 1);
                mContext.sendBroadcast(intent);
            } else { // 已选择超市
                try {
                    catId = URLDecoder.decode(catId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(mContext, SupermarketGoodsActivity.class);
                intent.putExtra("catId", catId);
                mContext.startActivity(intent);
            }
        } else if (path.startsWith("service/openCategory")) {//daoway://service/openCategory/{id}
            String categoryId = path.substring(path.lastIndexOf("/") + 1);
            try {
                categoryId = URLDecoder.decode(categoryId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // As with category/openService, this has effect only inside MainActivity.
            if (mContext instanceof MainActivity) {
                Intent intent = new Intent();
                intent.putExtra("categoryId", categoryId);
                ((MainActivity) mContext).openCategoryService(intent);
            }
        } else if (path.startsWith("technician/nearby/map")) {
            // 打开地图找技师,daoway://technician/nearby/map?cateId=1
            int cateId = 0;
            // Example: "technician/nearby/map?cateId=1" splits into ["cateId","1"] and gives
            // cateId 1. A non-numeric value is caught and leaves 0; "cateId=" splits into one
            // element because trailing empty strings are dropped, so 0 again.
            int index = path.indexOf("?");
            if (index != -1) {
                String catIdString = path.substring(index + 1);
                String[] split = catIdString.split("=");
                if (split.length == 2) {
                    try {
                        cateId = Integer.parseInt(split[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // false asks openFragmentMap for the map view; the list route below passes true.
            if (mContext instanceof MainActivity) {//如果在Mainactivity。
                ((MainActivity) mContext).openFragmentMap(false, cateId);

            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                // NEW_TASK allows starting from a non-Activity Context; cateId and isList travel
                // in the change_map_fragment broadcast, not in this intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Intent intent1 = new Intent("com.android.daojia.broadcast.change_map_fragment");
                intent1.putExtra("cateId", cateId);
                intent1.putExtra("isList", false);
                mContext.sendBroadcast(intent1);
            }

        } else if (path.startsWith("technician/nearby/list")) {
            // 打开技师列表,
            int cateId = 0;
            // Parsed exactly like the map route, with isList true.
            int index = path.indexOf("?");
            if (index != -1) {
                String catIdString = path.substring(index + 1);
                String[] split = catIdString.split("=");
                if (split.length == 2) {
                    try {
                        cateId = Integer.parseInt(split[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).openFragmentMap(true, cateId);
            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Intent intent1 = new Intent("com.android.daojia.broadcast.change_map_fragment");
                intent1.putExtra("cateId", cateId);//分类变了
                intent1.putExtra("isList", true);
                mContext.sendBroadcast(intent1);
            }

        } else if (path.startsWith("entrance/recommend/service")) {//daoway://entrance/recommend/service?sort=7
            // 进入首页推荐的 More 活动页
            String sort = "";
            // sort is the text after the last "=": "entrance/recommend/service?sort=7" gives "7",
            // and without "=" an empty sort is passed.
            if (path.contains("=")) {
                sort = path.substring(path.lastIndexOf("=") + 1);
            }

            Intent intent = new Intent(mContext, MoreServiceActivity.class);
            intent.putExtra("sort", sort);

            mContext.startActivity(intent);
        } else if (path.startsWith("entrance/recommend/technician")) {//首页推荐打开更多
            // 进入首页推荐的 More 活动页
            Intent intent = new Intent(mContext, TechInfoCardActivity.class);
            intent.putExtra("isShowMenu", true);
            intent.putExtra("load_recommend", true);
            mContext.startActivity(intent);
        } else if (path.startsWith("me/openAccount")) { // 我的收入
            openActivity(MyIncomeActivity.class);
        } else if (path.startsWith("me/openSpreader")) { // 我的推广
            openActivity(MyGeneralizeActivity.class);
        } else if (path.startsWith("entrance/openSeckillList")) { // 秒杀
            openActivity(SeckillActivity.class);
        } else if (path.startsWith("detail/technician")) {
            // Without "?" this route does nothing.
            if (path.contains("?")) {
                HashMap<String, String> map = new HashMap<>();
                String idCode = path.substring(path.indexOf("?") + 1);
                // Several pairs are split on "&" and each at its first "=", so "?id=5&serviceId=9"
                // maps id to "5" and serviceId to "9"; a pair lacking "=" is skipped and a missing
                // key gives a null extra.
                if(idCode.contains("&")) {
                    String[] split = idCode.split("&");
                    for(String id : split) {
                        if(id.contains("=")) {
                            int indexOf = id.indexOf("=");
                            map.put(id.substring(0, indexOf), id.substring(indexOf + 1));
                        }
                    }
                } else {
                    // A single pair is split with limit -1, so "id=" stores an empty id rather
                    // than dropping it.
                    String[] split = idCode.split("=", -1);
                    map.put(split[0], split[1]);
                }

                Intent intent = new Intent(mContext, TechnicianInfoActivity.class);
                intent.putExtra("technicianId", map.get("id"));
                intent.putExtra("serviceId", map.get("serviceId"));
                this.mContext.startActivity(intent);
            }
        } else if (path.startsWith("action/openUrl")) { // 打开URL
            String url = "";
            if (path.contains("=")) {
                // The URL is everything after the last "=", so it must arrive percent-encoded:
                // "action/openUrl?url=a%3Fb%3D1" decodes to "a?b=1". Without "=", an empty url is
                // passed; a failed decode keeps the encoded text.
                url = path.substring(path.lastIndexOf("=") + 1);
                try {
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(mContext, BannerWebviewActivity.class);
            intent.putExtra("url", url);
            mContext.startActivity(intent);
        }
    }


    /**
     * When UserManager has no user this opens ThirdpartyLoginActivity and returns false, so
     * callers only skip their own launch; true means a user is stored and nothing else happens.
     */
    private boolean checkIsLogin() {
        UserManager instance = UserManager.getInstance(mContext);
        boolean isLogin = true;
        if (instance.getUser() == null) {
            isLogin = false;
            Intent intent = new Intent(mContext, ThirdpartyLoginActivity.class);
            mContext.startActivity(intent);
        }
        return isLogin;
    }

    private void openActivity(Class<? extends Activity> activity) {
        openActivity(activity, true);
    }

    /**
     * With needLogin false the user check is skipped; here only the one-argument overload calls
     * this, always with true.
     */
    private void openActivity(Class<? extends Activity> activity, boolean needLogin) {
        if (needLogin && UserManager.getInstance(mContext).getUser() == null) {
            Intent intent = new Intent(mContext, ThirdpartyLoginActivity.class);
            mContext.startActivity(intent);
            return;
        }

        Intent intent = new Intent(mContext, activity);
        mContext.startActivity(intent);
    }

    private boolean checkHasApp(Intent intent) {
        // Only the size is read; an empty list means no activity can handle the intent, and the
        // signature flag just adds data that goes unused.
        List<ResolveInfo> resolveInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
        return resolveInfoList.size() > 0;
    }
}
