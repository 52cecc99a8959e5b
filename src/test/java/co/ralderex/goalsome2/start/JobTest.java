/*
 * Drives the job-choosing and job-typing screens under Robolectric as a freshly signed-in user,
 * then checks what the server or the local current user holds afterwards. Each test launches a
 * screen, polls its list through row until the wanted entry is bound, clicks rows or buttons, and
 * reads the latest toast or the next started activity. serverUser asks the server for the current
 * user, so a saved job is checked remotely. UserUtils is read when only the local copy matters.
 */
package co.ralderex.goalsome2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Start.JobChooseActivity;
import co.ralderex.goalsome2.View.Start.JobInputActivity;
import com.alibaba.fastjson.JSON;
import goalsome.server.GoalsomeServer;

/** A7, A8: choosing or typing a job. Nothing in the app opens JobChooseActivity, so the jobs start on the screens themselves. */
public class JobTest extends AppTest {
    /** The row of the list showing this name (after layout). */
    static TextView row(RecyclerView list, String name) {
        // Measuring and laying out into a 1080 by 4000 box makes the RecyclerView bind holders for
        // its rows; without a layout pass there would be no bound holders for
        // findViewHolderForAdapterPosition to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Positions whose holder is not bound come back null and are skipped. The method therefore
        // returns null both when no row has the name and when the list has not loaded yet, which
        // lets waitUntil poll it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            TextView label = h == null ? null : h.itemView.findViewById(R.id.nameLabel);
            // contentEquals compares against whatever CharSequence the label shows, styled or not;
            // if a name repeats, the first matching position wins.
            if (label != null && name.contentEquals(label.getText())) return label;
        }
        return null;
    }

    static User serverUser() throws Exception {
        // Runs the info call synchronously and parses its data field into a User; a missing body
        // throws here instead of yielding null.
        return JSON.parseObject(ApiClient.INSTANCE.getUserApiServices().info().execute().body().data, User.class);
    }

    @Test
    public void a7_chooseJob() throws Exception {
        signIn("A7");
        JobChooseActivity choose = launch(JobChooseActivity.class);
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        waitUntil(() -> row(list, "程序员") != null);
        // Pressing start before any row is selected must be refused with a toast and start
        // nothing.
        choose.findViewById(R.id.startBtn).performClick();
        assertEquals("请选择一个身份", ShadowToast.getTextOfLatestToast());

        ((android.view.View) row(list, "程序员").getParent()).performClick();
        assertTrue(row(list, "程序员").isSelected());
        choose.findViewById(R.id.startBtn).performClick();
        // The start is asynchronous: MainActivity opens only after the save has answered, so the
        // test waits for it.
        waitUntil(() -> shadowOf(choose).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        // Checks the job on the server, not only in the local user.
        assertEquals("程序员", serverUser().jobName);
    }

    @Test
    public void a7_inSettingsOtherOpensJobInputAndChoiceIsKept() throws Exception {
        signIn("A7s");
        // With isSetting true the screen behaves as when opened from settings: the tests below
        // expect it to finish after saving rather than open MainActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobChooseActivity.class).putExtra("isSetting", true);
        JobChooseActivity choose = Robolectric.buildActivity(JobChooseActivity.class, intent).setup().get();
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        waitUntil(() -> row(list, "其他") != null);
        ((android.view.View) row(list, "其他").getParent()).performClick();
        // Tapping this row opens JobInputActivity at once, with no wait needed.
        assertEquals(JobInputActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

        ((android.view.View) row(list, "教师").getParent()).performClick();
        choose.findViewById(R.id.startBtn).performClick();
        waitUntil(choose::isFinishing);
        // In settings mode only the local current user is checked.
        assertEquals("教师", UserUtils.INSTANCE.getCurrent().jobName);
    }

    @Test
    public void a8_typeJob() throws Exception {
        signIn("A8");
        JobInputActivity input = launch(JobInputActivity.class);
        EditText field = input.findViewById(R.id.jobInput);
        RecyclerView list = input.findViewById(R.id.recyclerView);
        // An empty field is refused before any request is sent.
        input.findViewById(R.id.confirmBtn).performClick();
        assertEquals("请输入您的身份", ShadowToast.getTextOfLatestToast());
        // This name is twelve characters, two over the ten-character limit the toast states.
        field.setText("一个非常非常长的职业名称");
        input.findViewById(R.id.confirmBtn).performClick();
        assertEquals("身份名称在10个字符以内", ShadowToast.getTextOfLatestToast());

        // A pause in typing searches; a suggestion is picked.
        field.setText("设计");
        // The search only fires after a pause in typing, so the test waits for the suggestion row
        // to appear.
        waitUntil(() -> row(list, "设计师") != null);
        ((android.view.View) row(list, "设计师").getParent()).performClick();
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
        assertEquals("设计师", UserUtils.INSTANCE.getCurrent().jobName);

        // A name nobody has yet becomes a new job, also typed over an exact match found before.
        field.setText("设计师");
        // Waiting more than 1600 ms after typing an exact match gives the pause-triggered search
        // time to run and show its results. The new name is then confirmed on top of those
        // results.
        long typed = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - typed > 1600);
        field.setText("潜水教练");
        input.findViewById(R.id.confirmBtn).performClick();
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        // The server must now hold the newly made job.
        assertEquals("潜水教练", serverUser().jobName);

        // A change lost on the network still calls back, so the screen moves on as after a refusal.
        shadowOf(input).getNextStartedActivity();
        // Offline makes requests fail on the network; the finally block turns it back off so later
        // tests reach the server.
        GoalsomeServer.setOffline(true);
        try {
            field.setText("导游");
            input.findViewById(R.id.confirmBtn).performClick();
            // Passes only if the failure callback also moves the screen on.
            waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        } finally {
            GoalsomeServer.setOffline(false);
        }
    }
}
