/*
 * Drives the sign-in screens end to end on Robolectric: each test starts an activity, types into
 * its views, taps buttons, waits for the asynchronous reply, then checks toasts, result codes, the
 * signed-in user, the locally stored credentials and the test server's stored account. Screens
 * that hand results to one another are started separately, so a test passes the captured intent to
 * the next screen and feeds that screen's result back with receiveResult. Verification codes are
 * read from the test server, and wrong() derives one that is sure to be refused. The helpers sign
 * in the seeded account that has no phone, and open the reset screen the way sign-up does.
 */
package com.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.AppTest;
import com.android.application.DaowayApplication;
import com.android.bean.User;
import com.android.control.tool.VerifyCodeUtil;
import com.android.control.user.UserManager;
import com.android.daojia.R;
import com.android.data.DB;
import com.android.service.EMChatLoginService;
import com.hyphenate.chat.EMClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in jobs: password, code and WeChat sign-in, the phone gate, sign-up, password reset and change, log-out. */
public class SignInJobsTest extends AppTest {

    /**
     * Static state in VerifyCodeUtil and the application class outlives a single test in the same
     * process, so it is reset before each one; the 60 here is why the countdown labels later read
     * "60s" and "重新发送(60)", and the phone number and voice flag are cleared so no earlier test's
     * values remain.
     */
    @Before
    public void freshProcessState() {
        VerifyCodeUtil.setPhoneNum(null);
        VerifyCodeUtil.setRecLen((byte) 60);
        VerifyCodeUtil.setSendVoice(false);
        DaowayApplication.isAppOnForeground = true;
    }


    /** Account + password on the login screen signs in, starts the chat sign-in and hands RESULT_OK back. */
    @Test
    public void passwordLoginSignsInAndReturnsOk() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        type(a, R.id.login_edit_user_name, "13800000001");
        type(a, R.id.login_edit_password, "123456");
        tap(a, R.id.login_btn_login_1);
        // The sign-in reply arrives asynchronously, so the checks wait until the screen finishes;
        // only then are the toast, RESULT_OK, the stored phone and password and the chat sign-in
        // in place.
        waitFor(a::isFinishing);
        assertEquals("登录成功", lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("10001", UserManager.getInstance(a).getUser().getUserId());
        assertEquals("13800000001", DB.loadUserPhone(a));
        assertEquals("123456", DB.loadPassword(a));
        // Robolectric only records a started service, so the chat sign-in is checked through the
        // class name of the next started service rather than a running session.
        assertEquals(EMChatLoginService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** Password sign-in checks: empty account, empty password, the server's message for a wrong password; the account is prefilled next time. */
    @Test
    public void passwordLoginChecksItsInput() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        // The checks run in order and stop at the first failure: with both fields empty only the
        // account is reported, then with an account but no password only the password.
        tap(a, R.id.login_btn_login_1);
        assertEquals("请输入手机号码或账号昵称", lastToast());
        type(a, R.id.login_edit_user_name, "测试用户");
        tap(a, R.id.login_btn_login_1);
        assertEquals("请输入密码", lastToast());
        type(a, R.id.login_edit_password, "badpass");
        tap(a, R.id.login_btn_login_1);
        // A wrong password is refused by the server, whose message is shown as it comes; the
        // screen stays open and no user is kept.
        waitFor(() -> "密码错误".equals(lastToast()));
        assertFalse(a.isFinishing());
        assertNull(UserManager.getInstance(a).getUser());

        // A phone saved before a new login screen starts is prefilled into both the account field
        // and the code-login phone field.
        DB.saveUserPhone(a, "13800000001");
        ThirdpartyLoginActivity again = start(ThirdpartyLoginActivity.class);
        assertEquals("13800000001", text(again, R.id.login_edit_user_name));
        assertEquals("13800000001", text(again, R.id.login_edit_user_name_2));
    }

    /** From the guide: signing in opens the main screen of the chosen community (and the city list without one). */
    @Test
    public void loginFromGuideOpensMainOrLocation() {
        Intent fromGuide = new Intent(RuntimeEnvironment.getApplication(), ThirdpartyLoginActivity.class).putExtra("from", "GuideActivity");
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class, fromGuide);
        // With no community chosen yet, backing out of a login opened from the guide goes to the
        // city list rather than the main screen.
        tap(a, R.id.login_btn_back);
        assertEquals(LocationActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // Once community c1 is chosen, the same guide entry leads to MainActivity after sign-in,
        // flagged with isFromWelcome.
        selectCommunity("c1");
        a = start(ThirdpartyLoginActivity.class, fromGuide);
        type(a, R.id.login_edit_user_name, "测试用户");
        type(a, R.id.login_edit_password, "123456");
        tap(a, R.id.login_btn_login_1);
        ThirdpartyLoginActivity login = a;
        waitFor(login::isFinishing);
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFromWelcome", false));
    }


    /** A new number gets a login code and signs in with it; the backend creates its account. */
    @Test
    public void codeLoginSignsUpANewNumber() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        type(a, R.id.login_edit_user_name_2, "13812340000");
        tap(a, R.id.login_verify_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        // The countdown starts at the 60 set in freshProcessState and is shown on the button as
        // "60s".
        assertEquals("60s", text(a, R.id.login_verify_phone_num_btn));
        // The test server keeps the last code it issued for each number, so the test types exactly
        // what was sent.
        type(a, R.id.login_edit_verify, server.lastVerifyCode("13812340000"));
        tap(a, R.id.login_btn_login_2);
        waitFor(a::isFinishing);
        assertEquals("登录成功", lastToast());
        User user = UserManager.getInstance(a).getUser();
        assertEquals("13812340000", user.getPhone());
        // The server's stored account is JSON text; finding the same userId the app now holds
        // shows the account was created by this sign-in.
        assertTrue(server.user("13812340000").contains("\"userId\":\"" + user.getUserId() + "\""));
    }

    /** Code sign-in checks: the phone format on both buttons, an empty code, and a wrong code (the server's message). */
    @Test
    public void codeLoginChecksItsInput() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        // A seven-digit number is refused locally by both buttons, with slightly different
        // messages: only the code button's ends in a full-width exclamation mark.
        type(a, R.id.login_edit_user_name_2, "1381234");
        tap(a, R.id.login_verify_phone_num_btn);
        assertEquals("请输入正确的手机号码！", lastToast());
        tap(a, R.id.login_btn_login_2);
        assertEquals("请输入正确的手机号码", lastToast());
        // A valid number with an empty code field fails before anything is sent.
        type(a, R.id.login_edit_user_name_2, "13800000001");
        tap(a, R.id.login_btn_login_2);
        assertEquals("请输入验证码", lastToast());
        tap(a, R.id.login_verify_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        // wrong() shifts the issued code by one, so the server answers with its wrong-code message
        // and nobody is signed in.
        type(a, R.id.login_edit_verify, wrong(server.lastVerifyCode("13800000001")));
        tap(a, R.id.login_btn_login_2);
        waitFor(() -> "验证码不正确".equals(lastToast()));
        assertNull(UserManager.getInstance(a).getUser());
    }


    /** With no WeChat app the icon is greyed and tapping it asks to install WeChat; nobody is signed in. */
    @Test
    public void weChatLoginNeedsWeChat() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        // The test environment has no WeChat app, so the icon starts disabled; the surrounding
        // layout still takes taps and answers with an install prompt.
        assertFalse(a.findViewById(R.id.login_iv_wx).isEnabled());
        tap(a, R.id.login_layout_WX);
        assertEquals("请先安装微信", lastToast());
        assertNull(UserManager.getInstance(a).getUser());
        assertFalse(a.isFinishing());
    }


    /** An account without a certified phone must bind one after sign-in; the bound number is certified on the server. */
    @Test
    public void uncertifiedUserBindsPhoneAfterLogin() {
        // loginUncertified only peeked at the launch, so this call still returns it: request code
        // 12300 to VerifyPhoneNumActivity carrying user id 10003.
        ThirdpartyLoginActivity a = loginUncertified();
        ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(12300, gate.requestCode);
        assertEquals(VerifyPhoneNumActivity.class.getName(), gate.intent.getComponent().getClassName());
        assertEquals("10003", gate.intent.getStringExtra("userId"));

        // Starting the phone screen from the captured intent gives it the same userId extra.
        VerifyPhoneNumActivity v = start(VerifyPhoneNumActivity.class, gate.intent);
        type(v, R.id.verity_phone_num, "13812345000");
        tap(v, R.id.verity_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        // The phone screen shows its countdown as a resend label, again starting at 60.
        assertEquals("重新发送(60)", text(v, R.id.verity_phone_num_btn));
        type(v, R.id.verity_phone_num_code, server.lastVerifyCode("13812345000"));
        tap(v, R.id.verity_btn_finish);
        waitFor(v::isFinishing);
        assertEquals("验证成功", lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        // The verified number travels back in the phoneNum extra of the result intent.
        assertEquals("13812345000", shadowOf(v).getResultIntent().getStringExtra("phoneNum"));

        // Robolectric does not route results between separately started activities, so the phone
        // screen's result is handed to the login screen here; only then does sign-in complete with
        // a certified phone.
        shadowOf(a).receiveResult(gate.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        assertEquals("登录成功", lastToast());
        assertTrue(a.isFinishing());
        assertTrue(UserManager.getInstance(a).getUser().isPhoneCertified());
        String onServer = server.user("10003");
        // The server's JSON doubles as the assertion message, so a failure shows what was stored.
        assertTrue(onServer, onServer.contains("\"phone\":\"13812345000\"") && onServer.contains("\"phoneCertified\":true"));
    }

    /** Phone gate: leaving the phone screen signs the user out again; its checks and the server's wrong-code message. */
    @Test
    public void leavingThePhoneGateSignsOut() {
        ThirdpartyLoginActivity a = loginUncertified();
        ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
        VerifyPhoneNumActivity v = start(VerifyPhoneNumActivity.class, gate.intent);
        // The phone screen checks in this order: an empty number, a malformed one (ten digits
        // starting with 2), an empty code, then a code that is not all digits, refused locally
        // with the server's own wording.
        tap(v, R.id.verity_btn_finish);
        assertEquals("请输入手机号码！", lastToast());
        type(v, R.id.verity_phone_num, "2381234500");
        tap(v, R.id.verity_btn_finish);
        assertEquals("手机号码不正确!", lastToast());
        type(v, R.id.verity_phone_num, "13812345001");
        tap(v, R.id.verity_btn_finish);
        assertEquals("请输入验证码！", lastToast());
        type(v, R.id.verity_phone_num_code, "12a4");
        tap(v, R.id.verity_btn_finish);
        assertEquals("验证码不正确", lastToast());
        tap(v, R.id.verity_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        type(v, R.id.verity_phone_num_code, wrong(server.lastVerifyCode("13812345001")));
        tap(v, R.id.verity_btn_finish);
        waitFor(() -> "验证码不正确".equals(lastToast()));
        // A code the server refuses leaves the phone screen open for another try.
        assertFalse(v.isFinishing());

        // Backing out returns RESULT_CANCELED with no data; when the login screen receives it the
        // new sign-in is undone: no user, no stored password, and the login screen stays open.
        tap(v, R.id.verity_btn_back);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());
        shadowOf(a).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertNull(UserManager.getInstance(a).getUser());
        // Either a missing or an empty stored password counts as cleared.
        assertTrue(DB.loadPassword(a) == null || DB.loadPassword(a).isEmpty());
        assertFalse(a.isFinishing());
    }

    /** A number that belongs to another account signs in to that account (result 222), which ends the login. */
    @Test
    public void phoneOfAnotherAccountSignsInToIt() {
        // The seeded account 10002 already owns 13800000002, so verifying that number ends the
        // phone screen with the custom result code 222 instead of RESULT_OK.
        ThirdpartyLoginActivity a = loginUncertified();
        ShadowActivity.IntentForResult gate = shadowOf(a).getNextStartedActivityForResult();
        VerifyPhoneNumActivity v = start(VerifyPhoneNumActivity.class, gate.intent);
        type(v, R.id.verity_phone_num, "13800000002");
        tap(v, R.id.verity_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        type(v, R.id.verity_phone_num_code, server.lastVerifyCode("13800000002"));
        tap(v, R.id.verity_btn_finish);
        waitFor(v::isFinishing);
        assertEquals(222, shadowOf(v).getResultCode());
        // On 222 the login screen finishes with the owning account 10002 signed in, not the
        // uncertified 10003.
        shadowOf(a).receiveResult(gate.intent, 222, null);
        assertTrue(a.isFinishing());
        assertEquals("10002", UserManager.getInstance(a).getUser().getUserId());
    }


    /** A new number is verified with the 4 code boxes, then gets a nickname and password that sign in on the server. */
    @Test
    public void registerNewNumberWithNickAndPassword() {
        RegistActivity a = start(RegistActivity.class);
        type(a, R.id.regist_edit_phone, "13812348888");
        // Next on a new number sends the code and switches the title to the code step.
        tap(a, R.id.regist_phone_btn_next);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        assertEquals("输入手机验证码", text(a, R.id.regist_title));
        String code = server.lastVerifyCode("13812348888");
        int[] boxes = {R.id.regist_verify_tv_code1, R.id.regist_verify_tv_code2, R.id.regist_verify_tv_code3, R.id.regist_verify_tv_code4};
        // Each of the four boxes takes one digit of the issued code, e.g. "4071" goes in as 4, 0,
        // 7, 1; no button is tapped, the screen moves to the account-details step after the fourth
        // digit.
        for (int k = 0; k < 4; k++) type(a, boxes[k], code.substring(k, k + 1));
        waitFor(() -> "完善账户信息".equals(text(a, R.id.regist_title)));
        type(a, R.id.regist_edit_user_name, "新邻居阿明");
        type(a, R.id.regist_edit_password, "abc123");
        type(a, R.id.regist_edit_password_confirm, "abc123");
        tap(a, R.id.regist_btn_completed);
        waitFor(() -> "设置成功".equals(lastToast()));
        // The screen closes a little after its success toast, so the test idles 1.1 s before
        // checking that it finished with RESULT_OK.
        idle(1100);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("新邻居阿明", UserManager.getInstance(a).getUser().getNick());

        // Signing out and back in by the new nickname shows that the server joined nickname,
        // password and phone in one account.
        UserManager.getInstance(a).logout();
        assertEquals("13812348888", login("新邻居阿明", "abc123").getPhone());
    }

    /** Sign-up checks: phone format, the agreement, a taken nickname, a mismatched confirmation (nothing sent). */
    @Test
    public void registerChecksItsInput() {
        RegistActivity a = start(RegistActivity.class);
        type(a, R.id.regist_edit_phone, "1381234");
        // A seven-digit number fails the format check before the agreement is looked at.
        tap(a, R.id.regist_phone_btn_next);
        assertEquals("请输入正确的手机号码", lastToast());
        type(a, R.id.regist_edit_phone, "13812347777");
        // The agreement box starts checked: one tap unchecks it and next is refused, the second
        // tap checks it again.
        tap(a, R.id.regist_check_box_agreement);
        tap(a, R.id.regist_phone_btn_next);
        assertEquals("继续注册需同意到家协议", lastToast());
        tap(a, R.id.regist_check_box_agreement);
        tap(a, R.id.regist_phone_btn_next);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        String code = server.lastVerifyCode("13812347777");
        int[] boxes = {R.id.regist_verify_tv_code1, R.id.regist_verify_tv_code2, R.id.regist_verify_tv_code3, R.id.regist_verify_tv_code4};
        for (int k = 0; k < 4; k++) type(a, boxes[k], code.substring(k, k + 1));
        waitFor(() -> "完善账户信息".equals(text(a, R.id.regist_title)));
        EditText nick = a.findViewById(R.id.regist_edit_user_name);
        // The nickname is checked when focus leaves its field, so the test focuses it, sets the
        // text and moves focus on; 邻居小王 is already taken and the prompt below reports it.
        nick.requestFocus();
        nick.setText("邻居小王");
        a.findViewById(R.id.regist_edit_password).requestFocus();
        waitFor(() -> "昵称重复".equals(text(a, R.id.regist_tv_nick_promot)));
        nick.setText("另一位邻居");
        type(a, R.id.regist_edit_password, "abc123");
        // abc123 and abc124 differ only in the last character, so completing must send nothing.
        type(a, R.id.regist_edit_password_confirm, "abc124");
        tap(a, R.id.regist_btn_completed);
        // A short idle leaves room for any request to go out before the screen is checked.
        idle(300);
        assertEquals("完善账户信息", text(a, R.id.regist_title));
        assertFalse(a.isFinishing());
        // The code step already signed a user in, and that user's server record must not hold the
        // second nickname.
        assertFalse(server.user(UserManager.getInstance(a).getUser().getUserId()).contains("另一位邻居"));
    }

    /** A registered number gets the code-login view (with the forgot-password link) and signs in there. */
    @Test
    public void registeredNumberSignsInWithCode() {
        RegistActivity a = start(RegistActivity.class);
        // 13800000001 is already registered, so next turns the sign-up screen into a code-login
        // view titled 登录 with the number prefilled.
        type(a, R.id.regist_edit_phone, "13800000001");
        tap(a, R.id.regist_phone_btn_next);
        waitFor(() -> "登录".equals(text(a, R.id.regist_title)));
        assertEquals("13800000001", text(a, R.id.login_edit_user_name_2));
        tap(a, R.id.regist_btn_login);
        // Its login button refuses an empty code before sending anything.
        assertEquals("请输入验证码", lastToast());
        tap(a, R.id.login_verify_phone_num_btn);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        type(a, R.id.login_edit_verify, server.lastVerifyCode("13800000001"));
        tap(a, R.id.regist_btn_login);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("10001", UserManager.getInstance(a).getUser().getUserId());
    }


    /** From sign-up's forgot-password link: the number's code, a new password, then signed in with it. */
    @Test
    public void forgottenPasswordIsResetAndSignsIn() {
        // forgetFromRegist supplies the intent that sign-up's forgot-password link launches.
        ForgetPasswordActivity f = start(ForgetPasswordActivity.class, forgetFromRegist());
        type(f, R.id.forget_edit_phone, "13800000001");
        // The next button is visible as soon as a number is typed.
        assertEquals(View.VISIBLE, f.findViewById(R.id.forget_phone_btn_next).getVisibility());
        tap(f, R.id.forget_phone_btn_next);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        // A correct code moves the screen to the reset step titled 重设密码.
        typeCode(f, server.lastVerifyCode("13800000001"));
        waitFor(() -> "重设密码".equals(text(f, R.id.forget_title)));
        assertEquals("验证成功", lastToast());
        type(f, R.id.forget_edit_password, "newpass1");
        type(f, R.id.forget_edit_password_confirm, "newpass1");
        tap(f, R.id.forget_btn_completed);
        waitFor(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        assertEquals("10001", UserManager.getInstance(f).getUser().getUserId());
        // After the reset the user is signed in and the new password is stored locally.
        assertEquals("newpass1", DB.loadPassword(f));

        UserManager.getInstance(f).logout();
        // A fresh sign-in with the new password reaches the same account 10001 on the server.
        assertEquals("10001", login("13800000001", "newpass1").getUserId());
    }

    /** Password reset checks: phone format, an unregistered number, a wrong code, the password rules. */
    @Test
    public void passwordResetChecksItsInput() {
        ForgetPasswordActivity f = start(ForgetPasswordActivity.class, forgetFromRegist());
        // A number starting with 2 fails the local check; the unregistered one after it is refused
        // by the server.
        type(f, R.id.forget_edit_phone, "23800000001");
        tap(f, R.id.forget_phone_btn_next);
        assertEquals("手机号码不正确!", lastToast());
        type(f, R.id.forget_edit_phone, "13812340009");
        tap(f, R.id.forget_phone_btn_next);
        waitFor(() -> "该手机号未注册".equals(lastToast()));
        type(f, R.id.forget_edit_phone, "13800000002");
        tap(f, R.id.forget_phone_btn_next);
        waitFor(() -> "验证短信已发送".equals(lastToast()));
        String code = server.lastVerifyCode("13800000002");
        // A refused code keeps the screen on the code step.
        typeCode(f, wrong(code));
        waitFor(() -> "验证码不正确".equals(lastToast()));
        assertEquals("输入手机验证码", text(f, R.id.forget_title));
        // The four boxes are cleared last to first before the right code is typed again from the
        // first box.
        for (int id : new int[]{R.id.forget_verify_tv_code4, R.id.forget_verify_tv_code3, R.id.forget_verify_tv_code2, R.id.forget_verify_tv_code1}) {
            type(f, id, "");
        }
        typeCode(f, code);
        waitFor(() -> "重设密码".equals(text(f, R.id.forget_title)));
        // The reset step checks an empty password, then a five-character one against the 6 to 20
        // range, then a confirmation that differs.
        tap(f, R.id.forget_btn_completed);
        assertEquals("请输入密码!", lastToast());
        type(f, R.id.forget_edit_password, "12345");
        tap(f, R.id.forget_btn_completed);
        assertEquals("密码为6-20位", lastToast());
        type(f, R.id.forget_edit_password, "123456");
        type(f, R.id.forget_edit_password_confirm, "123457");
        tap(f, R.id.forget_btn_completed);
        assertEquals("两次密码不一致！", lastToast());
        assertFalse(f.isFinishing());
    }


    /** Settings -> change password; the new password is stored and is the one the server accepts. */
    @Test
    public void changePasswordFromSettings() {
        // Changing the password needs a signed-in user, so the seeded account signs in first.
        login("13800000001", "123456");
        SettingActivity s = start(SettingActivity.class);
        tap(s, R.id.setting_layout_modify_psw);
        // Settings only records the launch; its intent is used to start the change screen.
        ModifyPasswordActivity m = start(ModifyPasswordActivity.class, nextStarted(s));
        type(m, R.id.modify_psw_edit_1, "654321");
        type(m, R.id.modify_psw_edit_2, "654321");
        tap(m, R.id.modify_btn_submit);
        waitFor(() -> "修改成功".equals(lastToast()));
        // As after sign-up, the screen closes about a second after its success toast.
        idle(1100);
        assertTrue(m.isFinishing());
        assertEquals("654321", DB.loadPassword(m));
        UserManager.getInstance(m).logout();
        // Signing in by the account's nickname with the new password reaches 10001, so the server
        // took the change.
        assertEquals("10001", login("测试用户", "654321").getUserId());
    }

    /** Password change checks and gate: empty, short, mismatched entries; a guest is sent to sign in instead; no user left. */
    @Test
    public void changePasswordChecksItsInput() {
        // With nobody signed in, the settings entry sends the user to the login screen instead.
        SettingActivity s = start(SettingActivity.class);
        tap(s, R.id.setting_layout_modify_psw);
        assertEquals(ThirdpartyLoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());

        // Started directly as a guest, the change screen still runs its local checks in order,
        // empty, a four-character second entry, a mismatch; only a valid pair reaches the sign-in
        // check, which asks to sign in again.
        ModifyPasswordActivity m = start(ModifyPasswordActivity.class);
        tap(m, R.id.modify_btn_submit);
        assertEquals("请输入密码", lastToast());
        type(m, R.id.modify_psw_edit_1, "654321");
        type(m, R.id.modify_psw_edit_2, "6543");
        tap(m, R.id.modify_btn_submit);
        assertEquals("密码长度为6-20位", lastToast());
        type(m, R.id.modify_psw_edit_2, "654320");
        tap(m, R.id.modify_btn_submit);
        assertEquals("两次密码不一致！", lastToast());
        type(m, R.id.modify_psw_edit_2, "654321");
        tap(m, R.id.modify_btn_submit);
        assertEquals("请重新登录后再试", lastToast());
    }


    /** Settings -> log out -> confirm: the user, stored password and chat session are gone and Settings closes OK. */
    @Test
    public void logoutFromSettings() {
        login("13800000001", "123456");
        // The chat service is created and started by hand and the test waits until the chat client
        // reports 10001, so log-out has a session to end.
        Robolectric.buildService(EMChatLoginService.class).create().startCommand(0, 1);
        waitFor(() -> "10001".equals(EMClient.getInstance().getCurrentUser()));
        SettingActivity s = start(SettingActivity.class);
        tap(s, R.id.setting_btn_logout);
        // Log-out first asks for confirmation; the latest dialog is that prompt and its 确定 button
        // confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(screen(confirm).contains("确定要退出登录吗？"));
        clickText(confirm, "确定");
        // Log-out completes after a short delay, hence the idle before the checks.
        idle(600);
        assertEquals("退出登录成功", lastToast());
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertNull(UserManager.getInstance(s).getUser());
        assertTrue(DB.loadPassword(s) == null || DB.loadPassword(s).isEmpty());
        // Log-out also signs the chat client out.
        assertNull(EMClient.getInstance().getCurrentUser());

        // A settings screen opened afterwards treats the user as a guest and hides the log-out
        // button.
        SettingActivity guest = start(SettingActivity.class);
        assertEquals(View.GONE, guest.findViewById(R.id.setting_btn_logout).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in on the login screen as the seeded account that has no phone; the phone gate opens. */
    private ThirdpartyLoginActivity loginUncertified() {
        ThirdpartyLoginActivity a = start(ThirdpartyLoginActivity.class);
        type(a, R.id.login_edit_user_name, "未绑定手机用户");
        type(a, R.id.login_edit_password, "123456");
        tap(a, R.id.login_btn_login_1);
        // Peeking leaves the gate's launch queued, so the caller can still take it with
        // getNextStartedActivityForResult; the login screen must stay open while the phone is
        // unbound.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertFalse(a.isFinishing());
        return a;
    }

    /** The intent sign-up's forgot-password link starts (registered number, code-login view). */
    private Intent forgetFromRegist() {
        RegistActivity r = start(RegistActivity.class);
        type(r, R.id.regist_edit_phone, "13800000001");
        tap(r, R.id.regist_phone_btn_next);
        waitFor(() -> "登录".equals(text(r, R.id.regist_title)));
        tap(r, R.id.regist_text_forget_password);
        ShadowActivity.IntentForResult next = shadowOf(r).getNextStartedActivityForResult();
        // The link launches the reset screen for a result with request code 0x65; the intent is
        // returned so a test can start that screen with it.
        assertEquals(0x65, next.requestCode);
        assertEquals(ForgetPasswordActivity.class.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    private static void typeCode(Activity a, String code) {
        // Types one character per reset box, as sign-up does with its boxes; a code shorter than
        // four characters makes substring throw.
        int[] boxes = {R.id.forget_verify_tv_code1, R.id.forget_verify_tv_code2, R.id.forget_verify_tv_code3, R.id.forget_verify_tv_code4};
        for (int k = 0; k < 4; k++) type(a, boxes[k], code.substring(k, k + 1));
    }

    private static String wrong(String code) {
        // Adds one modulo 10000 and pads to four digits, so the result always differs from a
        // four-digit code: "0417" gives "0418" and "9999" wraps to "0000". A code that is not a
        // number makes parseInt throw.
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }
}
