/*
 * Tests the project screens end to end: creating and editing, the detail figures and charts, the
 * finish, continue and delete menu, inviting another project into a team, and the Mine tab's list.
 * Each test signs in a user and builds its projects and check-ins through ProjectTestBase's API
 * helpers. It then opens the screen directly with openDetail, or follows the started intent with
 * openNext. Menus are PowerMenu popups driven by clickMenu. Results are checked in toasts, in
 * views, and by fetching the saved project back from the API.
 */
package co.ralderex.goalsome2.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.skydoves.powermenu.PowerMenuItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.Model.Service.TeamService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.PageHelper;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Project.MainMineProjectView;
import co.ralderex.goalsome2.View.Project.ProjectCreateActivity;
import co.ralderex.goalsome2.View.Project.ProjectDetailActivity;

/** C1–C6: create, edit, detail, finish/continue/delete, invite into my team, my projects list. */
public class ProjectJobsTest extends ProjectTestBase {

    /**
     * Opens the date picker fragment that the create screen adds under the tag "Datepickerdialog"
     * and presses OK, accepting the picker's preset time. c1 expects that to show as "00:00".
     */
    private static void pickDeadline(ProjectCreateActivity create) {
        create.findViewById(R.id.deadLineView).performClick();
        settle();
        DialogFragment picker = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.requireView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        settle();
    }

    /**
     * Sets both fields at once, so every check that follows runs with a known name and count. The
     * count is entered as text, and "0" or an empty string reach the screen's own validation.
     */
    private static void fill(ProjectCreateActivity create, String name, String duration) {
        ((EditText) create.findViewById(R.id.nameField)).setText(name);
        ((EditText) create.findViewById(R.id.durationInput)).setText(duration);
    }

    /**
     * settle lets the save run until it either shows a validation toast or sends its request.
     */
    private static void save(ProjectCreateActivity create) {
        create.findViewById(R.id.completeTextBtn).performClick();
        settle();
    }

    /**
     * Passes the project as fastjson text under the "project" extra, the same key the summary
     * screen's edit intent carries. open runs the activity through setup before returning it.
     */
    private static ProjectDetailActivity openDetail(Project p) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectDetailActivity.class);
        i.putExtra("project", JSON.toJSONString(p));
        return open(ProjectDetailActivity.class, i);
    }

    /**
     * completeBtn is looked up inside navigationBar, so the press goes to the bar's own button
     * that opens the project menu.
     */
    private static void openMenu(ProjectDetailActivity detail) {
        detail.findViewById(R.id.navigationBar).findViewById(R.id.completeBtn).performClick();
        settle();
    }

    /**
     * Returns the current user's projects straight from the API, without going through the app's
     * cached list.
     */
    private static List<Project> mine() {
        return JSON.parseArray(call(ApiClient.INSTANCE.getProjectApiServices().mine()), Project.class);
    }

    @Test
    public void c1_createProjectFromToday() {
        signIn("c1");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.addBtn).performClick();
        ProjectCreateActivity create = openNext(main, ProjectCreateActivity.class);
        // The name and count are checked after saving, as p.name and p.duration.
        fill(create, "每天读书半小时", "20");
        ((android.view.ViewGroup) create.findViewById(R.id.dailyLayout)).getChildAt(1).performClick();
        pickDeadline(create);
        assertEquals("00:00", ((TextView) create.findViewById(R.id.deadLineView)).getText().toString());
        create.findViewById(R.id.systemNotificationBtn).performClick();
        // Item index 2 of the reminder list is the 30-minute choice, stored as
        // minutesOfNotifyBeforeDeadline 30.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("半小时前提醒", ((TextView) create.findViewById(R.id.systemNotificationLabel)).getText().toString());
        save(create);
        // Saving first shows a confirmation dialog, and only its positive button sends the create
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        waitToast("创建成功");
        assertTrue(create.isFinishing());
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && !ProjectService.INSTANCE.getMyProjects().isEmpty());
        Project p = ProjectService.INSTANCE.getMyProjects().get(0);
        assertEquals("每天读书半小时", p.name);
        assertEquals(Integer.valueOf(20), p.duration);
        assertEquals(Integer.valueOf(2), p.frequency.get(0));
        assertTrue(p.isTimerEnabled);
        assertEquals(Integer.valueOf(30), p.minutesOfNotifyBeforeDeadline);
        // The created project is saved with tag id 1, in the "#id#" form that the rank tag test
        // also uses.
        assertEquals("[\"#1#\"]", p.tagIds);
    }

    @Test
    public void c1_createChecksRefuseBadInput() {
        signIn("c1b");
        ProjectCreateActivity create = launch(ProjectCreateActivity.class);
        fill(create, "早起", "10");
        save(create);
        assertEquals("请选择多久执行一次", toast());
        ((android.view.ViewGroup) create.findViewById(R.id.weeklyLayout)).getChildAt(0).performClick();
        fill(create, "早起", "0");
        save(create);
        assertEquals("项目次数不合法，请重新设置", toast());
        fill(create, "早起", "10");
        save(create);
        assertEquals("请选择最迟完成时间", toast());
        pickDeadline(create);
        fill(create, "  ", "10");
        save(create);
        assertEquals("项目名在1到20个字符以内", toast());
        // This name is 21 characters, one over the limit.
        fill(create, "一二三四五六七八九十一二三四五六七八九十一", "10");
        save(create);
        assertEquals("项目名在1到20个字符以内", toast());
        // With notifications switched off, the reminder button shows a toast and an alert dialog
        // instead of the reminder list. The screen stays open.
        shadowOf(create.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        create.findViewById(R.id.systemNotificationBtn).performClick();
        assertEquals("请在设置里打开狗剩的通知权限", toast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(create.isFinishing());
    }

    @Test
    public void c2_editProjectFromDetail() {
        signIn("c2");
        Project p = saveProject("练字", false);
        ProjectDetailActivity detail = openDetail(p);
        openMenu(detail);
        clickMenu("编辑项目");
        ProjectCreateActivity edit = openNext(detail, ProjectCreateActivity.class);
        assertEquals("练字", ((EditText) edit.findViewById(R.id.nameField)).getText().toString());
        // In edit mode the count may not drop below the project's current value, whether through
        // minusBtn or by typing 5.
        edit.findViewById(R.id.minusBtn).performClick();
        assertEquals("不能设置小于当前项目的次数", toast());
        ((EditText) edit.findViewById(R.id.durationInput)).setText("5");
        save(edit);
        assertEquals("不能设置小于当前项目的次数", toast());
        ((EditText) edit.findViewById(R.id.nameField)).setText("每天练字");
        // After the refused 5, one addBtn tap and a save store a count of 15. The deadline keeps
        // the 77400 that saveProject set.
        edit.findViewById(R.id.addBtn).performClick();
        save(edit);
        waitToast("保存成功");
        Project saved = fetch(p.cloudId);
        assertEquals("每天练字", saved.name);
        assertEquals(Integer.valueOf(15), saved.duration);
        assertEquals(Integer.valueOf(77400), saved.deadline);
    }

    @Test
    public void c3_detailShowsFiguresAndChartData() throws Exception {
        signIn("c3");
        Project p = saveProject("跑步", true);
        // Starts and pauses the timer about 1.1 seconds apart, so at least one whole second is
        // recorded, as the next assertion checks.
        call(ApiClient.INSTANCE.getProjectApiServices().start(p.cloudId));
        Thread.sleep(1100);
        call(ApiClient.INSTANCE.getProjectApiServices().pause(p.cloudId));
        checkIn(p.cloudId);
        Project checked = fetch(p.cloudId);
        assertTrue(checked.totalSeconds >= 1);
        ProjectDetailActivity detail = openDetail(checked);
        assertEquals("1", ((TextView) detail.findViewById(R.id.tweetCountLabel)).getText().toString());
        assertEquals("1/10", ((TextView) detail.findViewById(R.id.progressLabel)).getText().toString());
        assertEquals("" + checked.score, ((TextView) detail.findViewById(R.id.projectScoreLabel)).getText().toString());
        com.github.mikephil.charting.charts.BarChart bars = detail.findViewById(R.id.chartTotalSeconds);
        com.github.mikephil.charting.charts.LineChart line = detail.findViewById(R.id.chartTweetCreated);
        // Both charts load asynchronously, so their data is read only after both are non-null.
        waitUntil(() -> bars.getData() != null && line.getData() != null);
        com.github.mikephil.charting.data.BarDataSet days = bars.getData().getDataSets().get(0);
        assertEquals(7, days.getEntryCount());
        float sum = 0;
        for (int i = 0; i < 7; i++) sum += days.getEntryForIndex(i).getY();
        // The seven daily bars together must add up to the project's totalSeconds.
        assertEquals(checked.totalSeconds.floatValue(), sum, 0.01f);
        assertEquals(1, line.getData().getDataSets().get(0).getEntryCount());
        assertEquals(View.VISIBLE, line.getVisibility());
    }

    @Test
    public void c3_switchingPeriodsLeavesNoSpinner() {
        signIn("c3tabs");
        ProjectDetailActivity detail = openDetail(saveProject("游泳", true));
        // Two taps before the first answer: each starts a load with its own spinner.
        detail.findViewById(R.id.allTab).performClick();
        detail.findViewById(R.id.weekTab).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        settle();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }

    @Test
    public void c3_sampleMissingAndPrivateProjectsRefused() {
        signIn("c3owner");
        Project p = new Project();
        p.name = "日记";
        p.frequencyType = "Day";
        p.frequency = java.util.Arrays.asList(1);
        p.deadline = 0;
        p.isPrivate = true;
        Project secret = JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().save(JSON.toJSONString(p), 0)), Project.class);
        signIn("c3");
        MainActivity main = launch(MainActivity.class);
        PageHelper.INSTANCE.openProjectDetail(main, ProjectService.INSTANCE.getDemoProject("示例", UserUtils.INSTANCE.getCurrent()));
        assertEquals("这可能只是一个示例项目，无法查看信息", toast());
        ProjectService.INSTANCE.openProjectByCloudId(main, secret.cloudId);
        waitToast("这是一个私密项目");
        ProjectService.INSTANCE.openProjectByCloudId(main, 987654321L);
        waitToast("项目不存在");
        assertNull(shadowOf(main).getNextStartedActivity());
        // Launched without a "project" extra, the detail screen shows a toast.
        launch(ProjectDetailActivity.class);
        assertEquals("找不到该项目", toast());
    }

    @Test
    public void c4_projectDoneAtItsCountOffersNoContinue() {
        signIn("c4b");
        Project p = new Project();
        p.name = "体检";
        p.frequencyType = "Day";
        p.frequency = java.util.Arrays.asList(1);
        p.deadline = 0;
        p.duration = 1;
        p = JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().save(JSON.toJSONString(p), 0)), Project.class);
        checkIn(p.cloudId);
        ProjectDetailActivity detail = openDetail(fetch(p.cloudId));
        openMenu(detail);
        // The PowerMenu's items are read from the ListView inside the latest popup window.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("删除项目", ((PowerMenuItem) items.getAdapter().getItem(0)).getTitle().toString());
    }

    @Test
    public void c4_finishContinueDelete() {
        signIn("c4");
        Project p = saveProject("背单词", false);
        ProjectDetailActivity detail = openDetail(p);
        openMenu(detail);
        // Finishing and deleting each need confirm(), which presses the dialog's positive button.
        // Continuing acts at once.
        clickMenu("完结项目");
        confirm();
        waitToast("成功完结了该项目");
        assertTrue(fetch(p.cloudId).isFinished);
        openMenu(detail);
        clickMenu("继续挑战");
        waitToast("继续挑战该项目");
        assertFalse(fetch(p.cloudId).isFinished);
        openMenu(detail);
        clickMenu("删除项目");
        confirm();
        waitToast("删除成功");
        // After deleting, the detail screen closes and the API returns an empty list for the user.
        assertTrue(detail.isFinishing());
        assertTrue(mine().isEmpty());
    }

    @Test
    public void c5_inviteOwnerOfAnotherProjectIntoMyTeam() {
        User owner = signIn("c5owner");
        Project theirs = saveProject("游泳", false);
        User me = signIn("c5me");
        Project mine = saveProject("健身", false);
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, "健身小队", "[" + mine.cloudId + "]", "一起练", true));
        List<Long> five = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) five.add(saveProject("满员" + i, false).cloudId);
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, "满员小队", JSON.toJSONString(five), "已满", true));
        // The team list is downloaded explicitly and waited for, because the dialog builds its
        // choices from TeamService's cached list.
        TeamService.INSTANCE.downloadMyTeamList(RuntimeEnvironment.getApplication(), false);
        waitUntil(() -> TeamService.INSTANCE.getMyTeamList() != null && TeamService.INSTANCE.getMyTeamList().size() == 2);
        ProjectDetailActivity detail = openDetail(fetch(theirs.cloudId));
        openMenu(detail);
        clickMenu("邀请加入小队");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.submitBtn).performClick();
        // Submitting with no team selected is refused with a toast.
        assertEquals("请选择一个小队", toast());
        RecyclerView teams = dialog.findViewById(R.id.projectChooseTableView);
        // Measuring and laying out the RecyclerView makes it bind its rows, so
        // findViewHolderForAdapterPosition can return row 0.
        teams.measure(0, 0);
        teams.layout(0, 0, 1000, 1000);
        assertEquals(1, teams.getAdapter().getItemCount());
        assertEquals("健身小队", ((TextView) teams.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nameLabel)).getText().toString());
        teams.findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog.findViewById(R.id.submitBtn).performClick();
        waitToast("邀请发送成功，请等待对方同意");
        // Switches the current user to the owner so that the unread call answers for them. It then
        // switches back, so later calls act as c5me again.
        UserUtils.INSTANCE.setCurrent(owner);
        assertTrue(call(ApiClient.INSTANCE.getUserApiServices().unread()).contains("TeamApply"));
        UserUtils.INSTANCE.setCurrent(me);
    }

    @Test
    public void c6_myProjectsListOnMineTab() {
        signIn("c6");
        saveProject("冥想", false);
        Project done = saveProject("读完三体", false);
        call(ApiClient.INSTANCE.getProjectApiServices().finish(done.cloudId));
        MainActivity main = launch(MainActivity.class);
        // The wait makes sure both projects are loaded before the Mine tab is opened.
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().size() == 2);
        main.findViewById(R.id.mineLayout).performClick();
        settle();
        RecyclerView list = find(main.getWindow().getDecorView(), MainMineProjectView.class).findViewById(R.id.innerListView);
        // The list's six rows include the "进行中" and "已完结" header rows and the two project rows
        // checked below.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // A fixed 720 by 3000 size is large enough for every row to be laid out, so texts() can
        // read them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 3000);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("进行中", "冥想", "已完结", "读完三体")));
        // The ongoing project sits under its header, and the finished header comes before the
        // finished project.
        assertTrue(shown.indexOf("冥想") < shown.indexOf("已完结") && shown.indexOf("已完结") < shown.indexOf("读完三体"));
    }
}
