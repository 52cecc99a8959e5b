/*
 * Covers the message centre, the list of other notifications, private chat, feedback to the PM and
 * push messages. Each test builds its data as one user through the API, then makes another user
 * current through UserUtils and checks that user's screens. open drains the activities an activity
 * has started until one of the wanted type appears, then builds it. list measures and lays out a
 * RecyclerView at 1080×4000 so that its rows exist as view holders, and row lays the list out
 * again before reading a holder. badge reads the QBadgeView that sits in the same parent as a
 * view.
 */
package co.ralderex.goalsome2.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.ChatService;
import co.ralderex.goalsome2.Model.Service.CommonService;
import co.ralderex.goalsome2.Model.Service.UserService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Discuss.DiscussDetailActivity;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Notification.AllNotificationActivity;
import co.ralderex.goalsome2.View.Notification.ChatActivity;
import co.ralderex.goalsome2.View.Notification.OtherNotificationActivity;
import co.ralderex.goalsome2.View.User.SettingActivity;
import co.ralderex.goalsome2.View.User.UserInfoActivity;
import q.rorbin.badgeview.QBadgeView;

/** G1–G5: message centre, other notifications, private chat, feedback to the PM, push. */
public class MessagesTest extends AppTest {

    /** The current user sends a chat message to `to` through the app's API. */
    static void send(User to, String content) throws Exception {
        // Builds the message with ChatService.getNewMessage, sends it as JSON, and fails the test
        // with the server's msg when the result is not ok.
        ApiResult r = ApiClient.INSTANCE.getChatApiServices()
                .send(JSON.toJSONString(ChatService.INSTANCE.getNewMessage(content, null, to.cloudId))).execute().body();
        assertTrue(r.msg, r.isOk());
    }

    /** A discuss by the current user, its cloudId. */
    static long discuss(String content) throws Exception {
        // The cloudId is read from the JSON held in the data field of the create result.
        ApiResult r = ApiClient.INSTANCE.getDiscussApiServices().create("{\"content\":\"" + content + "\"}").execute().body();
        return JSON.parseObject(r.data).getLongValue("cloudId");
    }

    /** What the XG push would deliver: a pass-through message whose custom content names the new notification. */
    static void push(String category) {
        // The custom content names the category and gives createdAt in seconds, e.g. a millisecond
        // clock of 5000123 becomes 5000.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .putExtra("title", "Goalsome").putExtra("content", "新消息")
                .putExtra("custom_content", "{\"category\":\"" + category + "\",\"createdAt\":" + System.currentTimeMillis() / 1000 + "}"));
    }

    /** The activity `from` opened (waiting for the stand-in where the app asks it first), set up. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // A one-element array lets the lambda record the match, since a local captured by a lambda
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            // Every started intent is taken off the queue; when several of the wanted type were
            // started the last one wins and the others are dropped.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        // Started intents are only recorded, so the activity is built from the matched intent and
        // taken through setup here.
        T a = Robolectric.buildActivity(type, found[0]).setup().get();
        settle();
        return a;
    }

    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // The exact measure and layout give the list room to bind rows; a RecyclerView never laid
        // out has no view holders to find.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View row(RecyclerView list, int i) {
        // Lays the list out again before each lookup so that rows added since the last pass have
        // holders; a position that is still not bound returns null and throws here.
        return list(list.getRootView(), list.getId()).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The text of the badge bound to a view (QBadgeView sits beside it), null when none shows. */
    static String badge(View target) {
        // Only the direct parent is searched and the first visible QBadgeView wins; a hidden badge
        // counts as none.
        ViewGroup box = (ViewGroup) target.getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof QBadgeView && v.getVisibility() == View.VISIBLE) return ((QBadgeView) v).getBadgeText();
        }
        return null;
    }

    @Test
    public void g1_messageCentreShowsConversationAndLatestNotification() throws Exception {
        User me = signIn("Mia");
        // Mia posts a discuss, then Fred likes it and sends a chat, which gives Mia one unread
        // chat and one notification, hence the badge of 2.
        long d = discuss("今天跑了五公里");
        User fred = signIn("Fred");
        ApiClient.INSTANCE.getDiscussApiServices().toggleAgreement(d, true).execute();
        send(me, "一起加油");
        UserUtils.INSTANCE.setCurrent(me);
        CommonService.INSTANCE.resetInitTag(); // the app comes back to the foreground

        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.mineLayout).performClick();
        waitUntil(() -> "2".equals(badge(main.findViewById(R.id.mineBadgeContainer))));
        main.findViewById(R.id.notifyBtn).performClick();
        AllNotificationActivity all = open(main, AllNotificationActivity.class);
        // The centre lists the conversation first and the notifications row second, each with an
        // unread count of 1.
        waitUntil(() -> list(all.getWindow().getDecorView(), R.id.innerListView).getAdapter().getItemCount() == 2);
        RecyclerView rows = list(all.getWindow().getDecorView(), R.id.innerListView);
        List<String> chat = texts(row(rows, 0)), note = texts(row(rows, 1));
        assertTrue(chat.toString(), chat.contains("Fred") && chat.contains("一起加油") && chat.contains("1"));
        assertTrue(note.toString(), note.contains("通知") && note.contains("Fred 赞了你的帖子") && note.contains("1"));
    }

    @Test
    public void g2_otherNotificationsPagedAllReadAndDetail() throws Exception {
        User me = signIn("Olga");
        // 51 discusses give 51 likes from Pavel, which fill a first page of 50 notifications and
        // leave one for load-more.
        long[] ids = new long[51];
        for (int i = 0; i < ids.length; i++) ids[i] = discuss("帖子" + i);
        signIn("Pavel");
        for (long d : ids) ApiClient.INSTANCE.getDiscussApiServices().toggleAgreement(d, true).execute();
        send(me, "早上好");
        UserUtils.INSTANCE.setCurrent(me);
        AllNotificationActivity all = launch(AllNotificationActivity.class);
        // The push arrives while the centre is open; its two rows are then awaited.
        push("DiscussAgreement");
        RecyclerView centre = list(all.getWindow().getDecorView(), R.id.innerListView);
        waitUntil(() -> centre.getAdapter().getItemCount() == 2);
        row(centre, 1).performClick();

        OtherNotificationActivity other = open(all, OtherNotificationActivity.class);
        RecyclerView rows = list(other.getWindow().getDecorView(), R.id.recyclerView);
        assertEquals(50, rows.getAdapter().getItemCount());
        ((SmartRefreshLayout) other.findViewById(R.id.customRefreshLayout)).autoLoadMore();
        waitUntil(() -> rows.getAdapter().getItemCount() == 51);
        // Row 0 is the newest like, on 帖子50, and shows its unread badge.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.badgeView).getVisibility());
        assertTrue(texts(row(rows, 0)).contains("赞了你的帖子"));

        // Marking all as read clears the badge on every row, including row 30 of the first page.
        other.findViewById(R.id.completeTextBtn).performClick();
        waitUntil(() -> row(rows, 0).findViewById(R.id.badgeView).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(rows, 30).findViewById(R.id.badgeView).getVisibility());
        // In the message centre only the notifications row is read; the chat stays unread.
        assertEquals(View.GONE, row(centre, 1).findViewById(R.id.badgeView).getVisibility());
        assertTrue(texts(row(centre, 0)).contains("1"));

        // Opening the newest notification leads to the detail of 帖子50, the last discuss created.
        row(rows, 0).performClick();
        DiscussDetailActivity detail = open(other, DiscussDetailActivity.class);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("帖子50"));
    }

    @Test
    public void g3_privateChatTextPhotoAndOlderPages() throws Exception {
        User me = signIn("Chen");
        User lin = signIn("Lin");
        // Lin sends 17 messages; the chat's first page holds 15 with the newest at row 0, and a
        // pull-down refresh adds the two oldest at the bottom.
        for (int i = 1; i <= 17; i++) send(me, "消息" + i);
        UserUtils.INSTANCE.setCurrent(me);

        // The receiver is passed as a JSON User under the receiver extra.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("receiver", JSON.toJSONString(lin))).setup().get();
        RecyclerView rows = list(chat.getWindow().getDecorView(), R.id.recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() == 15);
        assertTrue(texts(row(rows, 0)).contains("消息17"));
        ((SmartRefreshLayout) chat.findViewById(R.id.customRefreshLayout)).autoRefresh();
        waitUntil(() -> rows.getAdapter().getItemCount() == 17);
        assertTrue(texts(row(rows, 16)).contains("消息1"));

        // With the input still empty the send is refused with a toast.
        chat.findViewById(R.id.sendTextBtn).performClick();
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) chat.findViewById(R.id.msgInput)).setText("收到，谢谢");
        chat.findViewById(R.id.sendTextBtn).performClick();
        assertTrue(texts(row(rows, 0)).contains("收到，谢谢"));

        // An 8×6 PNG is written to the cache's boxing_picks folder before the picker is opened.
        File picks = new File(chat.getCacheDir(), "boxing_picks");
        picks.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(picks, "a.png"))) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.sendPhotoBtn).performClick();
        // The pick request is taken from the chat, run in a built BoxingActivity, and its result
        // is handed back to the chat as an activity result.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(com.bilibili.boxing_impl.ui.BoxingActivity.class, pick).setup().get();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The photo message appears at row 0 straight after the pick.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.photoView).getVisibility());

        // Both went out (the app's calls carry the current user, so switch only once they are done)...
        waitUntil(() -> JSON.parseArray(ApiClient.INSTANCE.getChatApiServices().messageList(lin.cloudId, 0).execute().body().data)
                .getJSONObject(0).getString("photoUrl") != null);
        // ...and what Lin gets: the text and the photo, newest first.
        UserUtils.INSTANCE.setCurrent(lin);
        // Read as Lin, the photo is the newest message and the text reply comes right after it.
        String data = ApiClient.INSTANCE.getChatApiServices().messageList(me.cloudId, 0).execute().body().data;
        assertTrue(JSON.parseArray(data).getJSONObject(0).getString("photoUrl") != null);
        assertEquals("收到，谢谢", JSON.parseArray(data).getJSONObject(1).getString("content"));

        // With no receiver extra, create alone makes the screen toast and finish.
        ChatActivity nobody = Robolectric.buildActivity(ChatActivity.class).create().get();
        assertEquals("找不到该用户", ShadowToast.getTextOfLatestToast());
        assertTrue(nobody.isFinishing());
    }

    @Test
    public void g3_messageSentWhileTheChatLoadsStays() throws Exception {
        User me = signIn("Hao");
        User yu = signIn("Yu");
        send(me, "在吗");
        UserUtils.INSTANCE.setCurrent(me);
        // Only create runs here, so the reply is sent before start and resume.
        org.robolectric.android.controller.ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("receiver", JSON.toJSONString(yu))).create();
        ChatActivity chat = controller.get();
        // sent before the screen's first load has answered
        ((android.widget.EditText) chat.findViewById(R.id.msgInput)).setText("在的");
        chat.findViewById(R.id.sendTextBtn).performClick();
        controller.start().resume().visible();
        RecyclerView rows = list(chat.getWindow().getDecorView(), R.id.recyclerView);
        // The list must hold both the reply at row 0 and the earlier 在吗, so the first load's
        // answer must not drop the message sent in the meantime.
        waitUntil(() -> rows.getAdapter().getItemCount() >= 2);
        assertTrue(texts(row(rows, 0)).contains("在的"));
        assertTrue(texts(list(chat.getWindow().getDecorView(), R.id.recyclerView)).contains("在吗"));
    }

    @Test
    public void g4_feedbackOpensThePmThenAChat() throws Exception {
        // Reflection reaches the private pm field of the UserService singleton; clearing it makes
        // the feedback button take its first-use path.
        java.lang.reflect.Field pm = UserService.class.getDeclaredField("pm");
        pm.setAccessible(true);
        pm.set(UserService.INSTANCE, null); // first time in this app run
        signIn("Gao");
        SettingActivity setting = launch(SettingActivity.class);
        setting.findViewById(R.id.feedbackBtn).performClick();
        // The first tap opens the PM's profile, whose user extra gives the PM's cloudId; the
        // second tap on the same button opens a chat.
        UserInfoActivity info = open(setting, UserInfoActivity.class);
        User thePm = JSON.parseObject(info.getIntent().getStringExtra("user"), User.class);

        setting.findViewById(R.id.feedbackBtn).performClick();
        ChatActivity chat = open(setting, ChatActivity.class);
        ((android.widget.EditText) chat.findViewById(R.id.msgInput)).setText("希望加个夜间模式");
        chat.findViewById(R.id.sendTextBtn).performClick();
        // Polls the conversation list until it contains the sent text and the top conversation's
        // other user is the PM.
        waitUntil(() -> {
            String data = ApiClient.INSTANCE.getChatApiServices().conversationList().execute().body().data;
            return data.contains("希望加个夜间模式") && JSON.parseArray(data).getJSONObject(0)
                    .getJSONObject("theOtherUser").getLongValue("cloudId") == thePm.cloudId;
        });
    }

    @Test
    public void g5_pushDownloadsUnreadAndUpdatesBadgesAndConversations() throws Exception {
        User me = signIn("Wu");
        User zhao = signIn("Zhao");
        UserUtils.INSTANCE.setCurrent(me);
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.mineLayout).performClick();
        main.findViewById(R.id.notifyBtn).performClick();
        AllNotificationActivity all = open(main, AllNotificationActivity.class);
        // Wu's message centre starts empty.
        assertEquals(0, list(all.getWindow().getDecorView(), R.id.innerListView).getAdapter().getItemCount());

        // Zhao sends while Wu's screens stay open; then Wu becomes current again and the
        // ChatMessage push arrives.
        UserUtils.INSTANCE.setCurrent(zhao);
        send(me, "晚上一起自习吗");
        UserUtils.INSTANCE.setCurrent(me);
        push("ChatMessage");

        waitUntil(() -> list(all.getWindow().getDecorView(), R.id.innerListView).getAdapter().getItemCount() == 1);
        List<String> row = texts(row(list(all.getWindow().getDecorView(), R.id.innerListView), 0));
        assertTrue(row.toString(), row.contains("Zhao") && row.contains("晚上一起自习吗") && row.contains("1"));
        // Both the Mine tab's badge and the notify button's badge then read 1.
        waitUntil(() -> "1".equals(badge(main.findViewById(R.id.mineBadgeContainer))) && "1".equals(badge(main.findViewById(R.id.notifyBtn))));
    }
}
