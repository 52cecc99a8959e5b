package co.ralderex.goalsome2.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.skydoves.powermenu.PowerMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;

/** Helpers of the community job tests (E1–E8): data made through the app's own ApiClient, views found and driven. */
public abstract class CommunityTest extends AppTest {

    static ApiResult call(retrofit2.Call<ApiResult> call) {
        try {
            ApiResult r = call.execute().body();
            if (r == null || !r.isOk()) throw new AssertionError(r == null ? "no body" : r.msg);
            return r;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void as(User user) {
        UserUtils.INSTANCE.setCurrent(user);
    }

    /** Saves a daily project of the current user (project/save) and returns it as the server sent it. */
    static JSONObject saveProject(String name, boolean isPrivate) {
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("frequencyType", "Day");
        p.put("frequency", new int[]{1});
        p.put("deadline", 77400);
        p.put("duration", 30);
        p.put("isPrivate", isPrivate);
        return JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().save(p.toJSONString(), 28800)).data);
    }

    /** Checks in on a project of the current user with this content (tweet/create). */
    static Tweet postTweet(JSONObject project, String content) {
        JSONObject t = new JSONObject();
        t.put("projectCloudId", project.getLongValue("cloudId"));
        t.put("content", content);
        return JSON.parseObject(call(ApiClient.INSTANCE.getTweetApiServices().create(t.toJSONString(), 28800)).data, Tweet.class);
    }

    static Tweet postTweet(String projectName, String content) {
        return postTweet(saveProject(projectName, false), content);
    }

    /** Launches the main screen and opens the community tab's page with this title. */
    static View communityPage(String page, Class<? extends View> type) {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.communityLayout).performClick();
        settle();
        clickText(main.findViewById(R.id.communityTab), page);
        settle();
        return find(main.getWindow().getDecorView(), type);
    }

    /** A screen to open the app's pages from (PageHelper needs an activity). */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The activity the app started last, created and shown. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    /** Waits until the refresh layout under root has finished refreshing. */
    static void refreshed(View root) {
        SmartRefreshLayout layout = find(root, SmartRefreshLayout.class);
        waitUntil(() -> !layout.isRefreshing());
    }

    static void refresh(View root) {
        find(root, SmartRefreshLayout.class).autoRefresh();
        settle();
        refreshed(root);
    }

    /** Lays out a RecyclerView tall enough for every row and returns the row at this adapter position (null if none). */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    static RecyclerView list(View root) {
        return find(root, RecyclerView.class);
    }

    /** The first visible TextView under root showing exactly this text. */
    static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickText(View root, String text) {
        TextView v = withText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        v.performClick();
    }

    /** Chooses the item with this title in the PowerMenu shown last. */
    static void chooseMenuItem(String title) {
        settle(); // the menu shows from a posted task
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((PowerMenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
