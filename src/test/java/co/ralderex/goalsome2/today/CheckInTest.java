/*
 * Robolectric tests of checking in from a Today card. openFromCard taps the card's check button
 * and captures the Intent for TweetCreateActivity, and screen builds that activity from the
 * Intent. pick fills the picker's cache folder with copies of PNG and returns the picker's result
 * by hand. drain empties the queues of started activities, so a later getNextStartedActivity sees
 * only the next launch. The tests cover a draft kept across screens, the photo and text limits,
 * and a second check-in refused within one period.
 */
package co.ralderex.goalsome2.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bilibili.boxing_impl.ui.BoxingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.Tweet.TweetCreateActivity;

/** B4: check in (post a tweet with text and photos) from a Today card. */
public class CheckInTest extends AppTest {
    /**
     * Bytes written to every picked file. They are decoded once when the class loads and reused
     * for each image.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /** The check-in screen opened by the check button of the first Today card. */
    static Intent openFromCard(MainActivity main) {
        // Row 1 is the first card because row 0 of the Today list is the day header.
        RecyclerView list = TodayTest.list(main);
        TodayTest.row(list, 1).findViewById(R.id.checkBtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TweetCreateActivity.class.getName(), next.getComponent().getClassName());
        drain(main);
        return next;
    }

    static ActivityController<TweetCreateActivity> screen(Intent intent) {
        ActivityController<TweetCreateActivity> create = Robolectric.buildActivity(TweetCreateActivity.class, intent).setup();
        // settle after setup lets pending work, such as restoring a saved draft, finish before a
        // test reads the screen.
        settle();
        return create;
    }

    /** Forgets the activities started so far. */
    static void drain(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;
    }

    /** Puts `count` images in the picker stand-in's folder, taps "添加图片" and hands its answer back. */
    static void pick(TweetCreateActivity create, int count) throws Exception {
        File folder = new File(create.getCacheDir(), BoxingActivity.PICKS_FOLDER);
        folder.mkdirs();
        // Old files are deleted first, so the picker returns exactly count images even when pick
        // runs twice on one screen.
        for (File f : folder.listFiles()) f.delete();
        for (int i = 0; i < count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "p" + i + ".png"))) {
                out.write(PNG);
            }
        }
        create.findViewById(R.id.uploadBtn).performClick();
        Intent request = shadowOf(create).getNextStartedActivity();
        // The picker is built from the request Intent, and receiveResult delivers its result code
        // and Intent to the check-in screen's onActivityResult.
        Activity picker = Robolectric.buildActivity(BoxingActivity.class, request).setup().get();
        shadowOf(create).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        drain(create);
    }

    static ViewGroup photos(Activity create) {
        return create.findViewById(R.id.photoLayout);
    }

    @Test
    public void b4_checkInPostsTweetWithPhotosAndKeepsDraft() throws Exception {
        // Writes text, picks three photos, removes one and views the rest, then cancels. A new
        // screen built from the same Intent must restore the draft and post it.
        signIn("b4");
        // A daily project with deadline 22 * 3600 = 79200 seconds after midnight, shown as 22:00,
        // and with no timer.
        TodayTest.project("读书", "Day", Arrays.asList(1), 22 * 3600, false, -1);
        MainActivity main = launch(MainActivity.class);
        Intent intent = openFromCard(main);
        ActivityController<TweetCreateActivity> controller = screen(intent);
        TweetCreateActivity create = controller.get();
        ((EditText) create.findViewById(R.id.contentInput)).setText("读了三十页");
        pick(create, 3);
        assertEquals(3, photos(create).getChildCount());
        // removing the first photo: the remaining thumbnails open their own image
        photos(create).getChildAt(0).findViewById(R.id.deleteView).performClick();
        assertEquals(2, photos(create).getChildCount());
        // After the deletion the viewer opens on index 0 of two images, so the removed photo is
        // gone from the viewer as well as from the layout.
        photos(create).getChildAt(0).findViewById(R.id.imageView).performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewPager viewer = (ViewPager) content.getChildAt(0);
        assertEquals(2, viewer.getAdapter().getCount());
        assertEquals(0, viewer.getCurrentItem());
        // Cancel finishes the screen, and destroying it through the controller runs the rest of
        // its lifecycle. The draft must still survive into the next screen.
        create.findViewById(R.id.cancelBtn).performClick();
        assertTrue(create.isFinishing());
        controller.pause().stop().destroy();

        TweetCreateActivity again = screen(intent).get();
        assertEquals("读了三十页", ((EditText) again.findViewById(R.id.contentInput)).getText().toString());
        assertEquals(2, photos(again).getChildCount());
        again.findViewById(R.id.submitBtn).performClick();
        waitUntil(again::isFinishing);
        assertEquals("动态发布成功", ShadowToast.getTextOfLatestToast());

        // The newest tweet from fetchRecent must carry the draft text and two photo URLs.
        JSONObject tweet = JSON.parseArray(TodayTest.call(ApiClient.INSTANCE.getTweetApiServices().fetchRecent())).getJSONObject(0);
        assertEquals("读了三十页", tweet.getString("content"));
        assertEquals(2, tweet.getJSONArray("photoUrls").size());
        RecyclerView list = TodayTest.list(main);
        // After a successful check-in the card shows 已完成 and hides its check button.
        waitUntil(() -> "已完成".equals(TodayTest.label(TodayTest.row(list, 1), R.id.deadLineLabel)));
        assertEquals(View.GONE, TodayTest.row(list, 1).findViewById(R.id.checkBtn).getVisibility());
        // A third screen opens with an empty input, so a successful post clears the saved draft.
        assertEquals("", ((EditText) screen(intent).get().findViewById(R.id.contentInput)).getText().toString());
    }

    @Test
    public void b4_refusesBlankOverlongTenPhotosAndSecondCheckIn() throws Exception {
        signIn("b4r");
        long id = TodayTest.project("跑步", "Day", Arrays.asList(1), 22 * 3600, false, -1);
        TweetCreateActivity create = screen(openFromCard(launch(MainActivity.class))).get();
        EditText input = create.findViewById(R.id.contentInput);
        View submit = create.findViewById(R.id.submitBtn);
        // Whitespace-only text disables submit outright. At 2001 characters submit is enabled, and
        // the click is refused by a toast that states the 1 to 2000 range and the current count.
        input.setText("   ");
        assertFalse(submit.isEnabled());
        char[] tooLong = new char[2001];
        Arrays.fill(tooLong, '字');
        input.setText(new String(tooLong));
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals("动态内容在1到2000个字符之间,当前字符:2001个", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        // Ten picked files give nine thumbnails, the cap. Tapping upload again is refused by a
        // toast and starts no picker.
        pick(create, 10);
        assertEquals(9, photos(create).getChildCount());
        create.findViewById(R.id.uploadBtn).performClick();
        assertEquals("上传图片最多不能超过9张", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());

        JSONObject tweet = new JSONObject();
        tweet.put("projectCloudId", id);
        tweet.put("content", "早上跑了");
        // A tweet posted directly through the API checks the project in for this period, so the
        // screen's later submit must be refused.
        TodayTest.call(ApiClient.INSTANCE.getTweetApiServices().create(tweet.toJSONString(), DateUtils.getInstance().secondsFromGMT()));
        // Deleting from index 8 down to 0 removes all nine thumbnails without shifting the indices
        // still to be deleted.
        for (int i = 8; i >= 0; i--) photos(create).getChildAt(i).findViewById(R.id.deleteView).performClick();
        input.setText("晚上又跑了");
        submit.performClick();
        waitUntil(() -> "这个周期已经打过卡了".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
    }
}
