/*
 * Drives the 狗剩宝 jobs end to end under Robolectric: joining by choosing projects and paying
 * through WeChat, the Bao panel of the Mine tab, the paged Bao history, and withdrawals from Bao
 * and from a challenge. Each test first builds its server state through the app's own ApiClient
 * and the shared steps, such as signIn, saveProject and markPaid. It then opens screens, taps
 * views and checks labels, toasts and fields of the service singletons. openMineBao clears cached
 * singleton values before it launches MainActivity, so its wait can only pass on data fetched by
 * that launch.
 */
package co.ralderex.goalsome2.bao;

import static co.ralderex.goalsome2.bao.BaoSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils;
import co.ralderex.goalsome2.Model.Entity.Temporary.User;
import co.ralderex.goalsome2.Model.Service.BaoService;
import co.ralderex.goalsome2.Model.Service.CommonService;
import co.ralderex.goalsome2.Model.Service.InsuranceService;
import co.ralderex.goalsome2.Model.Service.ProjectService;
import co.ralderex.goalsome2.Model.Service.WeixinService;
import co.ralderex.goalsome2.R;
import co.ralderex.goalsome2.View.Bao.BaoHistoryActivity;
import co.ralderex.goalsome2.View.Bao.WithdrawActivity;
import co.ralderex.goalsome2.View.Insurance.InsuranceRankActivity;
import co.ralderex.goalsome2.View.Main.MainActivity;

/** H1–H4: 狗剩宝. */
public class BaoTest extends AppTest {

    /**
     * Reads the text of the view with this id. It throws if the view is missing or is not a
     * TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The app as after a fresh start of its process: MainActivity, its downloads done, then Mine → 宝. */
    static MainActivity openMineBao(boolean isBaoUser) {
        // Raising this flag and clearing the two cached values below means the wait further down
        // can only pass once MainActivity has downloaded them again, not on values an earlier test
        // left behind.
        CommonService.INSTANCE.setShouldInitBaseInfoOfUser(true);
        BaoService.INSTANCE.setMyYesterdayBaoMineStatus(null);
        ProjectService.INSTANCE.setMyProjects(null);
        MainActivity main = launch(MainActivity.class);
        // The wait also compares isBaoUser with the caller's expectation, so it does not return
        // while the user record still shows the state from before payment.
        waitUntil(() -> ProjectService.INSTANCE.getMyProjects() != null && BaoService.INSTANCE.getMyYesterdayBaoMineStatus() != null
                && UserUtils.INSTANCE.getCurrent().isBaoUser == isBaoUser);
        // The Mine tab has to be opened first, because the 宝 tab sits inside it.
        main.findViewById(R.id.mineLayout).performClick();
        main.findViewById(R.id.tabBao).performClick();
        settle();
        return main;
    }

    /** A Bao user with one paid project of that many check-ins. */
    static long paidBaoUser(String name, int duration) throws Exception {
        // The join request sends a JSON array holding the one project id, and the order is then
        // marked paid. This leaves the user a paying Bao member before any screen opens.
        User me = signIn(name);
        long project = saveProject("早起", duration);
        ApiClient.INSTANCE.getBaoApiServices().join("[" + project + "]").execute();
        markPaid(me.cloudId, "bao");
        return project;
    }

    @Test
    public void h1_chooseProjectsAndJoinBao() throws Exception {
        // Clearing the last pay type keeps the wait below from passing on a payment made by an
        // earlier test.
        WeixinService.INSTANCE.setLastPayType(null);
        User me = signIn("Bao");
        saveProject("跑步", 30);
        saveProject("读书", 10);
        MainActivity main = openMineBao(false);
        main.findViewById(R.id.wantJoinBtn).performClick();
        Activity intro = next(main);
        intro.findViewById(R.id.joinBaoBtn).performClick();
        Activity choose = next(intro);

        // Paying with no project chosen is refused with a toast.
        choose.findViewById(R.id.payBtn).performClick();
        assertEquals("请选择项目", ShadowToast.getTextOfLatestToast());
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        row(list, 0).itemView.findViewById(R.id.container).performClick();
        row(list, 1).itemView.findViewById(R.id.container).performClick();
        // Projects of 30 and 10 check-ins give ¥ 40, one yuan per check-in; this label has a space
        // after the sign, unlike the panel's "¥21.00".
        assertEquals("¥ 40", text(choose, R.id.totalPriceLabel));

        choose.findViewById(R.id.payBtn).performClick();
        // This only shows that the pay request reached WeixinService with the BAO order type. The
        // assertions that follow show nothing is settled yet.
        waitUntil(() -> WeixinService.INSTANCE.getLastPayType() == WeixinService.ORDER_TYPE.BAO);
        assertEquals(40, WeixinService.INSTANCE.getLastPayAmount());
        // WeChat never answers here: the order stays unpaid and the screen waits.
        settle();
        assertFalse(choose.isFinishing());
        assertFalse(UserUtils.INSTANCE.getCurrent().isBaoUser);
        // A cancel answer from WeChat shows the failure toast and keeps the choose screen open, so
        // the user can try again.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("支付失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());

        // Only once the payment is confirmed does the choose screen close and the user become a
        // Bao user. The Mine tab then swaps the join button for the market view.
        assertEquals(40.0, wechatPaid(me.cloudId, "bao").getDoubleValue("amount"), 0);
        assertTrue(choose.isFinishing());
        assertTrue(UserUtils.INSTANCE.getCurrent().isBaoUser);
        assertEquals(View.VISIBLE, main.findViewById(R.id.baoMarketView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wantJoinBtn).getVisibility());
    }

    @Test
    public void h2_baoStatusAndMarket() throws Exception {
        paidBaoUser("Market", 21);
        MainActivity main = openMineBao(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.baoMarketView).getVisibility());
        // A paid 21-check-in project shows ¥21.00 locked and nothing withdrawable or earned,
        // because no check-in has succeeded yet.
        assertEquals("¥21.00", text(main, R.id.lockedLabel));
        assertEquals("¥0.00", text(main, R.id.withdrawLabel));
        assertEquals("¥0.00", text(main, R.id.earnAllLabel));
        assertEquals("0", text(main, R.id.successCountLabel));
        main.findViewById(R.id.detailBtn).performClick();
        assertTrue(next(main) instanceof BaoHistoryActivity);
    }

    @Test
    public void h3_baoHistoryPages() throws Exception {
        User me = signIn("Ledger");
        // Twenty-three projects of 1 to 23 check-ins are each joined and paid separately, giving
        // 23 history entries whose amounts are ¥1 to ¥23.
        for (int i = 1; i <= 23; i++) {
            ApiClient.INSTANCE.getBaoApiServices().join("[" + saveProject("项目" + i, i) + "]").execute();
            markPaid(me.cloudId, "bao");
        }
        BaoHistoryActivity history = launch(BaoHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.innerListView);
        // The first page holds 20 entries.
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        TextView amount = row(list, 0).itemView.findViewById(R.id.amountLabel);
        // The newest entry comes first: the last project joined, with 23 check-ins, costs ¥23.00.
        assertEquals("¥23.00", amount.getText().toString());
        List<Integer> inserted = new ArrayList<>();
        // The observer records each insertion as a start and count pair, so the check below can
        // see how the second page arrived.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
                inserted.add(itemCount);
            }
        });
        // Scrolling far past the end asks for the next page.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 23);
        // The remaining 3 entries arrive in one insertion at position 20, which brings the list to
        // 20 + 3 = 23.
        assertEquals(Arrays.asList(20, 3), inserted);
        // The last row is the oldest entry: the 1-check-in project, ¥1.00, paid through WeChat.
        View last = row(list, 22).itemView;
        assertEquals("加入狗剩宝", ((TextView) last.findViewById(R.id.nameLabel)).getText().toString());
        assertEquals("¥1.00", ((TextView) last.findViewById(R.id.amountLabel)).getText().toString());
        assertEquals("微信支付", ((TextView) last.findViewById(R.id.contentLabel)).getText().toString());
    }

    /**
     * Fills in the amount and the WeChat id, then taps apply. The caller checks the toast or
     * dialog that results.
     */
    static void apply(WithdrawActivity w, String amount, String weixin) {
        ((EditText) w.findViewById(R.id.amountInput)).setText(amount);
        ((EditText) w.findViewById(R.id.weixinInput)).setText(weixin);
        w.findViewById(R.id.applyBtn).performClick();
    }

    @Test
    public void h4_withdrawFromBao() throws Exception {
        long project = paidBaoUser("Withdraw", 10);
        // Finishing the paid project makes its ¥10 withdrawable, as the label below shows.
        ApiClient.INSTANCE.getProjectApiServices().finish(project).execute();
        MainActivity main = openMineBao(true);
        assertEquals("¥10.00", text(main, R.id.withdrawLabel));
        main.findViewById(R.id.withdrawBtn).performClick();
        WithdrawActivity w = next(main);
        // The maximum amount loads asynchronously, so the test waits until the label has text.
        waitUntil(() -> text(w, R.id.maxAmountLabel).length() > 0);
        assertEquals("最多10.00元", text(w, R.id.maxAmountLabel));

        // The checks run in this order: missing amount, blank WeChat id (a single space counts as
        // blank), malformed amount, then range.
        apply(w, "", "wx");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        apply(w, "5", " ");
        assertEquals("请输入微信号", ShadowToast.getTextOfLatestToast());
        apply(w, "5a", "wx");
        assertEquals("提现金额格式不正确", ShadowToast.getTextOfLatestToast());
        // "0" is refused, so the lower bound is exclusive; "10.5" is above the ¥10 maximum.
        for (String bad : new String[]{"0", "10.5"}) {
            apply(w, bad, "wx");
            assertEquals("提现金额不能小于0也不能大于可提现金额", ShadowToast.getTextOfLatestToast());
        }

        // A valid amount opens a confirmation dialog, and the request is only sent once its
        // positive button is pressed.
        apply(w, "6", "wx_bao");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> w.findViewById(R.id.waitingView).getVisibility() == View.VISIBLE);
        assertEquals("提现金额 6.00元", text(w, R.id.applyAmountLabel));
        // The Mine panel drops to ¥4.00, which is 10 − 6.
        assertEquals("¥4.00", text(main, R.id.withdrawLabel));

        // Opened again, the screen finds the pending Bao withdrawal.
        main.findViewById(R.id.withdrawBtn).performClick();
        WithdrawActivity again = next(main);
        waitUntil(() -> again.findViewById(R.id.waitingView).getVisibility() == View.VISIBLE);
        // Opened again, the screen hides the application form and shows the waiting view in its
        // place.
        assertEquals(View.GONE, again.findViewById(R.id.withdrawView).getVisibility());
        assertEquals("提现金额 6.00元", text(again, R.id.applyAmountLabel));
    }

    @Test
    public void h4_withdrawFromChallenge() throws Exception {
        User me = signIn("Challenger");
        long project = saveProject("早睡", 30);
        // A challenge is paid for and its order marked paid, and a single check-in then leaves
        // ¥1.00 to withdraw.
        ApiClient.INSTANCE.getInsuranceApiServices().payment(false, null).execute();
        markPaid(me.cloudId, "insurance");
        checkIn(project);
        InsuranceRankActivity rank = launch(InsuranceRankActivity.class);
        // The withdraw button only appears once the ranking screen has loaded the user's
        // withdrawable amount.
        waitUntil(() -> rank.findViewById(R.id.withdrawBtn).getVisibility() == View.VISIBLE);
        rank.findViewById(R.id.withdrawBtn).performClick();
        WithdrawActivity w = next(rank);
        waitUntil(() -> text(w, R.id.maxAmountLabel).length() > 0);
        assertEquals("最多1.00元", text(w, R.id.maxAmountLabel));
        apply(w, "1", "wx_new_year");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> w.findViewById(R.id.waitingView).getVisibility() == View.VISIBLE);
        assertEquals("提现金额 1.00元", text(w, R.id.applyAmountLabel));
        // After the request, InsuranceService's temporary withdrawal amount is back to 0.
        assertEquals(0.0, InsuranceService.INSTANCE.getTempWithdraw(), 0);
    }
}
