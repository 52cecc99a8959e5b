/*
 * Runs the new-year challenge flows: opening the challenge web page from settings, joining and
 * paying through WeChat, sharing the poster, the ranking with its paging, and a lower fee when an
 * inviter's code is on the clipboard. Page links are not followed by a real WebView: tapLink hands
 * a URL straight to the WebViewClient the activity installed, and the test then takes the activity
 * that was started. The InsuranceService and WeixinService singletons hold the inviter, the poster
 * URL and the last payment type across tests, so freshChallengeState clears them before each test.
 */
package co.ralderex.goalsome2.insurance;

import static co.ralderex.goalsome2.bao.BaoSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.CommonService;
import co.ralderex.goalsome2.Model.Service.InsuranceService;
import co.ralderex.goalsome2.Model.Service.WeixinService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Common.WebBrowserActivity;
import co.ralderex.goalsome2.View.Insurance.InsuranceRankActivity;
import co.ralderex.goalsome2.View.Insurance.JoinInsuranceActivity;
import co.ralderex.goalsome2.View.Insurance.ShareInsuranceActivity;
import co.ralderex.goalsome2.View.Main.MainActivity;
import co.ralderex.goalsome2.View.User.SettingActivity;

/** I1–I4: 新年挑战. */
public class InsuranceTest extends AppTest {

    /**
     * Clears singleton state left by earlier tests; otherwise a previous inviter would change the
     * page URL and the fees, and an old pay type would end the waits on payment at once.
     */
    @Before
    public void freshChallengeState() {
        InsuranceService.INSTANCE.setInviterStr(null);
        InsuranceService.INSTANCE.setSharedImageUrl(null);
        WeixinService.INSTANCE.setLastPayType(null);
    }

    /** Setting → 参加新年挑战 → the challenge page. */
    static WebBrowserActivity openChallengePage(SettingActivity setting) throws Exception {
        // The label is checked before the click, so a wrong entry point fails here and not later
        // as a missing next activity.
        TextView joinBtn = setting.findViewById(R.id.joinInsuranceBtn);
        assertEquals("参加新年挑战", joinBtn.getText().toString());
        joinBtn.performClick();
        return next(setting);
    }

    /** The page's link, as a tap on it reaches the activity's WebViewClient. */
    static boolean tapLink(WebBrowserActivity web, String url) {
        WebView page = web.findViewById(R.id.webview);
        // Returns whether the client took over the URL; true for a goalsome link means the app
        // handles it itself instead of letting the page navigate.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    static String loadedUrl(WebBrowserActivity web) {
        // Reads the last URL the WebView was asked to load, which carries the user's cloudId and
        // the inviter query.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void i1_joinTheChallenge() throws Exception {
        User me = signIn("NewYear");
        WebBrowserActivity web = openChallengePage(launch(SettingActivity.class));
        // With no inviter set, the query carries inviter=0.
        assertEquals("https://app.example/insurance/mine/" + me.cloudId + "?inviter=0", loadedUrl(web));
        assertTrue(tapLink(web, "goalsome://bao/insurance/join"));
        JoinInsuranceActivity join = next(web);
        // Without an inviter the two fees are 50 and 40 yuan and the discount label stays hidden.
        assertTrue(texts(join.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("报名费: 50元", "报名费: 40元")));
        assertEquals(View.GONE, join.findViewById(R.id.discountLabel).getVisibility());

        // Paying before either option is chosen is refused with a toast; payNowLayout then selects
        // direct entry, charged the full 50.
        join.findViewById(R.id.payBtn).performClick();
        assertEquals("请选择直接报名或分享", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.payNowLayout).performClick();
        join.findViewById(R.id.payBtn).performClick();
        // The wait ends once WeixinService records an order of the insurance type; its amount is
        // checked next.
        waitUntil(() -> WeixinService.INSTANCE.getLastPayType() == WeixinService.ORDER_TYPE.INSURANCE);
        assertEquals(50, WeixinService.INSTANCE.getLastPayAmount());
        // WeChat never answers here: the order stays unpaid and the screen waits.
        settle();
        // Until the payment is confirmed the screen stays open and the user is not yet an
        // insurance user.
        assertFalse(join.isFinishing());
        assertFalse(UserUtils.INSTANCE.getCurrent().isInsuranceUser);

        // Once wechatPaid reports 50 for this user, the user becomes an insurance user, the
        // ranking is started, and both the join screen and the web page finish.
        assertEquals(50.0, wechatPaid(me.cloudId, "insurance").getDoubleValue("amount"), 0);
        assertTrue(UserUtils.INSTANCE.getCurrent().isInsuranceUser);
        assertEquals(InsuranceRankActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertTrue(join.isFinishing());
        assertTrue(web.isFinishing());
    }

    @Test
    public void i2_sharePosterFromThePage() throws Exception {
        signIn("Poster");
        WebBrowserActivity web = openChallengePage(launch(SettingActivity.class));
        // The shareMine link brings up a board of three share targets, the first one being 微信.
        assertTrue(tapLink(web, "goalsome://bao/insurance/shareMine"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, shadowOf(board).getItems().length);
        assertEquals("微信", shadowOf(board).getItems()[0].toString());
        // Choosing the first item shares the poster, after which the service holds the poster's
        // image URL.
        shadowOf(board).clickOnItem(0);
        settle();
        // The poster shared is the stand-in's image, served over plain GET.
        HttpURLConnection poster = (HttpURLConnection) new URL(InsuranceService.INSTANCE.getSharedImageUrl()).openConnection();
        // A 200 with image/png shows the stored URL serves a real PNG.
        assertEquals(200, poster.getResponseCode());
        assertEquals("image/png", poster.getContentType());
    }

    @Test
    public void i2_posterScreenWithoutItsImageCloses() {
        signIn("NoPoster");
        // Launched directly, the share screen has no image to show, so it toasts and finishes
        // itself.
        ShareInsuranceActivity share = launch(ShareInsuranceActivity.class);
        assertEquals("无法加载图片分享，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void i3_challengeRanking() throws Exception {
        // Twenty-one other users each pay and are marked paid, so with RankMe the ranking has 22
        // entries, one more than the first page of 21.
        for (int i = 0; i < 21; i++) {
            User other = signIn("Rank" + i);
            ApiClient.INSTANCE.getInsuranceApiServices().payment(false, null).execute();
            markPaid(other.cloudId, "insurance");
        }
        User me = signIn("RankMe");
        // RankMe's project gets the only check-in, which puts RankMe first with a score of 1次.
        long project = saveProject("冥想", 30);
        ApiClient.INSTANCE.getInsuranceApiServices().payment(false, null).execute();
        markPaid(me.cloudId, "insurance");
        checkIn(project);

        // After this flag is set, the test waits for isInsuranceUser to turn true before tapping
        // the insurance entry.
        CommonService.INSTANCE.setShouldInitBaseInfoOfUser(true);
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> UserUtils.INSTANCE.getCurrent().isInsuranceUser);
        main.findViewById(R.id.mineLayout).performClick();
        main.findViewById(R.id.insuranceView).performClick();
        InsuranceRankActivity rank = next(main);
        RecyclerView list = rank.findViewById(R.id.innerListView);
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        View mine = row(list, 0).itemView;
        assertEquals("RankMe", ((TextView) mine.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals("1次", ((TextView) mine.findViewById(R.id.scoreLabel)).getText().toString());

        // Each insertion is recorded as a pair of start position and count, so the next page can
        // be checked as an append.
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
                inserted.add(itemCount);
            }
        });
        // Scrolling far past the end triggers the next page; it must be inserted from position 21,
        // and the total must grow by exactly the inserted count.
        list.scrollBy(0, 100000);
        waitUntil(() -> !inserted.isEmpty());
        assertEquals(21, (int) inserted.get(0));
        assertEquals(21 + inserted.get(1), list.getAdapter().getItemCount());
        assertNotNull(row(list, 21));
    }

    @Test
    public void i4_inviterFromClipboard() throws Exception {
        User inviter = signIn("Inviter");
        User me = signIn("Invited");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the share text with the inviter's cloudId in brackets; after launch
        // the page URL must carry that id as the inviter.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "#Goalsome新年挑战#[" + inviter.cloudId + "]快来一起"));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.mineLayout).performClick();
        main.findViewById(R.id.settingBtn).performClick();
        WebBrowserActivity web = openChallengePage(next(main));
        assertEquals("https://app.example/insurance/mine/" + me.cloudId + "?inviter=" + inviter.cloudId, loadedUrl(web));
        tapLink(web, "goalsome://bao/insurance/join");
        JoinInsuranceActivity join = next(web);
        // With an inviter the discount label shows, both fees drop by 10 to 40 and 30, and direct
        // entry is charged 40.
        assertEquals(View.VISIBLE, join.findViewById(R.id.discountLabel).getVisibility());
        assertTrue(texts(join.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("报名费: 40元", "报名费: 30元")));
        join.findViewById(R.id.payNowLayout).performClick();
        join.findViewById(R.id.payBtn).performClick();
        waitUntil(() -> WeixinService.INSTANCE.getLastPayType() == WeixinService.ORDER_TYPE.INSURANCE);
        assertEquals(40, WeixinService.INSTANCE.getLastPayAmount());
        assertEquals(40.0, wechatPaid(me.cloudId, "insurance").getDoubleValue("amount"), 0);
    }
}
