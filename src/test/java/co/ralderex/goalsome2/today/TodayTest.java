/*
 * Robolectric tests of the Today tab. Projects are saved straight through the app's API client
 * with project(), and MainActivity is then launched. list and row read cards from innerListView
 * after forcing a layout. Server-side changes such as tweets, starts and pauses go through call(),
 * which fails the test on a result that is not OK. The screen is then polled with waitUntil until
 * the cards, notifications or alarms match. Timer tests sleep for real seconds because the card
 * labels count elapsed seconds.
 */
package co.ralderex.goalsome2.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Receiver.AlarmReceiver;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Analyze.MainAnalyzeView;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Project.ProjectSummaryActivity;
import co.ralderex.goalsome2.View.User.UserGuideGoalActivity;
import co.ralderex.goalsome2.View.Today.TodayIntroView;

/** B1–B3, B5, B6, C7: the Today tab. */
public class TodayTest extends AppTest {

    /** Saves a project through the app's API client as the create screen does; returns its cloudId. */
    static long project(String name, String type, List<Integer> frequency, int deadline, boolean timer, int notify) {
        // deadline is in seconds after local midnight, so 22 * 3600 shows as 22:00, and duration
        // is set to 30 for every project. secondsFromGMT sends the device's offset along with the
        // save.
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("frequencyType", type);
        p.put("frequency", frequency);
        p.put("deadline", deadline);
        p.put("duration", 30);
        p.put("isTimerEnabled", timer);
        p.put("minutesOfNotifyBeforeDeadline", notify);
        // The response data is parsed as JSON and its cloudId is returned. fastjson's getLongValue
        // gives 0 when that field is absent.
        return JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices()
                .save(p.toJSONString(), DateUtils.getInstance().secondsFromGMT()))).getLongValue("cloudId");
    }

    static String call(retrofit2.Call<ApiResult> call) {
        try {
            // The request runs synchronously. A result that is not OK fails the test with the
            // server's msg, and an IOException is rethrown unchecked so callers need no throws
            // clause.
            ApiResult r = call.execute().body();
            assertTrue(r.msg, r.isOk());
            return r.data;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.innerListView);
        // The wait ends once the adapter holds at least one row, so callers always get a populated
        // list.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // RecyclerView creates holders only for rows inside its laid-out area, so the list is
        // measured and laid out at 1080 by 1920 before the lookup. A position outside that area
        // has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void b1_todayAndTomorrowListSorted() {
        signIn("b1");
        // tomorrow is the custom weekday of today's midnight plus 86400 seconds, so the Week
        // project falls due only tomorrow.
        int tomorrow = DateUtils.getInstance().getCustomWeekday(DateUtils.getInstance().todayGSZeroTimestamp().longValue() + 86400);
        project("晚上读书", "Day", Arrays.asList(1), 22 * 3600, false, -1);
        project("早上跑步", "Day", Arrays.asList(1), 8 * 3600, false, -1);
        project("午间冥想", "Day", Arrays.asList(1), 8 * 3600, false, -1);
        project("周末游泳", "Week", Arrays.asList(tomorrow), 10 * 3600, false, -1);
        // Expected order: the today header, then cards by deadline, where the two 08:00 projects
        // keep their save order, then the tomorrow header and the weekly card.
        RecyclerView list = list(launch(MainActivity.class));
        // row(list, 0) is called only for its layout step, so that texts sees every card.
        row(list, 0);
        List<String> shown = texts(list);
        assertTrue(shown.get(0), shown.get(0).startsWith("今天 / "));
        assertEquals(Arrays.asList("早上跑步", "08:00", "每天", "午间冥想", "08:00", "每天", "晚上读书", "22:00", "每天"), shown.subList(1, 10));
        assertTrue(shown.get(10), shown.get(10).startsWith("明天 / "));
        assertEquals(Arrays.asList("周末游泳", "10:00"), shown.subList(11, 13));
    }

    @Test
    public void b2_timerStartsAndPausesWithRunningNotification() {
        signIn("b2");
        project("练吉他", "Day", Arrays.asList(1), 22 * 3600, true, -1);
        MainActivity main = launch(MainActivity.class);
        RecyclerView list = list(main);
        View card = row(list, 1);
        card.findViewById(R.id.checkBtn).performClick();
        waitUntil(() -> "进行中".equals(label(row(list, 1), R.id.deadLineLabel)));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("练吉他", shadowOf(n).getContentTitle().toString());
        assertTrue(shadowOf(n).getContentText().toString().matches("进行中 \\d+s"));

        row(list, 1).performClick();
        waitUntil(() -> "已暂停".equals(label(row(list, 1), R.id.deadLineLabel)));
        assertTrue(label(row(list, 1), R.id.frequencyLabel).matches("[1-9]\\d*s"));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void b2_finishingARunningProjectStopsItsNotification() {
        signIn("b2f");
        long id = project("练琴", "Day", Arrays.asList(1), 22 * 3600, true, -1);
        MainActivity main = launch(MainActivity.class);
        RecyclerView list = list(main);
        row(list, 1).findViewById(R.id.checkBtn).performClick();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        // finish is called on the service directly, and the callback returns Unit to fit the
        // Kotlin function type. Once the finished card leaves the list, the notification must be
        // gone.
        ProjectService.INSTANCE.finish(main, ProjectService.INSTANCE.getByCloudId(id), ok -> kotlin.Unit.INSTANCE);
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        settle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void b2_runningCardCheckedInElsewhereStopsTicking() throws Exception {
        signIn("b2c");
        long id = project("练书法", "Day", Arrays.asList(1), 22 * 3600, true, -1);
        MainActivity main = launch(MainActivity.class);
        RecyclerView list = list(main);
        row(list, 1).findViewById(R.id.checkBtn).performClick();
        waitUntil(() -> "进行中".equals(label(row(list, 1), R.id.deadLineLabel)));
        // The 2.1 second sleep lets the running timer advance by real seconds before the check-in
        // made elsewhere.
        Thread.sleep(2100);
        // checked in on another device, then the app reloads Today as on its return to the foreground
        JSONObject tweet = new JSONObject();
        tweet.put("projectCloudId", id);
        tweet.put("content", "写了一页");
        call(ApiClient.INSTANCE.getTweetApiServices().create(tweet.toJSONString(), DateUtils.getInstance().secondsFromGMT()));
        ProjectService.INSTANCE.notifyRedownloadToday();
        waitUntil(() -> "已完成".equals(label(row(list, 1), R.id.deadLineLabel)));
        // checked is the server's lastCheckedSeconds with an s suffix, the text the card must
        // keep. The two later 1.2 second sleeps would move a timer that was still ticking past
        // that value.
        String checked = JSON.parseObject(call(ApiClient.INSTANCE.getProjectApiServices().get(id))).getIntValue("lastCheckedSeconds") + "s";
        Thread.sleep(1200);
        settle();
        // a later reload draws the card again; no timer may write over it afterwards
        ProjectService.INSTANCE.notifyRedownloadToday();
        settle();
        row(list, 1);
        Thread.sleep(1200);
        settle();
        assertEquals(checked, label(row(list, 1), R.id.frequencyLabel));
    }

    @Test
    public void b3_resetTimer() throws Exception {
        signIn("b3");
        long id = project("背单词", "Day", Arrays.asList(1), 22 * 3600, true, -1);
        // The project is started, left for 1.1 seconds and paused on the server, so the card opens
        // paused with some elapsed time.
        call(ApiClient.INSTANCE.getProjectApiServices().start(id));
        Thread.sleep(1100);
        call(ApiClient.INSTANCE.getProjectApiServices().pause(id));
        RecyclerView list = list(launch(MainActivity.class));
        assertEquals("已暂停", label(row(list, 1), R.id.deadLineLabel));
        row(list, 1).performClick();
        settle();
        PopupWindow menu = popup();
        ListView items = find(menu.getContentView(), ListView.class);
        assertEquals("重置计时", texts(items).get(0));
        // Item 0 of the popup menu is 重置计时. After the reset the card shows its deadline 22:00 and
        // frequency 每天 again instead of the paused time.
        items.performItemClick(null, 0, 0);
        waitUntil(() -> "22:00".equals(label(row(list, 1), R.id.deadLineLabel)));
        assertEquals("每天", label(row(list, 1), R.id.frequencyLabel));
    }

    @Test
    public void b5_firstUseGuides() {
        signIn("b5");
        MainActivity main = launch(MainActivity.class);
        // On an account without projects the guide button appears. Once the guide has been opened,
        // a fresh main screen shows the empty layout without the button.
        View tryBtn = main.findViewById(R.id.startGuideBtn);
        waitUntil(() -> tryBtn.getVisibility() == View.VISIBLE);
        tryBtn.performClick();
        assertEquals(UserGuideGoalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        MainActivity again = launch(MainActivity.class);
        waitUntil(() -> again.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.startGuideBtn).getVisibility());

        project("写日记", "Day", Arrays.asList(1), 22 * 3600, false, -1);
        list(launch(MainActivity.class));
        // With a project saved, loading the list shows TodayIntroView in a popup, and tapping its
        // container closes it.
        PopupWindow guide = popup();
        assertTrue(guide.isShowing());
        assertTrue(guide.getContentView() instanceof TodayIntroView);
        guide.getContentView().findViewById(R.id.containerView).performClick();
        assertFalse(guide.isShowing());
        list(launch(MainActivity.class));
        settle();
        // After another launch the latest popup is still the dismissed one, so no new intro popup
        // was shown.
        assertTrue(popup() == guide);
    }

    @Test
    public void b6_projectStatistics() {
        signIn("b6");
        long id = project("早起", "Day", Arrays.asList(1), 22 * 3600, false, -1);
        JSONObject tweet = new JSONObject();
        tweet.put("projectCloudId", id);
        tweet.put("content", "六点起床");
        // After one check-in tweet, the summary's bar chart must have 7 entries with a highest
        // value of 2.
        call(ApiClient.INSTANCE.getTweetApiServices().create(tweet.toJSONString(), DateUtils.getInstance().secondsFromGMT()));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.summaryBtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ProjectSummaryActivity summary = Robolectric.buildActivity(ProjectSummaryActivity.class, next).setup().get();
        settle();
        List<String> shown = texts(summary.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("项目统计"));
        assertTrue(shown.toString(), shown.contains("所有项目"));
        BarChart chart = summary.findViewById(R.id.chartScore);
        assertEquals(7, chart.getData().getEntryCount());
        assertEquals(2f, chart.getData().getYMax(), 0f);
    }

    @Test
    public void c7_reminderAfterFreshStart() {
        signIn("c7");
        double zero = DateUtils.getInstance().todayGSZeroTimestamp();
        // The deadline is one hour after the current time, in seconds after midnight, and notify
        // is 15 minutes. For example, at 10:00 the deadline is 36000 + 3600 = 39600, so the alarm
        // is due at midnight + 38700 s, in milliseconds.
        int deadline = (int) (DateUtils.getInstance().getNowTimestamp() - zero) + 3600;
        project("喝水", "Day", Arrays.asList(1), deadline, false, 15);
        list(launch(MainActivity.class));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(((long) zero + deadline - 15 * 60) * 1000, alarm.triggerAtTime);
        // The Intent saved in the alarm's PendingIntent is handed straight to AlarmReceiver below
        // instead of waiting for the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        ProjectService.INSTANCE.setMyProjects(null); // the process was killed: nothing in memory
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Even with the in-memory project list cleared, the receiver must post a notification
        // titled with the project's name.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("喝水", shadowOf(n).getContentTitle().toString());
        assertEquals("准备好开始了吗?", shadowOf(n).getContentText().toString());
    }

    /**
     * Robolectric's shadow application records the most recently shown PopupWindow, which is where
     * the menu and guide tests read their popups from.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

}
