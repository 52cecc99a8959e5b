/*
 * Tests the onboarding paths of a new user: joining a team by its invite code, taken from the
 * clipboard or typed, and being matched to teams after a first project. It also covers the goal
 * guide that leads into the project editor. Each team is set up as another user before signIn
 * switches to the newcomer. The tests follow every screen through its next started activity,
 * building it with Robolectric from that intent.
 */
package co.ralderex.goalsome2.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Team.TeamInviteCodeActivity;
import co.ralderex.goalsome2.View.Team.TeamMatchActivity;
import co.ralderex.goalsome2.View.Project.ProjectCreateActivity;
import co.ralderex.goalsome2.View.User.UserGuideGoalActivity;
import co.ralderex.goalsome2.View.User.UserGuideProjectActivity;

/** A9, A10: onboarding, joining a team by its code or by a match after the first project. */
public class TeamJoinTest extends TeamAppTest {

    @Test
    public void a9_joinByCodeFromClipboardOrTyped() {
        signIn("Reader");
        Team team = createTeam("读书小队", saveProject("每天读书"));
        signIn("Newbie");
        // The share text embeds the team code in brackets; on launch the invite screen must pick
        // it out of the clipboard and fill the field.
        copy("#Goalsome小队分享#邀请你一起加入小队读书小队[" + team.code + "],复制并打开狗剩即可查看小队。");

        TeamInviteCodeActivity activity = launch(TeamInviteCodeActivity.class);
        EditText field = activity.findViewById(R.id.codeInputField);
        assertEquals(team.code, field.getText().toString());
        // Finding a code on launch also opens the team's info dialog at once.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(texts(info.getWindow().getDecorView()).contains("读书小队"));
        assertTrue(texts(info.getWindow().getDecorView()).contains("Reader"));
        info.dismiss();
        ProjectService.INSTANCE.downloadMyProjects(activity);
        // The empty project list is confirmed now, since the apply step below depends on the user
        // having no projects.
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().isEmpty());

        // Four characters fall below the five-character minimum stated in the toast.
        field.setText("1234");
        // The code is submitted through the keyboard's done action rather than a button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("群码至少5位字符", ShadowToast.getTextOfLatestToast());

        field.setText(team.code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The loading dialog comes first; the team's dialog follows when the stand-in answers.
        waitUntil(() -> ShadowDialog.getLatestDialog() != info
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("读书小队"));
        Dialog typed = ShadowDialog.getLatestDialog();

        // Without any project yet, applying leads to the goal guide first.
        typed.findViewById(R.id.submitBtn).performClick();
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserGuideGoalActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void a9_matchedAfterFirstProject() {
        signIn("Runner");
        createTeam("晨跑小队", saveProject("每天跑步"));
        signIn("Starter");
        // An empty clipboard keeps the screen from opening a code dialog on launch.
        copy("");
        TeamInviteCodeActivity activity = launch(TeamInviteCodeActivity.class);
        // Starting without a code leads to the goal guide.
        activity.findViewById(R.id.startBtn).performClick();
        assertEquals(UserGuideGoalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The guide ends in the project editor, which saves the project and tells about it.
        Project first = saveProject("跑步三公里");
        ProjectService.INSTANCE.downloadMyProjects(activity);
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && ProjectService.INSTANCE.getMyProjects().size() == 1);
        ProjectService.INSTANCE.notifyProjectCreated(first);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeamMatchActivity.class.getName(), next.getComponent().getClassName());

        // Building from the started intent hands the match screen the extras it was started with.
        TeamMatchActivity match = Robolectric.buildActivity(TeamMatchActivity.class, next).setup().get();
        RecyclerView list = match.findViewById(R.id.teamListView);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(texts(match.getWindow().getDecorView()).contains("已尝试为您匹配以下小队"));
        assertTrue(texts(list.findViewHolderForAdapterPosition(0).itemView).contains("晨跑小队"));

        // Tapping a matched team opens the same stepwise apply dialog used on the square.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.containerLayout).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.submitBtn).performClick();
        RecyclerView choose = info.findViewById(R.id.projectChooseTableView);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        choose.findViewHolderForAdapterPosition(0).itemView.performClick();
        info.findViewById(R.id.submitBtn).performClick();
        ((EditText) info.findViewById(R.id.reasonInputView)).setText("一起跑步");
        info.findViewById(R.id.submitBtn).performClick();
        waitUntil(() -> "请求发送成功，请等待对方同意".equals(ShadowToast.getTextOfLatestToast()));
        // After the apply is sent, the match screen moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(match).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a10_goalGuideToFirstProject() {
        signIn("Guided");
        UserGuideGoalActivity goal = launch(UserGuideGoalActivity.class);
        EditText field = goal.findViewById(R.id.projectField);
        // A name of only spaces is refused with the 1 to 20 character toast.
        field.setText("   ");
        goal.findViewById(R.id.startBtn).performClick();
        assertEquals("项目名在1到20个字符以内", ShadowToast.getTextOfLatestToast());
        // A refused name starts no screen.
        assertNull(shadowOf(goal).getNextStartedActivity());

        // A padded name is accepted, and the checks below expect it back without its spaces.
        field.setText(" 每天背单词 ");
        goal.findViewById(R.id.startBtn).performClick();
        Intent next = shadowOf(goal).getNextStartedActivity();
        UserGuideProjectActivity guide = Robolectric.buildActivity(UserGuideProjectActivity.class, next).setup().get();
        assertTrue(texts(guide.getWindow().getDecorView()).contains("每天背单词"));
        guide.findViewById(R.id.startBtn).performClick();
        // Starting the project finishes both guide screens.
        assertTrue(guide.isFinishing() && goal.isFinishing());

        ProjectCreateActivity create = Robolectric.buildActivity(ProjectCreateActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // The name reaches the editor's field trimmed.
        assertEquals("每天背单词", ((EditText) create.findViewById(R.id.nameField)).getText().toString());
    }
}
