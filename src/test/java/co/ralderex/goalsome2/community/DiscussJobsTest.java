/*
 * Covers the discussion board jobs E4 to E6 through CommunityTest's helpers. Discussions made
 * through the API appear on the board in latest and hottest order and can be filtered by
 * partition. The create screen takes a partition, text and photos and refuses bad input. A
 * discussion's detail screen takes comments, reports and deletion. pickPhotos stands in for the
 * Boxing photo picker: it writes real PNG files to the cache dir and hands a BoxingActivity's
 * result back to the create screen. The partition kept in DiscussService is cleared before each
 * test so that one test's filter cannot carry into the next.
 */
package co.ralderex.goalsome2.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bilibili.boxing_impl.ui.BoxingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Entity.Temporary.Discuss;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.DiscussService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Discuss.CommunityDiscussView;
import co.ralderex.goalsome2.View.Discuss.DiscussCreateActivity;
import co.ralderex.goalsome2.View.Discuss.DiscussDetailActivity;

/** E4–E6: the discussion board, a new discussion with photos, a discussion's detail. */
public class DiscussJobsTest extends CommunityTest {

    @Before
    public void allPartitions() {
        DiscussService.INSTANCE.setCurrentPartition(null); // the chosen partition outlives a test
    }

    /**
     * Creates a discussion as the signed-in user. call throws an AssertionError if the server does
     * not answer ok.
     */
    static void postDiscuss(String content, String partitionName) {
        Discuss d = new Discuss();
        d.content = content;
        d.partitionName = partitionName;
        call(ApiClient.INSTANCE.getDiscussApiServices().create(JSON.toJSONString(d)));
    }

    /** Taps the add-photo button of the create screen and answers the picker with these new image files. */
    static void pickPhotos(DiscussCreateActivity screen, String... names) throws Exception {
        ViewGroup photos = screen.findViewById(R.id.photoLayout);
        // The add-photo button is the last child of photoLayout, with any picked photos before it.
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            File file = new File(screen.getCacheDir(), name + ".png");
            // Each file is a real 40×30 RGB PNG, so the upload can read it. The last test deletes
            // one of them to make its upload fail.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            paths.add(file.getAbsolutePath());
        }
        // Putting the paths under EXTRA_PICKS makes the BoxingActivity built from this intent
        // return them as its result.
        picker.putStringArrayListExtra(BoxingActivity.EXTRA_PICKS, paths);
        Activity boxing = Robolectric.buildActivity(BoxingActivity.class, picker).setup().get();
        // The picker's result code and intent are handed back to the create screen as if the user
        // had finished picking.
        shadowOf(screen).receiveResult(picker, shadowOf(boxing).getResultCode(), shadowOf(boxing).getResultIntent());
    }

    @Test
    public void e4_boardLatestHottestPartitions() {
        signIn("Poster");
        postDiscuss("older idea", "经验分享");
        postDiscuss("newer idea", "经验分享");
        View board = communityPage("安利", CommunityDiscussView.class);
        refreshed(board);
        RecyclerView list = list(board);
        // Under the latest order, the discussion posted second comes first.
        assertTrue(texts(row(list, 0)).contains("newer idea"));
        assertTrue(texts(row(list, 1)).contains("older idea"));
        TextView like = row(list, 1).findViewById(R.id.likeBtn);
        like.performClick();
        // The like count updates at once, before any pending work is run.
        assertEquals("1", like.getText().toString());
        settle();

        board.findViewById(R.id.partitionButton).performClick();
        chooseMenuItem("经验分享");
        // Choosing a partition from the menu also renames the partition button.
        assertEquals("经验分享", ((TextView) board.findViewById(R.id.partitionButton)).getText().toString());
        settle();
        refreshed(board);
        board.findViewById(R.id.hottestBtn).performClick();
        settle();
        refreshed(board);
        // Under the hottest order, the older discussion, the one with a like, comes first.
        assertTrue(texts(row(list, 0)).contains("older idea"));
        assertTrue(texts(row(list, 0)).contains("1"));
        // Every row of the filtered board names the chosen partition.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) assertTrue(texts(row(list, i)).contains("发表于 经验分享"));
        board.findViewById(R.id.latestBtn).performClick();
        settle();
        refreshed(board);
        assertTrue(texts(row(list, 0)).contains("newer idea"));
    }

    @Test
    public void e5_createWithPhotos() throws Exception {
        signIn("Creator");
        View board = communityPage("安利", CommunityDiscussView.class);
        refreshed(board);
        board.findViewById(R.id.createButton).performClick();
        DiscussCreateActivity create = follow(DiscussCreateActivity.class);
        create.findViewById(R.id.partitionButton).performClick();
        chooseMenuItem("打卡交流");
        assertEquals("打卡交流", ((TextView) create.findViewById(R.id.partitionButton)).getText().toString());
        ((EditText) create.findViewById(R.id.contentInput)).setText("three pictures, one dropped");
        // Three photos plus the add button make 4 children.
        pickPhotos(create, "a", "b", "c");
        ViewGroup photos = create.findViewById(R.id.photoLayout);
        assertEquals(4, photos.getChildCount());

        // Deleting the first photo removes it from the layout, leaving b and c and the add button.
        photos.getChildAt(0).findViewById(R.id.deleteView).performClick();
        assertEquals(3, photos.getChildCount());
        photos.getChildAt(0).findViewById(R.id.imageView).performClick(); // b.png, now the first
        ViewPager viewer = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        // The viewer opens at the tapped photo's position, here 0.
        assertEquals(0, viewer.getCurrentItem());
        ShadowDialog.getLatestDialog().dismiss();

        clickText(create.findViewById(R.id.navigationBar), "发布");
        // Publishing closes the create screen once the post is sent.
        waitUntil(create::isFinishing);
        assertEquals("帖子发布成功", ShadowToast.getTextOfLatestToast());
        RecyclerView list = list(board);
        // The board shows the new discussion without a manual refresh, so the test waits for it to
        // appear.
        waitUntil(() -> row(list, 0) != null && texts(row(list, 0)).contains("three pictures, one dropped"));
        assertTrue(texts(row(list, 0)).contains("发表于 打卡交流"));
        // Only two photos are shown: the three picked, less the one deleted.
        assertEquals(2, ((ViewGroup) row(list, 0).findViewById(R.id.photoLayout)).getChildCount());
    }

    /** DiscussUtils' checks and the nine-photo limit refuse a discussion before anything is sent. */
    @Test
    public void e5_refusesEmptyTooLongAndATenthPhoto() throws Exception {
        signIn("Checker");
        // The create screen is built directly, so no board is involved in these checks.
        DiscussCreateActivity create = Robolectric.buildActivity(DiscussCreateActivity.class).setup().get();
        clickText(create.findViewById(R.id.navigationBar), "发布");
        assertEquals("请写点什么", ShadowToast.getTextOfLatestToast());
        StringBuilder tooLong = new StringBuilder();
        // 2001 characters is one over the 2000 limit, and the toast reports the count.
        for (int i = 0; i < 2001; i++) tooLong.append('字');
        ((EditText) create.findViewById(R.id.contentInput)).setText(tooLong);
        clickText(create.findViewById(R.id.navigationBar), "发布");
        assertEquals("帖子内容在1到2000个字符之间,当前字符:2001个", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        pickPhotos(create, "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9");
        ViewGroup photos = create.findViewById(R.id.photoLayout);
        // Nine photos plus the add button make 10 children, and tapping the add button then is
        // refused.
        assertEquals(10, photos.getChildCount());
        photos.getChildAt(9).performClick();
        assertEquals("上传图片最多不能超过9张", ShadowToast.getTextOfLatestToast());

        // a photo gone before its upload: the error stays, the other uploads show no spinner again
        new File(create.getCacheDir(), "p1.png").delete();
        ((EditText) create.findViewById(R.id.contentInput)).setText("nine photos");
        clickText(create.findViewById(R.id.navigationBar), "发布");
        assertEquals("上传图片中断，请重试", ShadowToast.getTextOfLatestToast());
        // Settling lets the posted dismissal of the upload dialog run before its state is checked.
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void e6_detailCommentReportDelete() {
        User author = signIn("Opener");
        postDiscuss("what do you think?", "建议反馈");
        // A second user opens the discussion, so the report option is shown rather than delete.
        signIn("Answerer");
        View board = communityPage("安利", CommunityDiscussView.class);
        refreshed(board);
        RecyclerView list = list(board);
        assertTrue(texts(row(list, 0)).contains("what do you think?"));
        row(list, 0).findViewById(R.id.commentBtn).performClick();
        DiscussDetailActivity detail = follow(DiscussDetailActivity.class);
        refreshed(detail.getWindow().getDecorView());

        ((EditText) detail.findViewById(R.id.commentInput)).setText("sounds good");
        detail.findViewById(R.id.sendBtn).performClick();
        settle();
        // The new comment is only checked after the detail list has refreshed.
        refresh(detail.getWindow().getDecorView());
        RecyclerView rows = detail.findViewById(R.id.recyclerView);
        // Row 1 is the comment header with its count, and row 2 the comment itself.
        assertTrue(texts(row(rows, 1)).contains("评论 (1)"));
        assertTrue(texts(row(rows, 2)).contains("sounds good"));

        detail.findViewById(R.id.completeBtn).performClick();
        chooseMenuItem("举报帖子");
        confirm();
        waitUntil(() -> "诚挚感谢您净化了社区环境。".equals(ShadowToast.getTextOfLatestToast()));

        // as() only swaps the current user, so the same board is reused to open the discussion as
        // its author, who gets the delete option.
        as(author);
        row(list, 0).findViewById(R.id.commentBtn).performClick();
        DiscussDetailActivity mine = follow(DiscussDetailActivity.class);
        mine.findViewById(R.id.completeBtn).performClick();
        chooseMenuItem("删除帖子");
        confirm();
        waitUntil(mine::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Laying the list out again makes texts read the rows as they stand after the deletion.
        row(list, 0);
        assertFalse(texts(list).contains("what do you think?"));
    }
}
