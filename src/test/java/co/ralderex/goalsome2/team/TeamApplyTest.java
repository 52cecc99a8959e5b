/*
 * Tests the team square, applying to join a team, and handling apply and invite notifications. It
 * drives real screens and dialogs, then checks server state through the API as the captain. Setup
 * goes through TeamAppTest helpers, and signIn or UserUtils.setCurrent switch users, so each
 * server call acts as whichever user is current. openTeamNotification and clickText find a
 * notification row or a tab by its visible text and click it.
 */
package co.ralderex.goalsome2.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.NotificationService;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.PageHelper;
import co.ralderex.goalsome2.View.Notification.OtherNotificationActivity;
import co.ralderex.goalsome2.View.Team.AvailableProjectTableView;
import co.ralderex.goalsome2.View.Team.AvailableTeamTableView;
import co.ralderex.goalsome2.View.Team.TeamSquareActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import goalsome.server.GoalsomeServer;

/** F5-F7: the team square, applying to join, approving an apply or accepting an invitation. */
public class TeamApplyTest extends TeamAppTest {

    @Test
    public void f6_teamSquare() {
        signIn("Painter");
        // Painter's team holds one project and a second project stays outside any team, so one
        // list on the square has each.
        createTeam("绘画小队", saveProject("每天画画"));
        saveProject("每天练字");
        signIn("Visitor");
        TeamSquareActivity square = launch(TeamSquareActivity.class);
        RecyclerView teams = find(square.getWindow().getDecorView(), AvailableTeamTableView.class).findViewById(R.id.innerListView);
        waitUntil(() -> teams.getChildCount() > 0);
        // The first team row must show the name, its summary of one ongoing project and one
        // member, and the join label.
        assertTrue(texts(teams.getChildAt(0)).containsAll(java.util.Arrays.asList("绘画小队", "1个进行项目   1名成员", "加入")));

        clickText(square.findViewById(R.id.customTabView), "可组队项目");
        // Clicking the tab by its text must move the pager to its second page, index 1.
        assertEquals(1, ((ViewPager) square.findViewById(R.id.squareViewPager)).getCurrentItem());
        RecyclerView projects = find(square.getWindow().getDecorView(), AvailableProjectTableView.class).findViewById(R.id.innerListView);
        waitUntil(() -> projects.getChildCount() > 0);
        // The free project row must show the project name and its owner.
        assertTrue(texts(projects.getChildAt(0)).containsAll(java.util.Arrays.asList("每天练字", "Painter", "0/10")));
    }

    /** A load that fails on the network ends the square's refresh, so the lists can load again. */
    @Test
    public void f6_squareEndsAFailedLoad() {
        signIn("Offline");
        TeamSquareActivity square = launch(TeamSquareActivity.class);
        View root = square.getWindow().getDecorView();
        SmartRefreshLayout teams = find(find(root, AvailableTeamTableView.class), SmartRefreshLayout.class);
        SmartRefreshLayout projects = find(find(root, AvailableProjectTableView.class), SmartRefreshLayout.class);
        // Waits for the first loads to end, so the refreshes started below are the ones under
        // test.
        waitUntil(() -> !teams.isRefreshing() && !projects.isRefreshing());
        GoalsomeServer.setOffline(true);
        try {
            teams.autoRefresh();
            projects.autoRefresh();
            // If the failure path did not end a refresh, isRefreshing would stay true and this
            // wait would not pass.
            waitUntil(() -> !teams.isRefreshing() && !projects.isRefreshing());
            assertEquals("无法访问格式网络", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring the network in finally keeps later tests online even when an assertion
            // above fails.
            GoalsomeServer.setOffline(false);
        }
    }

    @Test
    public void f5_applyToJoinFromSquare() {
        User singer = signIn("Singer");
        Team team = createTeam("唱歌小队", saveProject("每天唱歌"));
        signIn("Fan");
        saveProject("每天练声");
        TeamSquareActivity square = launch(TeamSquareActivity.class);
        // Fan's projects must be loaded, because the apply dialog offers them to choose from.
        ProjectService.INSTANCE.downloadMyProjects(square);
        RecyclerView teams = find(square.getWindow().getDecorView(), AvailableTeamTableView.class).findViewById(R.id.innerListView);
        waitUntil(() -> teams.getChildCount() > 0 && ProjectService.INSTANCE.getMyProjects() != null);
        assertTrue(texts(teams.getChildAt(0)).contains("唱歌小队"));
        teams.getChildAt(0).findViewById(R.id.joinBtn).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog fills in the captain's details asynchronously, so it is polled until Singer's
        // name shows.
        waitUntil(() -> texts(info.getWindow().getDecorView()).contains("Singer"));
        View submit = info.findViewById(R.id.submitBtn);

        // The dialog moves step by step on one submit button: the first tap leaves the team info
        // and relabels the button, and the second tap, with nothing chosen, is refused.
        submit.performClick();
        assertEquals("下一步", ((TextView) submit).getText().toString());
        submit.performClick();
        assertEquals("请至少选择一个项目", ShadowToast.getTextOfLatestToast());
        RecyclerView choose = info.findViewById(R.id.projectChooseTableView);
        // Idling the main looper lets the project list bind its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(choose.getChildAt(0)).contains("每天练声"));
        choose.getChildAt(0).performClick();
        // With a project chosen, submit moves to the reason step; the next tap with a reason sends
        // the apply.
        submit.performClick();
        ((EditText) info.findViewById(R.id.reasonInputView)).setText("想和大家一起唱歌");
        submit.performClick();
        waitUntil(() -> "请求发送成功，请等待对方同意".equals(ShadowToast.getTextOfLatestToast()));

        // the captain is told
        UserUtils.INSTANCE.setCurrent(singer);
        // As the captain, the last unread TeamApply is kept. If none arrived, apply stays null and
        // the next line fails.
        JSONObject apply = null;
        for (Object n : JSON.parseArray(call(ApiClient.INSTANCE.getUserApiServices().unread()).data)) {
            if ("TeamApply".equals(((JSONObject) n).getString("category"))) apply = ((JSONObject) n).getJSONObject("teamApply");
        }
        assertEquals("想和大家一起唱歌", apply.getString("msg"));
        assertEquals("Fan", apply.getJSONObject("sender").getString("username"));
        // getLongValue returns a primitive, so it is boxed to compare with the team's Long
        // cloudId.
        assertEquals(team.cloudId, (Long) apply.getJSONObject("team").getLongValue("cloudId"));
    }

    @Test
    public void f5_applyChecks() {
        User captain = signIn("Coach");
        // The team already holds four projects, and the toast below states it can take only one
        // more, so Late picking both of his projects is refused.
        Team team = createTeam("满员小队", saveProject("一"), saveProject("二"), saveProject("三"), saveProject("四"));
        signIn("Late");
        saveProject("五");
        saveProject("六");
        TeamSquareActivity square = launch(TeamSquareActivity.class);
        ProjectService.INSTANCE.downloadMyProjects(square);
        // Waits until exactly Late's two projects are loaded, so the dialog lists two rows.
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().size() == 2);
        // Opens the apply dialog directly rather than through the square's list.
        PageHelper.INSTANCE.openApplyToJoin(square, team, null);
        Dialog info = ShadowDialog.getLatestDialog();
        View submit = info.findViewById(R.id.submitBtn);
        settle();
        submit.performClick();
        RecyclerView choose = info.findViewById(R.id.projectChooseTableView);
        shadowOf(Looper.getMainLooper()).idle();
        choose.getChildAt(0).performClick();
        choose.getChildAt(1).performClick();
        submit.performClick();
        assertEquals("该小队最多仅还能容纳1个项目", ShadowToast.getTextOfLatestToast());
        // Tapping the second row again deselects it, which leaves one project and lets submit
        // reach the reason step.
        choose.getChildAt(1).performClick();
        submit.performClick();
        // Submitting with an empty reason breaks the 1 to 500 character rule named in the toast.
        submit.performClick();
        assertEquals("描述的理由请控制在1到500个字符之间", ShadowToast.getTextOfLatestToast());

        // a member is not asked to apply again
        UserUtils.INSTANCE.setCurrent(captain);
        // loadMine first downloads the captain's projects and teams into the app before the dialog
        // is opened for a team he leads.
        loadMine(square);
        PageHelper.INSTANCE.openApplyToJoin(square, team, null);
        assertEquals("你已经是该小队的成员，不需要重复申请", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void f7_captainApprovesOwnerAcceptsInvitation() {
        User leader = signIn("Leader");
        Team team = createTeam("登山小队", saveProject("每周登山"));
        signIn("Hiker");
        // Hiker applies straight through the API; the project is saved inline, and its id array is
        // built by hand as "[id]".
        call(ApiClient.INSTANCE.getTeamApiServices().applyToJoinTeam(team.cloudId, "带我一起", "[" + saveProject("每天徒步").cloudId + "]"));
        User climber = signIn("Climber");
        Project climbing = saveProject("每天攀岩");

        UserUtils.INSTANCE.setCurrent(leader);
        // As the leader, the apply notification is found by its text, which includes the reason.
        Dialog apply = openTeamNotification("申请加入小队「登山小队」: 带我一起");
        waitUntil(() -> texts(apply.getWindow().getDecorView()).contains("申请加入项目:"));
        assertTrue(texts(apply.getWindow().getDecorView()).contains("每天徒步"));
        // Submit on the apply dialog agrees to the apply.
        apply.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "已同意Hiker的入队请求".equals(ShadowToast.getTextOfLatestToast()));
        // The team now counts the leader and Hiker.
        assertEquals(2, myTeam("登山小队").userList.size());

        // the captain invites another user's project; its owner accepts
        call(ApiClient.INSTANCE.getTeamApiServices().inviteToJoinTeam(team.cloudId, "[" + climbing.cloudId + "]"));
        UserUtils.INSTANCE.setCurrent(climber);
        Dialog invite = openTeamNotification("邀请你加入小队「登山小队」");
        waitUntil(() -> texts(invite.getWindow().getDecorView()).contains("受邀项目:"));
        invite.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "加入小队成功，请返回小队列表查看".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting adds Climber as the third member.
        assertEquals(3, myTeam("登山小队").userList.size());
    }

    /** Downloads the notifications, opens the notification list and taps the row that tells this. */
    static Dialog openTeamNotification(String desc) {
        // A bare host activity gives the download a context without opening any app screen.
        Activity host = host();
        NotificationService.INSTANCE.downloadUnReadNotifications(host, false);
        // Polls the service's other-notification list, asked for with these fixed arguments, until
        // it is no longer null.
        waitUntil(() -> NotificationService.INSTANCE.fetchOtherNotificationList(0.0, 50) != null);
        OtherNotificationActivity list = launch(OtherNotificationActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Idling binds the rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (String text : texts(rows.getChildAt(i))) {
                // A prefix match is used, so a row that shows more text after the description
                // still matches.
                if (text.startsWith(desc)) {
                    rows.getChildAt(i).findViewById(R.id.container).performClick();
                    return ShadowDialog.getLatestDialog();
                }
            }
        }
        // Reaching here means no bound row showed the text, which fails the test.
        throw new AssertionError("no notification " + desc);
    }

    static void clickText(View root, String text) {
        // Walks the view tree depth first and clicks every TextView with exactly this text; it
        // keeps searching after a click.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
        }
    }
}
