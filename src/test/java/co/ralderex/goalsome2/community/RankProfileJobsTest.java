/*
 * Covers the ranking tabs (E7) and a user's profile (E8). Each test makes its own users, projects,
 * tweets and teams through the API, opens the screen and searches the refreshed lists by text.
 * rowWith binds every row with row(), which lays the list out 30000 pixels tall, and returns the
 * first row whose texts contain the string.
 */
package co.ralderex.goalsome2.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.PageHelper;
import co.ralderex.goalsome2.View.Notification.ChatActivity;
import co.ralderex.goalsome2.View.Project.UserInfoProjectView;
import co.ralderex.goalsome2.View.Rank.CommunityRankView;
import co.ralderex.goalsome2.View.Tweet.UserInfoTweetView;
import co.ralderex.goalsome2.View.User.UserInfoActivity;

/** E7 rankings, E8 a user's profile. */
public class RankProfileJobsTest extends CommunityTest {

    /** The row of the list showing this text, after the list has refreshed. */
    static View rowWith(View root, String text) {
        // The search waits for the refresh first, so it reads the loaded ranking and not the one
        // it replaced.
        refreshed(root);
        RecyclerView list = list(root);
        // Positions are scanned in order, and null is returned when no row matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (texts(row(list, i)).contains(text)) return row(list, i);
        }
        return null;
    }

    @Test
    public void e7_rankingsOfProjectsTeamsUsers() {
        User ranked = signIn("Ranked");
        JSONObject guitar = saveProject("吉他弹唱", false);
        postTweet(guitar, "strum");
        // Five more projects get one tweet each, and the team holds only the guitar project.
        for (int i = 0; i < 5; i++) postTweet("练习" + i, "practice " + i);
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, "Rank Band", "[" + guitar.getLongValue("cloudId") + "]", "we play", true));

        View rank = communityPage("排行榜", CommunityRankView.class);
        refreshed(rank);
        View header = row(list(rank), 0);
        clickText(header, "技能");
        settle();
        assertNotNull(rowWith(rank, "吉他弹唱"));
        assertNotNull(rowWith(rank, "Ranked"));
        // The 技能 list shows 吉他弹唱 and its owner but not 练习0.
        assertTrue(rowWith(rank, "练习0") == null);

        clickText(header, "顶级小队");
        settle();
        // The team row counts one member and the one project given when it was saved.
        assertTrue(texts(rowWith(rank, "Rank Band")).contains("1个成员  1个项目"));

        clickText(header, "本周新星");
        settle();
        // Tapping a user's row on 本周新星 opens that user's profile.
        rowWith(rank, "Ranked").findViewById(R.id.rootLayout).performClick();
        UserInfoActivity info = follow(UserInfoActivity.class);
        assertEquals("Ranked", ((android.widget.TextView) info.findViewById(R.id.usernameLabel)).getText().toString());
    }

    /** A tab tapped while the list scrolls and an earlier ranking is still loading: its own rankings come. */
    @Test
    public void e7_tabChosenWhileLoading() {
        signIn("Switcher");
        for (int i = 0; i < 8; i++) saveProject("切换" + i, false);
        call(ApiClient.INSTANCE.getTeamApiServices().saveTeam(null, "Switch Team", "[" + saveProject("组队", false).getLongValue("cloudId") + "]", "we switch", true));
        View rank = communityPage("排行榜", CommunityRankView.class);
        refreshed(rank);
        RecyclerView list = list(rank);
        // Unlike row(), this lays the list out only 400 pixels tall, so the scroll below actually
        // moves it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        clickText(header, "所有");
        shadowOf(Looper.getMainLooper()).idle(); // the project ranking is asked for
        // The team tab is chosen before the project ranking answer arrives.
        clickText(header, "顶级小队");
        list.scrollBy(0, 300);
        refreshed(rank);
        // Row 1 shows the team's member count, so the late project ranking did not replace the
        // team ranking.
        assertTrue(texts(row(list, 1)).toString().contains("个成员"));
    }

    @Test
    public void e8_profileWithTweetsAndProjectsNoMessageToMyself() {
        User owner = signIn("Profiled");
        postTweet(saveProject("游泳", false), "swam a kilometre");
        // The diary project is private, and neither it nor its tweet may appear to another user.
        postTweet(saveProject("日记", true), "secret diary");
        User visitor = signIn("Visitor");

        // The profile is opened from a bare activity through PageHelper, as a visitor.
        PageHelper.INSTANCE.openUserInfo(host(), owner);
        UserInfoActivity info = follow(UserInfoActivity.class);
        View tweets = find(info.getWindow().getDecorView(), UserInfoTweetView.class);
        assertNotNull(rowWith(tweets, "swam a kilometre"));
        assertTrue(rowWith(tweets, "secret diary") == null);
        info.findViewById(R.id.tabProject).performClick();
        View projects = find(info.getWindow().getDecorView(), UserInfoProjectView.class);
        assertNotNull(rowWith(projects, "游泳"));
        assertTrue(rowWith(projects, "日记") == null);
        // A visitor's message button starts ChatActivity.
        info.findViewById(R.id.chatBtn).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // On one's own profile the message button only shows a toast and starts nothing.
        PageHelper.INSTANCE.openUserInfo(host(), visitor);
        UserInfoActivity mine = follow(UserInfoActivity.class);
        mine.findViewById(R.id.chatBtn).performClick();
        assertEquals("无法给自己发消息", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(mine).getNextStartedActivity() == null);

        // Built without any user, the profile screen shows a toast and closes.
        UserInfoActivity nobody = org.robolectric.Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("找不到该用户", ShadowToast.getTextOfLatestToast());
        assertTrue(nobody.isFinishing());
    }
}
