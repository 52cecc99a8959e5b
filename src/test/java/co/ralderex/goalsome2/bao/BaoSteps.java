package co.ralderex.goalsome2.bao;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

import co.ralderex.goalsome2.AppTest;
import co.ralderex.goalsome2.Model.Api.ApiClient;
import co.ralderex.goalsome2.wxapi.WXPayEntryActivity;
import goalsome.server.GoalsomeServer;

/** Steps shared by the Bao and challenge tests. */
public final class BaoSteps {
    private BaoSteps() {
    }

    /** Saves a daily project of the signed-in user through the app's API; answers its cloudId. */
    public static long saveProject(String name, int duration) throws Exception {
        String data = ApiClient.INSTANCE.getProjectApiServices().save("{\"name\":\"" + name
                + "\",\"frequencyType\":\"Day\",\"frequency\":[1],\"deadline\":1380,\"duration\":" + duration + "}", 28800)
                .execute().body().data;
        return JSON.parseObject(data).getLongValue("cloudId");
    }

    /** Checks in on a project through the app's API. */
    public static void checkIn(long projectId) throws Exception {
        ApiClient.INSTANCE.getTweetApiServices().create("{\"projectCloudId\":" + projectId + ",\"content\":\"打卡\"}", 28800).execute();
    }

    /** Starts the activity the given one opened last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        T a = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        AppTest.settle();
        return a;
    }

    /** The row at an adapter position after the list is laid out. */
    public static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 480);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 480);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Test-only, as the issue allows: the user's newest order of that kind (bao, insurance) is
     * marked paid in the stand-in's memory; no route of the stand-in does that.
     */
    public static JSONObject markPaid(long userId, String kind) {
        JSONObject last = null;
        for (JSONObject o : GoalsomeServer.store().all("orders")) {
            if (o.getLongValue("_userId") == userId && kind.equals(o.getString("kind"))) last = o;
        }
        last.put("status", "Paid");
        return last;
    }

    /** WeChat's answer to the last pay request, delivered to WXPayEntryActivity as WeChat would. */
    public static void wechatAnswers(int errCode) throws Exception {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int sdk = 638058496;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", pkg);
        // The served SDK's check: hex MD5 of characters 1..8 of content + sdkVersion + package + its salt.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + sdk + pkg + "mMcShCsTr").substring(1, 9).getBytes());
        intent.putExtra("_mmessage_checksum", String.format("%032x", new BigInteger(1, md5)).getBytes());
        Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
        AppTest.settle();
    }

    /** WeChat reports the order paid: marked paid in the stand-in's memory, then answered; answers the order. */
    public static JSONObject wechatPaid(long userId, String kind) throws Exception {
        JSONObject order = markPaid(userId, kind);
        wechatAnswers(BaseResp.ErrCode.ERR_OK);
        return order;
    }
}
