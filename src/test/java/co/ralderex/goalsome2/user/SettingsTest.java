/*
 * Drives the settings, profile edit, avatar, signature and password screens under Robolectric and
 * checks each change twice: in the locally stored current user, and in the user info the server
 * returns. The helpers do four jobs. They open the Mine tab, and they build the activity a screen
 * started last, using that screen's own intent. They feed a generated PNG through the picker and
 * crop screens, and they fetch the server's copy of the signed-in user. Asynchronous results such
 * as toasts and finishing screens are awaited with waitUntil before they are asserted.
 */
package co.ralderex.goalsome2.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.User.SettingActivity;
import co.ralderex.goalsome2.View.User.UserChangePasswordActivity;
import co.ralderex.goalsome2.View.User.UserInfoEditActivity;
import com.alibaba.fastjson.JSON;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.yalantis.ucrop.UCropActivity;

/** J1–J5: settings, profile edit, avatar from the Mine tab, signature, password. */
public class SettingsTest extends AppTest {

    /** The Mine tab of the main screen. */
    private static MainActivity mineTab() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.mineLayout).performClick();
        settle();
        return main;
    }

    /** Starts the activity `from` opened last, which must be of the given type. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = null;
        // Drains the started-activity queue so that only the last intent is kept. If nothing was
        // started, intent stays null and the next line throws a NullPointerException rather than
        // failing the assertion.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) intent = i;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the captured intent gives the new screen the same extras the caller put
        // in. setup() then runs it through create and resume before it is used.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static void complete(Activity a) {
        a.findViewById(R.id.completeTextBtn).performClick();
    }

    /** The picker and crop stand-ins run for the image file `png`, started from `host`; the crop ends in the host's onCropFinish. */
    private static void pickAndCrop(Activity host, File png) {
        // The host must already have started the picker for a result, for example through a face
        // view click. Otherwise the queue is empty and this line fails.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        ArrayList<String> picks = new ArrayList<>();
        picks.add(png.getAbsolutePath());
        // With EXTRA_PICKS set, the picker skips its folder lookup and returns exactly this one
        // file.
        pick.putStringArrayListExtra(BoxingActivity.EXTRA_PICKS, picks);
        BoxingActivity boxing = Robolectric.buildActivity(BoxingActivity.class, pick).setup().get();
        // A crop destination and a registered crop handler make the picker start the crop screen
        // instead of finishing at once. That is why its for-result queue is read here.
        Intent crop = shadowOf(boxing).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        UCropActivity ucrop = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Results are not delivered between activities built this way, so the crop screen's result
        // code and intent are handed back to the picker by hand.
        shadowOf(boxing).receiveResult(crop, shadowOf(ucrop).getResultCode(), shadowOf(ucrop).getResultIntent());
        // The picker finishes on a cropped path and on a cancel alike, so this only proves that
        // the result was consumed.
        assertTrue(boxing.isFinishing());
    }

    private static File png(Activity a, boolean empty) throws Exception {
        // The nanoTime suffix gives each call a new name, which createNewFile needs: it returns
        // false if the file already exists.
        File f = new File(a.getCacheDir(), "face" + System.nanoTime() + ".png");
        if (empty) assertTrue(f.createNewFile());
        else ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private static User serverUser() throws Exception {
        // A synchronous Retrofit call on the test thread; a null body would throw on r.data. The
        // data field is parsed as JSON into a User.
        ApiResult r = ApiClient.INSTANCE.getUserApiServices().info().execute().body();
        return JSON.parseObject(r.data, User.class);
    }

    @Test
    public void j1_settingsScreen() {
        signIn("Setter");
        MainActivity main = mineTab();
        main.findViewById(R.id.settingBtn).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        TextView version = setting.findViewById(R.id.versionLabel);
        // Only the prefix is fixed; the version that follows it is not asserted.
        assertTrue(version.getText().toString().startsWith("示例工作室 - Goalsome v"));
        assertTrue(texts(setting.getWindow().getDecorView()).contains("参加新年挑战"));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.editPasswordBtn).getVisibility());

        // a user without a mail (WeChat) cannot change a password
        User user = UserUtils.INSTANCE.getCurrent();
        // An empty mail is written back through setCurrent, so screens launched after this see a
        // user without a mail.
        user.mail = "";
        UserUtils.INSTANCE.setCurrent(user);
        // A fresh launch is used because the first screen was built while the user still had a
        // mail.
        setting = launch(SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.editPasswordBtn).getVisibility());
    }

    @Test
    public void j2_editNicknameAndAvatar() throws Exception {
        signIn("Editor");
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.editInfoBtn).performClick();
        UserInfoEditActivity edit = next(setting, UserInfoEditActivity.class);
        EditText name = edit.findViewById(R.id.nameInput);
        assertEquals("Editor", name.getText().toString());

        // Pressing complete with nothing changed gives the no-change toast, and the save is not
        // attempted.
        complete(edit);
        assertEquals("个人信息没有发生改变", ShadowToast.getTextOfLatestToast());
        // 11 characters is one more than the 10-character name limit the toast names.
        name.setText("12345678901");
        complete(edit);
        assertEquals("用户名在10个字符内", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.faceView).performClick();
        pickAndCrop(edit, png(edit, false));
        name.setText("新昵称");
        complete(edit);
        // The screen finishes only after the save; the assertions after this wait read the stored
        // result.
        waitUntil(edit::isFinishing);
        User me = UserUtils.INSTANCE.getCurrent();
        assertEquals("新昵称", me.username);
        // The URL itself is the failure message, so a mismatch shows what came back.
        assertTrue(me.faceUrl, me.faceUrl.contains("/files/") && me.faceUrl.contains("w/64/h/64"));
        User server = serverUser();
        assertEquals("新昵称", server.username);
        // The server's face URL must equal the locally stored one exactly, not just match its
        // size.
        assertEquals(me.faceUrl, server.faceUrl);
    }

    @Test
    public void j3_changeAvatarFromMineTab() throws Exception {
        User fresh = signIn("Facer");
        assertTrue(fresh.faceUrl.contains("default"));
        MainActivity main = mineTab();
        main.findViewById(R.id.faceView).performClick();
        pickAndCrop(main, png(main, false));
        // The success toast comes asynchronously after the upload, hence the wait before reading
        // faceUrl.
        waitUntil(() -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()));
        String face = UserUtils.INSTANCE.getCurrent().faceUrl;
        assertFalse(face.contains("default"));
        assertEquals(face, serverUser().faceUrl);
    }

    @Test
    public void j3_failedAvatarSaveShowsErrorWithoutSpinner() throws Exception {
        signIn("Facer");
        MainActivity main = mineTab();
        main.findViewById(R.id.faceView).performClick();
        pickAndCrop(main, png(main, true)); // an empty file: the stand-in refuses the upload
        waitUntil(() -> "头像保存失败，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the progress spinner; after the failure it must be dismissed, not
        // left showing.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertFalse(hud.isShowing());
        // On failure the stored face is not touched.
        assertTrue(UserUtils.INSTANCE.getCurrent().faceUrl.contains("default"));
    }

    @Test
    public void j4_signature() throws Exception {
        signIn("Signer");
        MainActivity main = mineTab();
        TextView jobView = main.findViewById(R.id.jobView);
        // This placeholder shows while the user has no signature.
        assertEquals("点击设置签名", jobView.getText().toString());
        jobView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.contentInput);
        // 14 characters exceeds the 13-character limit, so the toast appears and the dialog stays
        // open for a retry.
        input.setText("12345678901234");
        dialog.findViewById(R.id.submitBtn).performClick();
        assertEquals("签名长度不能超过13个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        input.setText("每天进步一点点");
        dialog.findViewById(R.id.submitBtn).performClick();
        // The dialog closes only after the save, which is why the label and the server value are
        // read after the wait.
        waitUntil(() -> !dialog.isShowing());
        assertEquals("每天进步一点点", jobView.getText().toString());
        // The signature is stored on the server in the principle field.
        assertEquals("每天进步一点点", serverUser().principle);
    }

    @Test
    public void j5_changePassword() throws Exception {
        User user = signIn("Keeper");
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.editPasswordBtn).performClick();
        UserChangePasswordActivity change = next(setting, UserChangePasswordActivity.class);
        EditText old = change.findViewById(R.id.oldPasswordInput);
        EditText neu = change.findViewById(R.id.newPasswordInput);

        old.setText("secret1");
        // A 30-character new password is rejected before the old one is checked.
        neu.setText("123456789012345678901234567890");
        complete(change);
        assertEquals("新密码长度在30个字符以内", ShadowToast.getTextOfLatestToast());
        old.setText("wrong");
        neu.setText("newSecret");
        complete(change);
        // A wrong old password is rejected asynchronously, and the screen stays open.
        waitUntil(() -> "旧密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());

        // secret1 is the password this test relies on signIn having set; the change succeeds with
        // it.
        old.setText("secret1");
        complete(change);
        waitUntil(change::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The same cloudId shows that the change did not replace the account.
        assertEquals(user.cloudId, UserUtils.INSTANCE.getCurrent().cloudId);
        // After logout, both logins go straight to the server. The old password must fail, and the
        // new one must return the same cloudId.
        UserUtils.INSTANCE.logout();
        assertFalse(ApiClient.INSTANCE.getUserApiServices().login(user.mail, "secret1").execute().body().isOk());
        ApiResult login = ApiClient.INSTANCE.getUserApiServices().login(user.mail, "newSecret").execute().body();
        assertEquals(user.cloudId, JSON.parseObject(login.data, User.class).cloudId);
    }
}
