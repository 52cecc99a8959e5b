/*
 * Robolectric tests drive the team screens end to end: each test signs in users, saves projects
 * and builds teams through shared helpers, then launches each screen by hand by passing the Intent
 * one activity queued to Robolectric.buildActivity, and feeds results back with receiveResult.
 * Assertions read toasts, dialog contents, view text and the lists cached in the TeamService,
 * ProjectService and TeamMessageService singletons. Those caches fill after the requests return,
 * so the tests poll them with waitUntil. Some tests switch the current user through signIn or
 * UserUtils.setCurrent to act as a second member, so the order of those calls decides who sends or
 * sees what.
 */
package co.ralderex.goalsome2.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.NotificationService;
import co.ralderex.goalsome2.Model.Service.TeamMessageService;
import co.ralderex.goalsome2.Model.Service.TeamService;
import co.ralderex.goalsome2.View.Common.PageHelper;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.View.Common.TopNavigationBar;
import co.ralderex.goalsome2.View.Team.TeamCreateActivity;
import co.ralderex.goalsome2.View.Team.TeamProjectManagerActivity;
import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.RefreshLayoutWithEmptyView;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Team.ProgressTeamView;
import co.ralderex.goalsome2.View.Team.TeamDetailActivity;

/** F1-F4: my teams, creating and leaving a team, the team chat, sharing the team code. */
public class TeamTest extends TeamAppTest {
    /**
     * Base64 text that f3_teamChat decodes and writes as a.png into the picker's folder, so the
     * photo step has a file to send.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Opens the progress tab, refreshes the team list and expects exactly one row for the team
     * just created, showing zero elapsed days and the captain's name. Tapping that row must start
     * TeamDetailActivity.
     */
    @Test
    public void f1_myTeams() {
        signIn("Lifter");
        createTeam("健身小队", saveProject("每天健身"));
        MainActivity main = launch(MainActivity.class);
        // Tapping progressLayout switches tabs, and settle lets the switch finish so that find can
        // locate ProgressTeamView in the window afterwards.
        main.findViewById(R.id.progressLayout).performClick();
        settle();
        // pull to refresh
        RefreshLayoutWithEmptyView refresh = find(main.getWindow().getDecorView(), ProgressTeamView.class).findViewById(R.id.listView);
        // autoRefresh starts a pull-to-refresh as if the list were dragged down. Rows reach
        // innerListView only after the download, so the wait checks both the row count and the row
        // text.
        refresh.autoRefresh();
        RecyclerView list = refresh.findViewById(R.id.innerListView);
        waitUntil(() -> list.getChildCount() == 1 && texts(list.getChildAt(0)).contains("健身小队"));
        View row = list.getChildAt(0);
        assertTrue(texts(row).containsAll(java.util.Arrays.asList("已进行0天", "Lifter")));
        row.performClick();
        // getNextStartedActivity returns the Intent the click queued instead of running it, so the
        // target is compared by class name.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TeamDetailActivity.class.getName(), next.getComponent().getClassName());
        // The opened team is read from TeamDetailActivity's companion, which the row click is
        // expected to have set.
        assertEquals("健身小队", TeamDetailActivity.Companion.getTeam().name);
    }

    /**
     * Walks one captain through validation, project picking, creation, renaming and leaving. Each
     * stage builds a fresh TeamCreateActivity because the previous one has finished.
     */
    @Test
    public void f2_createEditAndLeaveTeam() {
        signIn("Writer");
        saveProject("每天写作");
        MainActivity main = launch(MainActivity.class);
        // The project list is downloaded into ProjectService and awaited before the create screen
        // opens, so the single saved project is cached when the picker is used.
        ProjectService.INSTANCE.downloadMyProjects(main);
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().size() == 1);
        main.findViewById(R.id.progressLayout).performClick();
        settle();
        main.findViewById(R.id.createTeamBtn).performClick();
        TeamCreateActivity create = Robolectric.buildActivity(TeamCreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("创建一个新的小队", ((TextView) create.findViewById(R.id.titleLabel)).getText().toString());
        View publish = ((TopNavigationBar) create.findViewById(R.id.navigationBar)).getCompleteTextBtn();
        // Publishing with empty fields checks the validation order: name first, then description,
        // then at least one project. Before each following click the test fills only the field
        // that the previous toast asked for.
        publish.performClick();
        assertEquals("请输入小队名称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.nameField)).setText("写作小队");
        publish.performClick();
        assertEquals("请介绍你的小队，描述下包括希望招募的队友类型等", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.descTextView)).setText("每天写五百字");
        publish.performClick();
        assertEquals("请至少选择一个项目来创建小队", ShadowToast.getTextOfLatestToast());

        // the project picker: the project moves into the team
        create.findViewById(R.id.projectManagerLayout).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        // The picker is built from the Intent that the create screen queued. Its result has to be
        // handed back with receiveResult, because activities built separately are not linked to
        // each other.
        TeamProjectManagerActivity manager = Robolectric.buildActivity(TeamProjectManagerActivity.class, pick).setup().get();
        RecyclerView projects = manager.findViewById(R.id.recyclerView);
        // Idling the main looper lets the adapter bind its rows; otherwise
        // findViewHolderForAdapterPosition finds no holder.
        shadowOf(Looper.getMainLooper()).idle();
        // The new team has no projects yet, so position 0 is the team header and 1 the header of
        // my projects. That makes position 2 the single saved project, and clicking it moves the
        // project into the team.
        projects.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((TopNavigationBar) manager.findViewById(R.id.navigationBar)).getCompleteTextBtn().performClick();
        shadowOf(create).receiveResult(pick, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        // The label names the first project followed by the count, so one picked project reads
        // 每天写作等1个项目.
        assertEquals("每天写作等1个项目", ((TextView) create.findViewById(R.id.projectManagerLabel)).getText().toString());
        publish.performClick();
        // isFinishing turns true once the save response closes the screen, and the toast is read
        // only after that.
        waitUntil(create::isFinishing);
        assertEquals("小队创建成功", ShadowToast.getTextOfLatestToast());

        // edit: the captain renames it
        Team team = myTeam("写作小队");
        // Passing the team as fastjson text under the "team" extra opens the screen in edit mode,
        // which the changed title confirms.
        Intent edit = new Intent(main, TeamCreateActivity.class).putExtra("team", JSON.toJSONString(team));
        create = Robolectric.buildActivity(TeamCreateActivity.class, edit).setup().get();
        assertEquals("管理你的小队", ((TextView) create.findViewById(R.id.titleLabel)).getText().toString());
        ((EditText) create.findViewById(R.id.nameField)).setText("写作打卡小队");
        ((TopNavigationBar) create.findViewById(R.id.navigationBar)).getCompleteTextBtn().performClick();
        waitUntil(create::isFinishing);
        assertEquals("小队保存成功", ShadowToast.getTextOfLatestToast());
        // myTeam finding the team under its new name shows that the rename was saved.
        assertEquals("写作打卡小队", myTeam("写作打卡小队").name);

        // leave, after the confirmation
        create = Robolectric.buildActivity(TeamCreateActivity.class, edit).setup().get();
        create.findViewById(R.id.leaveBtn).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(create::isFinishing);
        assertEquals("成功退出了小队", ShadowToast.getTextOfLatestToast());
        assertNull(myTeam("写作打卡小队"));
        // the download after leaving also replaces the cached list read when offline
        waitUntil(() -> TeamService.INSTANCE.getMyTeamList() != null && TeamService.INSTANCE.getMyTeamList().isEmpty());
        // A further download, called with true, must still leave the list empty. The assertion
        // runs straight after the call, without waiting.
        TeamService.INSTANCE.downloadMyTeamList(main, true);
        assertTrue(TeamService.INSTANCE.getMyTeamList().isEmpty());
    }

    /**
     * Builds a team that already holds five projects, four from the captain and one from the
     * member. It then checks what a non-captain member may change in the picker.
     */
    @Test
    public void f2_memberManagesOnlyOwnProjectsOfAFullTeam() {
        User captain = signIn("Keeper");
        Team team = createTeam("五项小队", saveProject("一"), saveProject("二"), saveProject("三"), saveProject("四"));
        signIn("Member");
        join(captain, team, saveProject("我的项目"));
        saveProject("备用项目");
        // get(0) below relies on loadMine having filled TeamService's team list from the host
        // activity.
        Activity host = host();
        loadMine(host);
        PageHelper.INSTANCE.openTeamCreateView(host, TeamService.INSTANCE.getMyTeamList().get(0));
        TeamCreateActivity edit = Robolectric.buildActivity(TeamCreateActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The member sees 管理你的项目 instead of the captain's 管理你的小队, which shows the screen opened in
        // member mode.
        assertEquals("管理你的项目", ((TextView) edit.findViewById(R.id.titleLabel)).getText().toString());
        edit.findViewById(R.id.projectManagerLayout).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        TeamProjectManagerActivity manager = Robolectric.buildActivity(TeamProjectManagerActivity.class, pick).setup().get();
        RecyclerView projects = manager.findViewById(R.id.recyclerView);
        // The rows are a header, five team projects, a header and one spare project, eight rows in
        // all. Laying out at 480 by 4000 pixels makes all of them exist, so holders up to position
        // 7 can be found.
        projects.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        projects.layout(0, 0, 480, 4000);
        // rows: header, the team's five projects, header, my spare project
        projects.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 is a project of the captain, so the member's attempt to remove it is refused.
        assertEquals("只有队长能移除别人的项目", ShadowToast.getTextOfLatestToast());
        // Position 7 is the spare project, and adding it is refused because the team already holds
        // five.
        projects.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals("小队最多只能同时进行5个项目", ShadowToast.getTextOfLatestToast());
        // Position 5 is the member's own project, and this click moves it out of the team.
        projects.findViewHolderForAdapterPosition(5).itemView.performClick();
        ((TopNavigationBar) manager.findViewById(R.id.navigationBar)).getCompleteTextBtn().performClick();
        shadowOf(edit).receiveResult(pick, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        // With one project removed, four remain, and the label starts with the first of them, 一.
        assertEquals("一等4个项目", ((TextView) edit.findViewById(R.id.projectManagerLabel)).getText().toString());
        ((TopNavigationBar) edit.findViewById(R.id.navigationBar)).getCompleteTextBtn().performClick();
        waitUntil(edit::isFinishing);
        assertEquals("小队保存成功", ShadowToast.getTextOfLatestToast());
        // A member's save still changes the team, which now lists four projects.
        assertEquals(4, myTeam("五项小队").projectList.size());
    }

    @Test
    public void f3_teamChat() throws Exception {
        // Friend creates the team and Chatter joins with a project. The current user is then
        // switched so that Friend's message is sent directly through the API, and the rest of the
        // test runs as Chatter.
        User friend = signIn("Friend");
        Team team = createTeam("冥想小队", saveProject("晚上冥想"));
        User chatter = signIn("Chatter");
        join(friend, team, saveProject("每天冥想", true));
        UserUtils.INSTANCE.setCurrent(friend);
        call(ApiClient.INSTANCE.getTeamApiServices().sendMessage("一起加油", null, team.cloudId));
        UserUtils.INSTANCE.setCurrent(chatter);
        Activity host = host();
        loadMine(host);
        // Waiting until fetchMessage returns a list ensures the chat history is cached before the
        // detail screen opens and draws it.
        waitUntil(() -> TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId) != null);
        PageHelper.INSTANCE.openTeamDetail(host, TeamService.INSTANCE.getMyTeamList().get(0));
        TeamDetailActivity detail = Robolectric.buildActivity(TeamDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView messages = detail.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 holds the newest message, as each later check of position 0 after a send
        // relies on.
        assertTrue(texts(messages.findViewHolderForAdapterPosition(0).itemView).contains("一起加油"));

        // text
        EditText input = detail.findViewById(R.id.textView);
        input.setText("今天冥想了二十分钟");
        detail.findViewById(R.id.sendTextBtn).performClick();
        // The input is already empty when the click returns, but the count reaches 2 only after
        // the send completes, hence the wait.
        assertEquals("", input.getText().toString());
        waitUntil(() -> TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId).size() == 2);
        assertTrue(texts(messages.findViewHolderForAdapterPosition(0).itemView).contains("今天冥想了二十分钟"));

        // photo, from the picker
        File picks = new File(detail.getCacheDir(), BoxingActivity.PICKS_FOLDER);
        picks.mkdirs();
        Files.write(new File(picks, "a.png").toPath(), Base64.getDecoder().decode(PNG));
        detail.findViewById(R.id.sendPhotoBtn).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        BoxingActivity boxing = Robolectric.buildActivity(BoxingActivity.class, pick).setup().get();
        shadowOf(detail).receiveResult(pick, shadowOf(boxing).getResultCode(), shadowOf(boxing).getResultIntent());
        waitUntil(() -> TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId).size() == 3);
        // The newest message must carry a photo URL beginning with http, and its row must show
        // senderPhotoView.
        assertTrue(TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId).get(0).getPhotoUrl().startsWith("http"));
        assertEquals(View.VISIBLE, messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.senderPhotoView).getVisibility());

        // project status: start the timer of my team project
        detail.findViewById(R.id.toggleBtn).performClick();
        RecyclerView projects = detail.findViewById(R.id.projectListView);
        shadowOf(Looper.getMainLooper()).idle();
        projects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(messages.findViewHolderForAdapterPosition(0).itemView).contains("Chatter 开始了每天冥想"));
        // The start must also reach the server, so the test polls until the first project fetched
        // with mine() reports isWorking.
        waitUntil(() -> JSON.parseArray(call(ApiClient.INSTANCE.getProjectApiServices().mine()).data, Project.class).get(0).isWorking);
    }

    /** Pulling down the chat ends the refresh: with nothing older, and with a first page of 30 that came in meanwhile. */
    @Test
    public void f3_pullDownEndsTheRefresh() {
        User captain = signIn("Runner");
        Team team = createTeam("跑步小队", saveProject("每天跑步"));
        Activity host = host();
        // The team list is cleared before downloading, so the non-null wait below can only end on
        // freshly downloaded data.
        TeamService.INSTANCE.setMyTeamList(null);
        TeamService.INSTANCE.downloadMyTeamList(host, false);
        waitUntil(() -> TeamService.INSTANCE.getMyTeamList() != null);
        PageHelper.INSTANCE.openTeamDetail(host, TeamService.INSTANCE.getMyTeamList().get(0));
        // The controller is kept instead of the activity so the test can later pause, stop, start
        // and resume the same screen.
        ActivityController<TeamDetailActivity> chat = Robolectric.buildActivity(TeamDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        SmartRefreshLayout refresh = chat.get().findViewById(R.id.customRefreshLayout);
        // The first pull happens when the team has no messages, so nothing older can load and the
        // refresh must still stop.
        refresh.autoRefresh();
        waitUntil(() -> !refresh.isRefreshing());

        // While the chat is stopped, Jogger joins and posts 30 messages, one per loop pass
        // numbered 0 to 29.
        chat.pause().stop();
        signIn("Jogger");
        join(captain, team, saveProject("每天慢跑"));
        for (int i = 0; i < 30; i++) call(ApiClient.INSTANCE.getTeamApiServices().sendMessage("第" + i + "公里", null, team.cloudId));
        UserUtils.INSTANCE.setCurrent(captain);
        // Back as the captain, the unread-notification download is expected to bring those
        // messages into TeamMessageService's cache, and the wait requires exactly 30 of them.
        NotificationService.INSTANCE.downloadUnReadNotifications(host, false);
        waitUntil(() -> TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId) != null
                && TeamMessageService.INSTANCE.fetchMessage(null, team.cloudId).size() == 30);
        // After the screen resumes, a pull must end, and the list must hold all 30 messages that
        // arrived in the meantime.
        chat.start().resume();
        refresh.autoRefresh();
        waitUntil(() -> !refresh.isRefreshing());
        assertEquals(30, ((RecyclerView) chat.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /**
     * The first action of the navigation bar opens the share dialog, and the second opens the
     * status popup.
     */
    @Test
    public void f4_shareTeamCode() {
        signIn("Sharer");
        Team team = createTeam("分享小队", saveProject("每天分享"));
        Activity host = host();
        loadMine(host);
        PageHelper.INSTANCE.openTeamDetail(host, TeamService.INSTANCE.getMyTeamList().get(0));
        TeamDetailActivity detail = Robolectric.buildActivity(TeamDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((TopNavigationBar) detail.findViewById(R.id.navigationBar)).getCompleteActionLayout().getChildAt(0).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // The dialog text must include the team's code after the prefix 群码: .
        assertTrue(texts(share.getWindow().getDecorView()).contains("群码: " + team.code));

        share.findViewById(R.id.copyBtn).performClick();
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // The copy button is checked twice: by its toast and by the clipboard's first item, which
        // must hold exactly the team code.
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(team.code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // WeChat is not on this device: nothing is shared and nothing opens
        ShadowToast.reset();
        share.findViewById(R.id.wechatBtn).performClick();
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // the status popup's invite button closes it and opens the share board
        ((TopNavigationBar) detail.findViewById(R.id.navigationBar)).getCompleteActionLayout().getChildAt(1).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        status.findViewById(R.id.inviteBtn).performClick();
        // The invite button must dismiss the status dialog. The share board then becomes the
        // latest dialog, an AlertDialog list whose first entry is 微信.
        assertFalse(status.isShowing());
        ListView board = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("微信", board.getItemAtPosition(0).toString());
    }
}
