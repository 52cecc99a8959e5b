/*
 * Drives the community tweet screens as signed-in users: the feed's paging and like toggle, a
 * tweet's detail with comment, reply, report and delete, the tweet lists of one project or of the
 * current user, and an empty comment being refused while a private project's tweets stay hidden
 * from other users. Each test first builds its data through helper and API calls, then opens the
 * screen and reads the text of its rows. Loaded rows are read only after waitUntil. Checks that
 * depend on a server round trip come after settle and a refresh of the screen.
 */
package co.ralderex.goalsome2.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Entity.Persistent.Project;
import co.ralderex.goalsome2.Model.Entity.Temporary.Comment;
import co.ralderex.goalsome2.Model.Entity.Temporary.Tweet;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.PageHelper;
import co.ralderex.goalsome2.View.Tweet.CommunityTweetView;
import co.ralderex.goalsome2.View.Tweet.TweetDetailActivity;
import co.ralderex.goalsome2.View.Tweet.TweetListActivity;

/** E1–E3: the tweet feed, a tweet's detail, the tweets of a project or of me. */
public class TweetJobsTest extends CommunityTest {

    @Test
    public void e1_feedPagesAndLikes() {
        signIn("Feeder");
        // Twenty-one tweets fill one page of 20 and leave exactly one for the next page; the
        // newest comes first, so row 0 holds feed 20 and row 19 holds feed 1.
        for (int i = 0; i < 21; i++) postTweet("项目" + i, "feed " + i);
        View feed = communityPage("动态", CommunityTweetView.class);
        RecyclerView list = list(feed);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertTrue(texts(row(list, 0)).contains("feed 20"));
        assertTrue(texts(row(list, 19)).contains("feed 1"));

        // The 21st tweet, feed 0, must be appended at position 20 rather than replacing the first
        // page.
        find(feed, SmartRefreshLayout.class).autoLoadMore(); // pulled up at the end
        waitUntil(() -> list.getAdapter().getItemCount() > 20);
        assertTrue(texts(row(list, 20)).contains("feed 0"));

        // The like count is read straight after the click, before any server answer, so the 1
        // checked next is the value the row draws at once.
        TextView like = row(list, 0).findViewById(R.id.likeBtn);
        like.performClick();
        assertEquals("1", like.getText().toString());
        settle();
        // A refresh reloads from the server, so reading 1 again shows the like was stored and not
        // only drawn.
        refresh(feed);
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.likeBtn)).getText().toString());
        // A second click on the same tweet undoes the like; after the reload the button shows an
        // empty text, not 0, when nobody likes the tweet.
        row(list, 0).findViewById(R.id.likeBtn).performClick();
        settle();
        refresh(feed);
        assertEquals("", ((TextView) row(list, 0).findViewById(R.id.likeBtn)).getText().toString());
    }

    @Test
    public void e2_detailCommentReplyReportDelete() {
        // Three users take part: Author posts, First comments through the API, and Replier drives
        // the screen, so the reply is aimed at someone other than the viewer.
        User author = signIn("Author");
        Tweet tweet = postTweet("阅读", "a tweet to talk about");
        User first = signIn("First");
        Comment c = new Comment();
        c.tweetCloudId = tweet.cloudId;
        c.content = "first!";
        call(ApiClient.INSTANCE.getTweetApiServices().sendComment(JSON.toJSONString(c)));
        signIn("Replier");

        PageHelper.INSTANCE.openTweetDetail(host(), tweet);
        TweetDetailActivity detail = follow(TweetDetailActivity.class);
        refreshed(detail.getWindow().getDecorView());
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        assertTrue(texts(row(list, 0)).contains("a tweet to talk about"));
        // Row 0 is the tweet itself and row 2 the first comment; row 1 is the header that carries
        // the comment count, checked after the reload.
        assertTrue(texts(row(list, 2)).contains("first!"));

        // Tapping a comment's container puts the input into reply mode, which the hint naming
        // First shows.
        row(list, 2).findViewById(R.id.containerView).performClick(); // reply to First
        EditText input = detail.findViewById(R.id.commentInput);
        assertEquals("回复 First..", input.getHint().toString());
        input.setText("welcome");
        detail.findViewById(R.id.sendBtn).performClick();
        // The reply appears at row 2 straight after sending, so a new comment is placed above the
        // older ones.
        assertTrue(texts(row(list, 2)).contains("welcome"));
        settle();
        refresh(detail.getWindow().getDecorView());
        // After the reload the header counts both comments, and the reply row carries the @First
        // marker of the user replied to.
        assertTrue(texts(row(list, 1)).contains("评论 (2)"));
        assertTrue(texts(row(list, 2)).contains(" @First"));

        // Replier is not the author, so the menu offers reporting; the toast is awaited because
        // the report goes over the network.
        detail.findViewById(R.id.completeBtn).performClick();
        chooseMenuItem("举报动态");
        confirm();
        waitUntil(() -> "诚挚感谢您净化了社区环境。".equals(ShadowToast.getTextOfLatestToast()));

        // The author opens the same tweet again; the screen is expected to finish once the delete
        // succeeds.
        as(author);
        PageHelper.INSTANCE.openTweetDetail(host(), tweet);
        TweetDetailActivity mine = follow(TweetDetailActivity.class);
        mine.findViewById(R.id.completeBtn).performClick();
        chooseMenuItem("删除动态");
        confirm();
        waitUntil(mine::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void e3_tweetsOfAProjectAndMine() {
        signIn("Lister");
        JSONObject guitar = saveProject("吉他", false);
        postTweet(guitar, "chords");
        postTweet("早起", "up at six");

        // The helper's JSONObject goes through a JSON round trip to become the Project entity that
        // openTweetList takes.
        PageHelper.INSTANCE.openTweetList(host(), JSON.parseObject(guitar.toJSONString(), Project.class));
        TweetListActivity ofProject = follow(TweetListActivity.class);
        refreshed(ofProject.getWindow().getDecorView());
        assertTrue(texts(ofProject.getWindow().getDecorView()).contains("吉他"));
        RecyclerView list = list(ofProject.findViewById(R.id.listView));
        // Only the tweet posted against this project is listed, not the one posted under 早起.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).contains("chords"));

        // A null project opens the current user's own tweets, so both appear, newest first.
        PageHelper.INSTANCE.openTweetList(host(), null);
        TweetListActivity mine = follow(TweetListActivity.class);
        refreshed(mine.getWindow().getDecorView());
        RecyclerView all = list(mine.findViewById(R.id.listView));
        assertEquals(2, all.getAdapter().getItemCount());
        assertTrue(texts(row(all, 0)).contains("up at six"));
        assertTrue(texts(row(all, 1)).contains("chords"));
    }

    /** An empty comment is refused on the screen; a private project's tweets reach only its owner. */
    @Test
    public void emptyCommentRefusedAndPrivateTweetsHidden() {
        User owner = signIn("Secret");
        Tweet hidden = postTweet(saveProject("日记", true), "private words");
        PageHelper.INSTANCE.openTweetDetail(host(), hidden);
        TweetDetailActivity detail = follow(TweetDetailActivity.class);
        refreshed(detail.getWindow().getDecorView());
        // The input was never filled, so the send is refused on the screen with a toast.
        detail.findViewById(R.id.sendBtn).performClick();
        assertEquals("不能发送空评论", ShadowToast.getTextOfLatestToast());

        // The owner's feed shows both tweets, the newer public one first.
        postTweet("游记", "public words");
        View feed = communityPage("动态", CommunityTweetView.class);
        waitUntil(() -> list(feed).getAdapter().getItemCount() > 1);
        assertTrue(texts(row(list(feed), 0)).contains("public words"));
        assertTrue(texts(row(list(feed), 1)).contains("private words"));

        // Another user's feed must still show the public tweet; the whole list's text is searched
        // so that no row may hold the private one.
        signIn("Other");
        View other = communityPage("动态", CommunityTweetView.class);
        waitUntil(() -> list(other).getAdapter().getItemCount() > 0);
        assertTrue(texts(row(list(other), 0)).contains("public words"));
        assertFalse(texts(list(other)).contains("private words"));
    }
}
