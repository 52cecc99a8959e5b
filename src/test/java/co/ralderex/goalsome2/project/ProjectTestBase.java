/*
 * Shared helpers for the project and analysis tests. call runs a Retrofit call synchronously and
 * fails the test on any reply that is not OK. saveProject, checkIn and fetch build and read data
 * through it, without using the screens. open and openNext bring up an activity through setup, and
 * clickMenu, confirm and the toast helpers drive and read what those screens show. settle runs
 * after each step that posts work to the main thread, so the next check sees the result.
 */
package co.ralderex.goalsome2.project;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.skydoves.powermenu.PowerMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import retrofit2.Call;

/** Helpers of the project and analysis job tests: setup through the app's ApiClient, menus, dialogs, toasts. */
abstract class ProjectTestBase extends AppTest {
    /**
     * Runs the call on the calling thread. A reply that is not OK fails the test with the server's
     * msg, and an IOException becomes an IllegalStateException. The returned data is the reply's
     * JSON text, which callers parse with fastjson.
     */
    static String call(Call<ApiResult> call) {
        try {
            ApiResult r = call.execute().body();
            assertTrue(r.msg, r.isOk());
            return r.data;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A daily project of the current user, saved as the create screen does. */
    static Project saveProject(String name, boolean timer) {
        // Every project saved here is daily, with frequency [1] and deadline 77400. No duration is
        // set, and the timer is enabled only when asked.
        Project p = new Project();
        p.name = name;
        p.frequencyType = "Day";
        p.frequency = Arrays.asList(1);
        p.deadline = 77400;
        p.isTimerEnabled = timer;
        // Sends the device's offset from GMT in seconds along with the project, so the save
        // follows the same time zone as the create screen.
        String data = call(ApiClient.INSTANCE.getProjectApiServices().save(JSON.toJSONString(p), DateUtils.getInstance().secondsFromGMT()));
        return JSON.parseObject(data, Project.class);
    }

    /**
     * Creates one check-in (a tweet) on the project, carrying the project's cloud id and a fixed
     * text.
     */
    static void checkIn(long projectId) {
        JSONObject t = new JSONObject();
        t.put("projectCloudId", projectId);
        t.put("content", "今天完成了");
        call(ApiClient.INSTANCE.getTweetApiServices().create(t.toJSONString(), DateUtils.getInstance().secondsFromGMT()));
    }

    static Project fetch(long projectId) {
        return JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().get(projectId)), Project.class);
    }

    /**
     * setup runs the activity through create, start and resume, and settle then runs the work
     * those steps posted.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    /**
     * Takes the intent that the last action on from started. It fails, naming both classes, if no
     * intent was started or if it targets another activity. getNextStartedActivity removes the
     * intent, so each started intent can be followed only once.
     */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) fail("not opened: " + type + " but " + next);
        return open(type, next);
    }

    /** Taps the item with this title in the PowerMenu shown last. */
    static void clickMenu(String title) {
        // Reads the PowerMenu from the latest popup window, so the menu must already be showing.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(w.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((PowerMenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // getView builds the row that performItemClick is passed. The item's position is
                // used as both the position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        // Reached only when no item's title matches, so a renamed or hidden item fails with its
        // title.
        fail("no menu item " + title);
    }


    /** Confirms the alert dialog shown last (framework or appcompat). */
    static void confirm() {
        // Accepts both the framework AlertDialog and the appcompat one. Any other dialog type
        // fails with a ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void waitToast(String text) {
        // Polls until the latest toast has this text, for toasts shown after an asynchronous
        // reply.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the latest toast at once, so it suits only checks that show their toast before the
     * click returns.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
