/*
 * Robolectric tests for the screens that handle pictures, runtime permissions, in-app links,
 * sharing, opening a shop and downloading the merchant app. Each test starts a screen and drives
 * it through taps, direct link calls or injected activity results. It then checks the next started
 * intent, the result code, the last toast or a shown dialog. Picture tests write real PNG files
 * into the app's cache with png, so the screens decode genuine images, and Gallery supplies a
 * fixed three-picture library. Some tests sign in or pick a community first, and the permission
 * tests grant permissions partway through, so the order of steps within a test matters.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.AppTest;
import com.android.control.ShareManager;
import com.android.control.order.OrderManager;
import com.android.control.tool.MyDownloadListener;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.easemob.chatuidemo.activity.MyChatActivity;
import com.umeng.socialize.media.UMImage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Pictures, permissions, links, sharing, opening a shop and the merchant app. */
public class MediaLinkJobsTest extends AppTest {
    /**
     * Application context used to build intents and to reach the package manager and permission
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shopCertificationPicturesAreStacked() {
        BusinessRZActivity a = start(BusinessRZActivity.class, new Intent(app, BusinessRZActivity.class).putExtra("serviceId", "1"));
        LinearLayout layout = a.findViewById(R.id.business_rz_layout);
        // The shop's pictures load asynchronously, so the test waits until exactly one picture
        // view has been added before measuring it.
        waitFor(() -> layout.getChildCount() == 1);
        int width = com.android.control.tool.Util.getScreenWidth(a);
        assertEquals(width, layout.getChildAt(0).getLayoutParams().width);
        // The picture keeps its 600:400 aspect at screen width: for a width of 1080 the height is
        // 1080 * 400 / 600 = 720. The delta of 1 allows for integer rounding on other widths.
        assertEquals(width * 400 / 600, layout.getChildAt(0).getLayoutParams().height, 1); // 600x400 at full width
        // no shop given: the main screen opens and this one closes
        BusinessRZActivity none = Robolectric.buildActivity(BusinessRZActivity.class).create().get(); // finished in onCreate: not resumed
        // Without a serviceId extra the screen gives up during onCreate, so it is built without
        // resuming and checked straight away.
        assertTrue(none.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(none).getComponent().getClassName());
    }

    @Test
    public void applyToOpenAShopPayTheFeeAndAgree() {
        login("13800000001", "123456");
        UserManager um = UserManager.getInstance(app);
        AtomicReference<Object> got = new AtomicReference<>();
        // The listener stores either the user or the failure message, so the wait ends on either
        // outcome; only the later steps need the profile loaded.
        um.loadUserInfo("10001", 1, new UserManager.LoginListener() {
            @Override
            public void onSuccess(com.android.bean.User user) {
                got.set(user);
            }

            @Override
            public void onFail(String message) {
                got.set(message);
            }
        });
        waitFor(() -> got.get() != null);
        AtomicReference<JSONObject> apply = new AtomicReference<>();
        // The apply record's id is read from its data object and passed to the web page as
        // applyId; any failure fails the test at once.
        um.loadCreateApplyId(true, new MyDownloadListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                apply.set(obj.optJSONObject("data"));
            }

            @Override
            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor(() -> apply.get() != null);
        String url = server.baseUrl() + "/h5/service_apply";
        // Built through a controller rather than start so the same controller can recreate the
        // screen later in the test.
        org.robolectric.android.controller.ActivityController<ServiceApplyWebviewActivity> page = Robolectric.buildActivity(
                ServiceApplyWebviewActivity.class, new Intent(app, ServiceApplyWebviewActivity.class).putExtra("url", url)
                        .putExtra("applyId", apply.get().optString("id")).putExtra("userId", "10001").putExtra("type", "service")).setup();
        ServiceApplyWebviewActivity a = page.get();
        WebView web = a.findViewById(R.id.service_apply_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The web view's user agent must begin with this app prefix.
        assertTrue(web.getSettings().getUserAgentString().startsWith("daoway app from android "));
        // the page's links: pay the fee with WeChat (a prepay is made; WeChat is not installed here, so nothing is paid)
        link(web, "app://service_apply/weixin");
        // A payment id on the order manager shows that a prepay request reached the server, even
        // though no payment app can be opened here.
        waitFor(() -> OrderManager.getInstance(app).getPayId() != null);
        link(web, "app://service/detail?serviceId=1");
        assertEquals("1", nextStarted(a).getStringExtra("service_id"));
        // After recreation the agree button must still work, so the apply id and user id have to
        // survive the saved state.
        a = page.recreate().get(); // e.g. turned: the screen is rebuilt from its saved state
        tap(a.findViewById(R.id.service_apply_btn_agree));
        waitFor(() -> "开店成功! 请下载商家版APP管理店铺".equals(lastToast()));
        // Advances the main looper's clock by one second, so that anything posted with a delay up
        // to that has run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Agreeing also marks the signed-in user as having a shop, locally and on the server
        // record.
        assertTrue(um.getUser().isHasService());
        assertTrue(http("GET", server.baseUrl() + "/daoway/rest/service_apply?userId=10001").contains("\"term\":true"));
    }

    /** The form's picture field: picked from the album, cropped 1:1, handed to the page; signing in from the page returns. */
    @Test
    public void applyFormPictureAndSignInFromThePage() throws Exception {
        String url = server.baseUrl() + "/h5/service_apply";
        ServiceApplyWebviewActivity a = start(ServiceApplyWebviewActivity.class, new Intent(app, ServiceApplyWebviewActivity.class)
                .putExtra("url", url).putExtra("type", "service"));
        WebView web = a.findViewById(R.id.service_apply_webview);
        AtomicReference<Uri[]> uploaded = new AtomicReference<>();
        idle(520);
        // Calls the page's file chooser hook directly, with the test's setter as the value
        // callback; the chooser dialog it opens offers album and camera.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uploaded::set, null);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.service_pic_btn_album));
        Intent album = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = png("picked.png", 300, 300);
        // The album result carries a 300x300 picture, which is then sent on to the crop screen
        // instead of being handed to the page directly.
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStarted(a);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        File cropped = png("cropped.png", 200, 200);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("imgPath", cropped.getPath()));
        // Only the cropped file, not the originally picked one, reaches the page's callback.
        assertEquals(Uri.fromFile(cropped), uploaded.get()[0]);
        // the page's sign-in button (JS bridge "app.onLogin"): a sign-in hands the result back and closes
        Object bridge = shadowOf(web).getJavascriptInterface("app");
        // Reflection is used because the bridge's class is not referenced at compile time here;
        // its onLogin method is what the page calls.
        bridge.getClass().getMethod("onLogin").invoke(bridge);
        Intent login = nextStarted(a);
        assertEquals(ThirdpartyLoginActivity.class.getName(), login.getComponent().getClassName());
        // A successful sign-in closes the apply screen with RESULT_OK rather than reloading the
        // page.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void merchantAppNotInstalledOffersTheDownload() throws Exception {
        selectCommunity("c1");
        MainActivity main = start(MainActivity.class);
        // Opening the merchant app by link, with that app absent, shows the download dialog; its
        // confirm button opens a web download page.
        new MyUriParseUtil(main).parserUri("daoway://me/openMyStore");
        dialogClick("请先下载“到位商家版”", "去下载");
        Intent web = nextStarted(main);
        assertEquals("http://android.myapp.com/myapp/detail.htm?apkName=com.android.daojiamerchant", web.getDataString());
        // with an app store present, the store page opens instead
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.daojiamerchant"));
        // Registers a fake store activity for the market intent, so the package manager now
        // reports a handler and the store page is chosen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("store.app"));
        main.goToPlayShop();
        assertEquals("market://details?id=com.android.daojiamerchant", nextStarted(main).getDataString());
    }

    @Test
    public void cropATakenPhotoAndSaveIt() throws Exception {
        File photo = png("taken.png", 400, 300);
        // A 400x300 photo is passed through cameraPath, the same extra a camera capture uses.
        CropImageActivity a = start(CropImageActivity.class, new Intent(app, CropImageActivity.class).putExtra("cameraPath", photo.getPath()));
        see(a);
        tap(a.findViewById(R.id.btn_crop_save));
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String saved = shadowOf(a).getResultIntent().getStringExtra("imgPath");
        // The saved file's path comes back in the imgPath extra and must be a non-empty file.
        assertTrue(saved, new File(saved).length() > 0);
        // neither a picture nor a photo: refused
        CropImageActivity none = start(CropImageActivity.class);
        assertEquals("不支持此图片", lastToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertTrue(none.isFinishing());
    }

    /** "上一步" on a taken photo retakes it; the new photo is the one cropped. */
    @Test
    public void retakeThePhotoBeforeCropping() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        // The temp dir is restored in the finally block so other tests do not inherit the cache
        // path.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath()); // as on a device: the app's cache
        try {
            CropImageActivity a = start(CropImageActivity.class, new Intent(app, CropImageActivity.class)
                    .putExtra("cameraPath", png("taken.png", 400, 300).getPath()));
            see(a);
            tap(a.findViewById(R.id.btn_crop_back));
            Intent camera = nextStarted(a);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The retake request carries an output URI; its last path segment names the file under
            // the cache dir that the camera would fill.
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // content://<app>.fileprovider/tmp/<name>: the camera writes it
            // Writes a 60x90 picture into that file, doing the camera's part before the result is
            // delivered.
            try (java.io.OutputStream out = new FileOutputStream(new File(app.getCacheDir(), output.getLastPathSegment()))) {
                Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
            see(a);
            tap(a.findViewById(R.id.btn_crop_save));
            waitFor(a::isFinishing);
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("imgPath"), o);
            // The crop is square and no larger than the new photo's shorter side: from 60x90 the
            // result may be at most 60x60. The old 400x300 photo would have given a bigger square,
            // so this shows the retaken one was used.
            assertTrue(o.outWidth + "x" + o.outHeight, o.outWidth <= 60 && o.outWidth == o.outHeight);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }

    @Test
    public void pickUpToNPicturesFromTheGallery() {
        // Registers Gallery under the media authority, so MediaStore image queries in this test
        // read its three rows.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        start(SelectPictureActivity.class);
        // External storage is not yet marked mounted, so the picker refuses with a toast.
        assertEquals("暂无外部存储", lastToast());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        SelectPictureActivity a = start(SelectPictureActivity.class, new Intent(app, SelectPictureActivity.class).putExtra("maxSelectNum", 2));
        RecyclerView grid = a.findViewById(R.id.select_pic_folder_list);
        // Cell 0 is the camera tile and cells 1 to 3 are the provider's rows in order c, b, a.
        waitFor(() -> grid.getAdapter().getItemCount() == 4); // the camera tile and three pictures
        see(a);
        tap(check(grid, 1));
        tap(check(grid, 2));
        assertEquals("预览(2)", ((android.widget.TextView) a.findViewById(R.id.select_pic_btn_preview)).getText().toString());
        tap(check(grid, 3));
        // With maxSelectNum 2, a third check is refused with a toast and the selection stays at
        // two.
        assertEquals("最多选择2张图片", lastToast());
        tap(a.findViewById(R.id.select_pic_btn_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result lists the chosen paths in the order they were checked.
        assertEquals(List.of("/sdcard/DCIM/c.jpg", "/sdcard/DCIM/b.jpg"), shadowOf(a).getResultIntent().getStringArrayListExtra("imageList"));
    }

    /** The camera tile: without the camera permission a refusal shows the dialog; with it the photo is returned alone. */
    @Test
    public void cameraTileAsksForThePermission() {
        // Registers a camera app, so an image capture intent has somewhere to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo("camera.app"));
        SelectPictureActivity a = start(SelectPictureActivity.class);
        RecyclerView grid = a.findViewById(R.id.select_pic_folder_list);
        waitFor(() -> grid.getAdapter().getItemCount() >= 1);
        see(a);
        // Tapping the camera tile without the camera permission makes the screen request it first.
        tap(grid.getChildAt(0));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        a.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After a refusal the screen shows its explanation dialog instead of opening the camera.
        assertNotNull(dialogWith("您未开启相机权限"));
        shadowOf(app).grantPermissions(asked);
        // With the permission granted, the same tap opens the camera straight away.
        tap(grid.getChildAt(0));
        Intent camera = nextStarted(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        ArrayList<String> images = shadowOf(a).getResultIntent().getStringArrayListExtra("imageList");
        // A camera result ends the picker at once with just the new photo, whatever else was
        // checked.
        assertEquals(1, images.size());
        assertTrue(images.get(0), images.get(0).endsWith(".jpg") || images.get(0).endsWith(".png"));
    }

    @Test
    public void permissionHelperScreenGrantsOrReportsDenied() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The string array supplies the dialog title and message shown on refusal; 7 is the
        // caller's request code.
        PermissionsActivity.startActivityForResult(caller, new String[]{"需要相机", "拍照需要相机权限", "", ""}, 7, Manifest.permission.CAMERA);
        Intent ask = nextStarted(caller);
        PermissionsActivity p = start(PermissionsActivity.class, ask);
        String[] asked = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        p.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(dialogWith("拍照需要相机权限"));
        // The dialog's back button closes the helper screen with PERMISSIONS_DENIED.
        dialogClick("需要相机", "返回");
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(p).getResultCode());
        // Denied and left with the back key instead of a dialog button: reported as denied too.
        PermissionsActivity back = start(PermissionsActivity.class, ask);
        back.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Dismissing the dialog and then pressing back on the screen must still report denial, not
        // a cancelled or empty result.
        dialogWith("拍照需要相机权限").onBackPressed();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(back).getResultCode());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity granted = start(PermissionsActivity.class, ask);
        // When the permission is already held, the helper finishes with PERMISSIONS_GRANTED
        // without asking.
        assertTrue(granted.isFinishing());
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(granted).getResultCode());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is passed on as the referer extra of the screens these links open.
        MyUriParseUtil links = new MyUriParseUtil(from, "banner");
        links.parserUri("daoway://detail/shop/1");
        Intent shop = nextStarted(from);
        assertEquals(ServiceDetailsActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.getStringExtra("service_id"));
        assertEquals("banner", shop.getStringExtra("referer"));
        links.parserUri("daoway://detail/item/1001");
        assertEquals(ServicePriceDetailsActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        // The same item path opens the goods detail screen instead when type=goods is given.
        links.parserUri("daoway://detail/item/2001?type=goods");
        assertEquals(SupermarketDetailsActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        // The percent-encoded name query is decoded into the sub_name extra.
        links.parserUri("daoway://entrance/openService/1?name=%E6%97%A5%E5%B8%B8%E4%BF%9D%E6%B4%81");
        Intent cat = nextStarted(from);
        assertEquals("1", cat.getStringExtra("category_id"));
        assertEquals("日常保洁", cat.getStringExtra("sub_name"));
        links.parserUri("app://search/openService/%E7%A9%BA%E8%B0%83");
        assertEquals("空调", nextStarted(from).getStringExtra("content"));
        // behind the sign-in gate: the login screen first, the screen once signed in
        links.parserUri("daoway://chatlist/openChat/20001");
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        links.parserUri("daoway://me/openAddress");
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        login("13800000001", "123456");
        links.parserUri("daoway://chatlist/openChat/20001");
        Intent chat = nextStarted(from);
        assertEquals(MyChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("20001", chat.getStringExtra("userId"));
        links.parserUri("daoway://me/openAddress");
        assertEquals(AddressListActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        links.parserUri("http://elsewhere.example/page");
        // An http link to another site starts no screen.
        assertEquals(null, nextStarted(from));
    }

    @Test
    public void shareToMomentsReportsWeChatMissing() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ShareManager.getInstance().openShareView(from, "好服务", "上门保洁", new UMImage(from, R.mipmap.ic_launcher),
                "http://www.shop.example/h5/detail?id=1", "serviceId=1", true);
        android.app.Dialog d = dialogWith("推荐给新用户，享365天返现！好友下单，您都能得3%");
        assertNotNull(d);
        tap(d.findViewById(R.id.share_btn_pyq));
        // No WeChat is installed, so sharing fails with a toast beginning with the failure prefix,
        // and the dialog has already closed.
        waitFor(() -> lastToast() != null && lastToast().startsWith("分享失败 :"));
        assertFalse(d.isShowing());
        // the recommendation line is behind the sign-in gate
        ShareManager.getInstance().openShareView(from, "好服务", "上门保洁", new UMImage(from, R.mipmap.ic_launcher), "", null, true);
        tap(dialogWith("推荐给新用户，享365天返现！好友下单，您都能得3%").findViewById(R.id.share_tv_recommend));
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(from).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private File png(String name, int w, int h) throws java.io.IOException {
        // Only the picture's size matters to these tests; its pixels are left as the freshly
        // created bitmap's. PNG is lossless, so the quality value 100 has no effect.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The page follows a link, as a tap in the web page does. */
    private static void link(WebView web, String url) {
        // Calls the web client's override hook as a tapped link would, then idles 100 ms so that
        // any work the link posts can run.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle(100);
    }

    private static ResolveInfo resolveInfo(String pkg) {
        // A minimal entry with just a package and activity name is enough for the package manager
        // shadow to report a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    /** The check mark of a grid cell. */
    private static android.view.View check(RecyclerView grid, int position) {
        // The check mark is the cell's second child. Grid child positions match adapter positions
        // only while all cells are laid out on screen.
        return ((ViewGroup) grid.getChildAt(position)).getChildAt(1);
    }

    /** The device's picture library: three pictures, newest first. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String p : new String[]{"/sdcard/DCIM/c.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/a.jpg"}) c.addRow(new Object[]{p});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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
}
