package co.ralderex.goalsome2.team;

import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.Team;
import com.alibaba.fastjson.JSON;
import retrofit2.Call;

/** Team jobs: projects and teams made through the app's own API code, as the current user. */
public abstract class TeamAppTest extends AppTest {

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
        Project p = new Project();
        p.name = name;
        p.frequencyType = "Day";
        p.frequency = Arrays.asList(1);
        p.deadline = 82800;
        return JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().save(JSON.toJSONString(p), 28800)).data, Project.class);
    }

    /** A recruiting team of the current user holding these projects. */
    static Team createTeam(String name, Project... projects) {
        Long[] ids = new Long[projects.length];
        for (int i = 0; i < ids.length; i++) ids[i] = projects[i].cloudId;
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, name, JSON.toJSONString(ids), name + "的介绍", true));
        return myTeam(name);
    }

    static Team myTeam(String name) {
        List<Team> teams = JSON.parseArray(call(ApiClient.INSTANCE.getTeamApiServices().fetchMyTeam()).data, Team.class);
        for (Team t : teams) if (t.name.equals(name)) return t;
        return null;
    }

    static void copy(String text) {
        Context c = RuntimeEnvironment.getApplication();
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
