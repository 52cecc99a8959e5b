/*
 * Shared setup for team tests that builds server state through the app's own ApiClient services,
 * acting as whichever user UserUtils holds as current. Helpers make projects, build teams from
 * them and find a team by name. join switches to the captain to approve an apply and then switches
 * back. Other helpers put text on the clipboard and load the user's projects, teams and
 * notifications into the app's service singletons. Every call runs synchronously, and a result
 * that is not ok fails the test.
 */
package co.ralderex.goalsome2.team;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.NotificationService;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.Model.Service.TeamService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import retrofit2.Call;

/** Team jobs: projects and teams made through the app's own API code, as the current user. */
public abstract class TeamAppTest extends AppTest {

    /**
     * Executes synchronously; a result that is not ok fails with its msg as the message. An
     * IOException is rethrown unchecked so the helpers need no throws clause, and a null body
     * throws NullPointerException.
     */
    static ApiResult call(Call<ApiResult> call) {
        try {
            ApiResult result = call.execute().body();
            assertTrue(result.msg, result.isOk());
            return result;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A daily project of the current user, due at 23:00. */
    static Project saveProject(String name) {
        return saveProject(name, false);
    }

    static Project saveProject(String name, boolean timer) {
        Project p = new Project();
        p.isTimerEnabled = timer;
        p.name = name;
        p.frequencyType = "Day";
        p.frequency = Arrays.asList(1);
        // 82800 seconds is 23 × 3600, so the deadline falls at 23:00 in the day.
        p.deadline = 82800;
        // The saved project is parsed from the result's data, so the returned copy carries the
        // cloudId that the team calls need.
        return JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().save(JSON.toJSONString(p), 28800)).data, Project.class);
    }

    /** A recruiting team of the current user holding these projects. */
    static Team createTeam(String name, Project... projects) {
        // Projects go to the server as a JSON array of their cloud ids; for example two projects
        // with ids 3 and 7 become "[3,7]".
        Long[] ids = new Long[projects.length];
        for (int i = 0; i < ids.length; i++) ids[i] = projects[i].cloudId;
        // The save call's result is not kept, so the new team is found afterwards by name among
        // the user's teams.
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, name, JSON.toJSONString(ids), name + "的介绍", true));
        return myTeam(name);
    }

    static Team myTeam(String name) {
        List<Team> teams = JSON.parseArray(call(ApiClient.INSTANCE.getTeamApiServices().fetchMyTeam()).data, Team.class);
        // The first team with that name wins. It returns null when there is none, and callers that
        // use the result then fail with NullPointerException.
        for (Team t : teams) if (t.name.equals(name)) return t;
        return null;
    }

    static void copy(String text) {
        Context c = RuntimeEnvironment.getApplication();
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }


    /** The current user applies with these projects and the captain agrees; the current user stays. */
    static void join(User captain, Team team, Project... projects) {
        // The current user is kept so that it can be restored after acting as the captain.
        User me = UserUtils.INSTANCE.getCurrent();
        Long[] ids = new Long[projects.length];
        for (int i = 0; i < ids.length; i++) ids[i] = projects[i].cloudId;
        call(ApiClient.INSTANCE.getTeamApiServices().applyToJoinTeam(team.cloudId, "一起坚持", JSON.toJSONString(ids)));
        // Agreeing is done as the captain, who is the one holding the apply notification.
        UserUtils.INSTANCE.setCurrent(captain);
        long applyId = 0;
        // Scans the captain's unread notifications, and the last TeamApply seen wins. If there is
        // none, applyId stays 0 and the agree call is sent with 0.
        for (Object n : JSON.parseArray(call(ApiClient.INSTANCE.getUserApiServices().unread()).data)) {
            JSONObject o = (JSONObject) n;
            if ("TeamApply".equals(o.getString("category"))) applyId = o.getJSONObject("teamApply").getLongValue("cloudId");
        }
        call(ApiClient.INSTANCE.getTeamApiServices().agreeToJoinTeam(applyId));
        // There is no finally block, so if a call above fails, the current user is left as the
        // captain.
        UserUtils.INSTANCE.setCurrent(me);
    }

    /** A plain activity to hand the app's services as their context. */
    static Activity host() {
        // setup drives the bare activity through create, start and resume, so it can serve as a
        // live context.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Downloads the current user's projects, teams and notifications as the main screen does. */
    static void loadMine(Activity host) {
        // Clearing both lists first makes the null checks below wait for fresh downloads instead
        // of passing on data left from earlier.
        ProjectService.INSTANCE.setMyProjects(null);
        TeamService.INSTANCE.setMyTeamList(null);
        ProjectService.INSTANCE.downloadMyProjects(host);
        TeamService.INSTANCE.downloadMyTeamList(host, false);
        NotificationService.INSTANCE.downloadUnReadNotifications(host, false);
        // Only projects and teams are polled; this condition does not wait for the notifications.
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && TeamService.INSTANCE.getMyTeamList() != null);
        settle();
    }
}
