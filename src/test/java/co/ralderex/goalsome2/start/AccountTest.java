/*
 * Tests the account flows: start-up when logged in, mail sign-up and login with their form checks,
 * password reset, WeChat login, the agreement page, the new-version prompt, and logging out. Users
 * are made either through signIn, or by driving LoginOrRegisterActivity and the WeChat entry
 * activity as a user would. GoalsomeServer's store and appVersion are read or changed directly
 * where a test needs to look at or set server-side values. Which screen comes next is read from
 * the intents that Robolectric records, through nextScreen.
 */
package co.ralderex.goalsome2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.CommonService;
import co.ralderex.goalsome2.Model.Service.TagService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Start.DelegateActivity;
import co.ralderex.goalsome2.View.Start.LoginOrRegisterActivity;
import co.ralderex.goalsome2.View.Start.WelcomeActivity;
import co.ralderex.goalsome2.View.Team.TeamInviteCodeActivity;
import co.ralderex.goalsome2.View.User.SettingActivity;
import co.ralderex.goalsome2.View.User.UserForgetActivity;
import co.ralderex.goalsome2.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import goalsome.server.GoalsomeServer;

/** A1 (logged in), A2–A6, A11, A12: launch, mail and WeChat login, password reset, agreement, new version, log out. */
public class AccountTest extends AppTest {
    /**
     * Uses nanoTime modulo 100000000, so each call normally gives a mail address not yet
     * registered, and the form takes the sign-up path.
     */
    static String freshMail() {
        return "mail" + System.nanoTime() % 100000000 + "@test.example";
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickAndSettle(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * Returns the class name of the next started activity, or null when none was started. The
     * intent is removed, so a second call sees the next intent in line.
     */
    static String nextScreen(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A user registered with the stand-in but not stored in the app (nobody logged in). */
    static User registeredUser() {
        // Registers through signIn and then logs out, so the account exists on the server while
        // the app has no current user. a3 and a4 then log in with "secret1".
        User u = signIn("Reg");
        UserUtils.INSTANCE.logout();
        return u;
    }

    @Test
    public void a1_loggedInShowsFourTabsAndReloadsUserInForeground() throws Exception {
        User me = signIn("A1");
        // With this flag set, Main reloads the user's data, as it does on a real start.
        CommonService.INSTANCE.setShouldInitBaseInfoOfUser(true); // as in a freshly started app
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = c.get();
        assertNull(shadowOf(main).getNextStartedActivity());
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.containsAll(java.util.Arrays.asList("今天", "进展", "社区", "我的")));
        assertTrue(main.findViewById(R.id.addBtn).isShown());

        // In the background; meanwhile the name is changed elsewhere (another device).
        c.pause().stop();
        // Renames the user through the API while Main is stopped, so only the reload on resume can
        // bring the new name into UserUtils.
        ApiClient.INSTANCE.getUserApiServices().setting("新名字", null).execute();
        c.restart().resume();
        waitUntil(() -> "新名字".equals(UserUtils.INSTANCE.getCurrent().username));
        main.findViewById(R.id.mineLayout).performClick();
        settle();
        assertTrue(texts(main.getWindow().getDecorView()).contains("新名字"));
        // The reload updates the user but keeps the same cloud id.
        assertEquals(me.cloudId, UserUtils.INSTANCE.getCurrent().cloudId);
    }

    @Test
    public void a2_signUpByMailThenMainShowsToday() {
        LoginOrRegisterActivity login = launch(LoginOrRegisterActivity.class);
        String mail = freshMail();
        type(login, R.id.mailInput, mail);
        login.findViewById(R.id.startBtn).performClick();
        // A mail that is not yet registered reveals the username field, and the start button turns
        // into register.
        waitUntil(() -> login.findViewById(R.id.usernameInput).isShown());
        assertEquals("注册", text(login, R.id.startBtn));
        type(login, R.id.usernameInput, "阿青");
        type(login, R.id.passwordInput, "secret1");
        login.findViewById(R.id.startBtn).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // A new account goes on to the invite code screen rather than to Main.
        assertEquals(TeamInviteCodeActivity.class.getName(), nextScreen(login));

        MainActivity main = launch(MainActivity.class);
        // With the new user stored, Main stays open and starts no welcome screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(mail, UserUtils.INSTANCE.getCurrent().mail);
        assertEquals("阿青", UserUtils.INSTANCE.getCurrent().username);
        // The Today tab, empty for a new user.
        assertTrue(main.findViewById(R.id.startGuideBtn).isShown());
        assertTrue(texts(main.getWindow().getDecorView()).contains("今天没有要做的项目"));
    }

    @Test
    public void a3_logInByMail() {
        User u = registeredUser();
        // The app starts with nobody logged in: its start-up loading runs then, with no user.
        CommonService.INSTANCE.setShouldInitBaseInfoOfUser(true);
        // Clearing the tags makes the later wait show that Main loads them after login, not that
        // they were left over from an earlier test.
        TagService.INSTANCE.setTags(null);
        assertEquals(WelcomeActivity.class.getName(), nextScreen(launch(MainActivity.class)));
        LoginOrRegisterActivity login = launch(LoginOrRegisterActivity.class);
        type(login, R.id.mailInput, u.mail);
        login.findViewById(R.id.startBtn).performClick();
        // A known mail reveals only the password field and turns the button into login.
        waitUntil(() -> login.findViewById(R.id.passwordInput).isShown());
        assertFalse(login.findViewById(R.id.usernameInput).isShown());
        assertEquals("登录", text(login, R.id.startBtn));

        type(login, R.id.passwordInput, "wrong");
        clickAndSettle(login, R.id.startBtn);
        // A wrong password shows a toast and stores no user.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(UserUtils.INSTANCE.getCurrent());

        type(login, R.id.passwordInput, "secret1");
        login.findViewById(R.id.startBtn).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextScreen(login));
        assertEquals(u.cloudId, UserUtils.INSTANCE.getCurrent().cloudId);
        // Main then loads what the user's screens need (the rank's categories among them).
        launch(MainActivity.class);
        waitUntil(() -> TagService.INSTANCE.getTags() != null);
    }

    @Test
    public void a2a3_formChecks() {
        LoginOrRegisterActivity login = launch(LoginOrRegisterActivity.class);
        type(login, R.id.mailInput, "not-a-mail");
        clickAndSettle(login, R.id.startBtn);
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        // This 50-character address is refused by the length check, and the form stays on its
        // first step.
        type(login, R.id.mailInput, "a123456789012345678901234567890123456@test.example"); // 50 characters
        clickAndSettle(login, R.id.startBtn);
        assertEquals("邮箱长度在50个字符之间", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.passwordInput).isShown());

        type(login, R.id.mailInput, freshMail());
        login.findViewById(R.id.startBtn).performClick();
        waitUntil(() -> login.findViewById(R.id.usernameInput).isShown());
        // Each of these 11 characters passes the username field but is refused by its length check
        // of 10. The 30-character password is refused by the same kind of check.
        type(login, R.id.usernameInput, "12345678901");
        type(login, R.id.passwordInput, "secret1");
        clickAndSettle(login, R.id.startBtn);
        assertEquals("用户名长度在10个字符以内", ShadowToast.getTextOfLatestToast());
        type(login, R.id.usernameInput, "名字");
        type(login, R.id.passwordInput, "123456789012345678901234567890");
        clickAndSettle(login, R.id.startBtn);
        assertEquals("密码长度在30个字符以内", ShadowToast.getTextOfLatestToast());
        assertNull(UserUtils.INSTANCE.getCurrent());

        // Clearing the mail goes back to the first step.
        type(login, R.id.mailInput, "");
        assertFalse(login.findViewById(R.id.passwordInput).isShown());
        assertFalse(login.findViewById(R.id.usernameInput).isShown());
        assertEquals("继续", text(login, R.id.startBtn));
    }

    @Test
    public void a4_forgottenPasswordReset() throws Exception {
        User u = registeredUser();
        LoginOrRegisterActivity login = launch(LoginOrRegisterActivity.class);
        login.findViewById(R.id.forgetBtn).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(UserForgetActivity.class.getName(), open.getComponent().getClassName());
        UserForgetActivity forget = Robolectric.buildActivity(UserForgetActivity.class, open).setup().get();

        type(forget, R.id.mailInput, u.mail);
        forget.findViewById(R.id.sendBtn).performClick();
        // The button reads "已发送" once the code request has answered.
        waitUntil(() -> "已发送".equals(text(forget, R.id.sendBtn)));
        // No mail goes out: the code is in the stand-in's memory.
        String code = GoalsomeServer.store().first("resetCodes", c -> u.mail.equals(c.getString("mail"))).getString("code");

        type(forget, R.id.passwordInput, "newpass9");
        // A five-digit code is refused before any request is made.
        type(forget, R.id.validCodeInput, "12345");
        assertEquals("提交", text(forget, R.id.sendBtn));
        clickAndSettle(forget, R.id.sendBtn);
        assertEquals("请输入六位验证码", ShadowToast.getTextOfLatestToast());
        // Chooses a six-digit code that always differs from the real one: "000000", or "111111"
        // when the real code is "000000" itself.
        type(forget, R.id.validCodeInput, code.equals("000000") ? "111111" : "000000");
        clickAndSettle(forget, R.id.sendBtn);
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());

        type(forget, R.id.validCodeInput, code);
        forget.findViewById(R.id.sendBtn).performClick();
        waitUntil(forget::isFinishing);
        assertEquals("重置成功，请登录", ShadowToast.getTextOfLatestToast());
        // After the reset, the new password logs in and the old one does not.
        assertTrue(ApiClient.INSTANCE.getUserApiServices().login(u.mail, "newpass9").execute().body().isOk());
        assertFalse(ApiClient.INSTANCE.getUserApiServices().login(u.mail, "secret1").execute().body().isOk());

        // Passwords and the reset code travel in the form body, never in the URL that logs keep.
        ApiClient.UserApiService users = ApiClient.INSTANCE.getUserApiServices();
        // call.request() builds each HTTP request without sending it, so the URL check contacts no
        // server.
        for (retrofit2.Call<?> call : java.util.Arrays.asList(users.login(u.mail, "newpass9"), users.register(u.mail, "n", "newpass9", null),
                users.reset(u.mail, code, "newpass9"), users.changePassword(code, "newpass9"))) {
            String url = call.request().url().toString();
            assertFalse(url, url.contains("newpass9") || url.contains(code));
        }
    }

    @Test
    public void a5_weixinLogin() throws Exception {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        settle();
        WelcomeActivity welcome = c.get();
        welcome.findViewById(R.id.weixinBtn).performClick();
        // Stopping the welcome screen copies what happens when the user leaves the app for WeChat.
        c.pause().stop(); // WeChat is in front now

        // WeChat's answer: an accepted SendAuth with a code, sent to WXEntryActivity as the SDK expects it.
        SendAuth.Resp resp = new SendAuth.Resp();
        // An errCode of 0 marks the authorisation as accepted. The code is made unique per run so
        // the login is new.
        resp.errCode = 0;
        resp.code = "wxcode" + System.nanoTime();
        resp.state = "Goalsome";
        ActivityController<WXEntryActivity> wx = Robolectric.buildActivity(WXEntryActivity.class, fromWeixin(resp)).setup();
        // The entry activity logs in with the code and finishes. The user it stores is marked
        // isNew.
        waitUntil(() -> wx.get().isFinishing());
        User user = UserUtils.INSTANCE.getCurrent();
        assertTrue(user.isNew);

        // Only after the welcome screen resumes does it act on the login, starting the invite code
        // screen for the new user.
        c.restart().resume(); // back from WeChat: the login result waits as a sticky event
        settle();
        assertEquals(TeamInviteCodeActivity.class.getName(), nextScreen(welcome));
        assertEquals(user.cloudId, UserUtils.INSTANCE.getCurrent().cloudId);

        // Once the user has a project it is a known one: after logging out, the same WeChat account opens Main.
        ApiClient.INSTANCE.getProjectApiServices().save("{\"name\":\"读书\",\"frequencyType\":\"Day\",\"frequency\":[1],\"deadline\":77400,\"duration\":10}", 28800).execute();
        UserUtils.INSTANCE.logout();
        WelcomeActivity again = launch(WelcomeActivity.class);
        Robolectric.buildActivity(WXEntryActivity.class, fromWeixin(resp)).setup();
        waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextScreen(again));
    }

    /** The intent WeChat sends back: the response's bundle plus the token and checksum the SDK checks. */
    static Intent fromWeixin(SendAuth.Resp resp) {
        // Packs the response into a bundle and adds the extras that WXEntryActivity's SDK handler
        // reads from a reply intent.
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int sdk = 638058496;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
    }

    @Test
    public void a6_userAgreement() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // The agreement button starts DelegateActivity, and the back button closes it.
        welcome.findViewById(R.id.delegateBtn).performClick();
        Intent open = shadowOf(welcome).getNextStartedActivity();
        DelegateActivity page = Robolectric.buildActivity(DelegateActivity.class, open).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains("狗剩用户协议"));
        page.findViewById(R.id.backBtn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void a11_newVersionPrompt() {
        signIn("A11");
        // Sets a server version code higher than the app's own, with the store link that the
        // prompt should open.
        GoalsomeServer.appVersion().put("versionCode", 99);
        GoalsomeServer.appVersion().put("versionName", "2.0");
        GoalsomeServer.appVersion().put("androidLinkName", "应用商店");
        GoalsomeServer.appVersion().put("androidLink", "https://store.example/goalsome");
        try {
            MainActivity main = launch(MainActivity.class);
            // Advances the main looper's clock by five seconds, so delayed work that Main posted
            // runs before the dialog is looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("新版本2.0!"));
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("是否为您跳转到应用商店更新?"));
            // Accepting closes the dialog and starts a VIEW intent on the configured link.
            dialog.findViewById(R.id.positiveBtn).performClick();
            assertFalse(dialog.isShowing());
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://store.example/goalsome", browser.getDataString());
        } finally {
            // Puts the version code back to 0 even when an assertion fails, so other tests do not
            // see the prompt.
            GoalsomeServer.appVersion().put("versionCode", 0);
        }
    }

    @Test
    public void a12_logOut() {
        signIn("A12");
        SettingActivity setting = launch(SettingActivity.class);
        // Logging out clears the current user at once and opens the welcome screen.
        setting.findViewById(R.id.logoutBtn).performClick();
        assertNull(UserUtils.INSTANCE.getCurrent());
        assertEquals(WelcomeActivity.class.getName(), nextScreen(setting));
    }
}
