/*
 * Checks the share board for a team's text share and for an image share, then checks the copy
 * button on the team share sheet. Team 10000 is fetched from the server, and the app's share
 * services are called directly from a launched settings screen. tapFirstPlatform asserts the
 * board's three labels and taps the first one. A counter records that the image share's start
 * callback ran once. Finally the test asserts that the copy button, and not either share, puts the
 * team code on the clipboard.
 */
package co.ralderex.goalsome2.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import co.ralderex.goalsome2.Model.Service.ShareService;
import co.ralderex.goalsome2.Model.Service.TeamService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.PageHelper;
import co.ralderex.goalsome2.View.Team.TeamDetailActivity;
import co.ralderex.goalsome2.View.User.SettingActivity;
import com.alibaba.fastjson.JSON;

/** K: the share board (text and image) and the team code copy. */
public class ShareTest extends AppTest {

    /** The board lists WeChat, Moments and Sina; tapping one shares through the stand-in, which reports it not shared. */
    private static void tapFirstPlatform() {
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = board.getListView();
        // Both sides are compared as arrays, so a failure shows all three labels at once.
        assertArrayEquals(new Object[]{"微信", "微信朋友圈", "新浪微博"},
                new Object[]{list.getItemAtPosition(0).toString(), list.getItemAtPosition(1).toString(), list.getItemAtPosition(2).toString()});
        // Only the first platform is tapped; settle then lets the share work run before the next
        // check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
    }

    @Test
    public void k_shareTextImageAndCopyTeamCode() throws Exception {
        signIn("Sharer");
        // This relies on the server already having a team with code 10000.
        ApiResult info = ApiClient.INSTANCE.getTeamApiServices().getTeamInfo("10000").execute().body();
        Team team = JSON.parseObject(info.data, Team.class);
        SettingActivity host = launch(SettingActivity.class);

        TeamService.INSTANCE.shareTeam(host, team);
        tapFirstPlatform();
        AtomicInteger started = new AtomicInteger();
        // The lambda returns null because the callback type expects a return value; its only
        // effect is the count.
        ShareService.INSTANCE.shareImage(host, "https://app.example/poster.png", "poster", () -> { started.incrementAndGet(); return null; });
        tapFirstPlatform();
        // Exactly one start means the callback ran once for the single tap.
        assertEquals(1, started.get());
        // Neither share may show the clipboard toast, so the toast after the copy button can only
        // come from that button.
        assertNotEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // The team is set on TeamDetailActivity's companion before the sheet opens, and the sheet
        // is expected to show that team's code.
        TeamDetailActivity.Companion.setTeam(team);
        PageHelper.INSTANCE.openTeamShare(host);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        sheet.findViewById(R.id.copyBtn).performClick();
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must be the team code, 10000.
        assertEquals("10000", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
