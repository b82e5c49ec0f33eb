/*
 * Runs three screen rules of the app under Robolectric. The VIP center test sends the app's
 * requests through a local HTTP proxy. The proxy forwards each call to the test server and can
 * overwrite one field in the JSON "result" of chosen endpoints, so a price or a space answer
 * arrives with a token that does not match. The proxy also counts the XMGetVipStat replies it has
 * sent. The paging test fills the message board, then drives onLoadMore against an empty page and
 * an unreachable base URL. The calculator test checks the result text and exponent suffix for a
 * table of inputs.
 */
package com.elbelio.photo;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elbelio.photo.iactivity.MsgBoardActivity;
import com.elbelio.photo.iactivity.VIPCenterFragmentActivty;
import com.elbelio.photo.idata.UserInfo;
import com.elbelio.photo.iutil.DialogUtils;
import com.elbelio.photo.pay.wxpay.WXPay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ScreenRulesTest extends AppTestBase {

    /** endpoint -> result field the proxy garbles on its way back */
    private final Map<String, String> garble = new HashMap<>();
    /**
     * Counts the XMGetVipStat replies the proxy has fully sent. It is raised only after the
     * exchange is closed, so a count of 1 means the app already has that answer to read.
     */
    private final AtomicInteger statusAnswers = new AtomicInteger();

    /** Passes every request on to the stand-in and garbles one field of the chosen answers. */
    private HttpServer proxy() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back from getAddress()
        // when the base URL property is set below.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // The endpoint name is the path with every slash and the .ashx suffix removed, e.g.
            // /XMGetVipStat.ashx becomes XMGetVipStat. It serves both as the garble key and as the
            // name rebuilt into the forwarded URL.
            String name = ex.getRequestURI().getPath().replace("/", "").replace(".ashx", "");
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + name + ".ashx").openConnection();
            c.setDoOutput(true);
            // Copies the app's Content-Type so the forwarded body carries the same description of
            // its format.
            c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            // The whole reply is parsed as UTF-8 JSON so that a single field can be replaced and
            // the object written out again.
            JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (garble.containsKey(name)) {
                // Replaces only the chosen field inside the result object with a fixed text. This
                // step expects the endpoint's answer to contain a result object.
                reply.getJSONObject("result").put(garble.get(name), "garbled");
            }
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The status is always 200, and the length is that of the rewritten body, because
            // garbling changes the size.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            if (name.equals("XMGetVipStat")) {
                statusAnswers.incrementAndGet();
            }
        });
        proxy.start();
        // Pointing photo.base_url at the proxy sends every later app request through it.
        System.setProperty("photo.base_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
        return proxy;
    }

    /**
     * Taps pay and then the WeChat entry of the latest popup window. This starts the order request
     * that the garble map can tamper with.
     */
    private void payByWeChat(VIPCenterFragmentActivty vip) {
        vip.findViewById(R.id.tv_pay).performClick();
        PopupWindow pay = shadowOf(app).getLatestPopupWindow();
        pay.getContentView().findViewById(R.id.ll_wxpay).performClick();
    }

    @Test
    public void vipCenterDropsAnOrderOrASpaceWhoseTokenDoesNotMatch() throws Exception {
        String userId = ScreenJobsTest.login(this);
        // Gives the user a server-side space value that differs from the stored one, so the final
        // assertion can tell which value was kept.
        server.setAvailable(userId, 10485760);
        HttpServer proxy = proxy();
        try {
            VIPCenterFragmentActivty vip = start(VIPCenterFragmentActivty.class, new Intent());
            ListView list = vip.findViewById(R.id.lv_vipcenter);
            // More than two rows means the VIP items have loaded.
            waitFor("VIP items", () -> list.getCount() > 2);

            // a price whose MoneyToken doesn't match: no payment starts
            garble.put("AXMAddVipOrder", "MoneyToken");
            // Clearing the callback first lets assertNull prove that the garbled order started no
            // payment.
            WXPay.setCallback(null);
            payByWeChat(vip);
            waitFor("error shown", () -> app.getString(R.string.connct_error).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(WXPay.getCallback());

            // paid, but the space comes with a wrong AvailableToken: the stored space stays
            garble.clear();
            garble.put("XMGetVipStat", "AvailableToken");
            payByWeChat(vip);
            waitFor("order placed", () -> WXPay.getCallback() != null);
            // Reports a WeChat payment success by hand, after which the app asks XMGetVipStat for
            // the space.
            WXPay.getCallback().onPaySuccess();
            waitFor("status answered", () -> statusAnswers.get() == 1);
            ScreenJobsTest.call(this, "XMGetMyAdvice", ScreenJobsTest.signed(userId)); // lets the answer arrive
            // 1048576 is the value stored before the payment. Had the garbled answer been
            // accepted, the stored value would have become the server's figure set above.
            assertEquals(1048576, DataSupport.findFirst(UserInfo.class).getAvailable());
        } finally {
            // Stopping in finally frees the proxy's port even when an assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void listPagingStepsBackOnAnEmptyOrFailedPage() {
        String userId = ScreenJobsTest.login(this);
        // Posts ten messages through the server. With them, the first page of the board shows 12
        // rows.
        for (int i = 0; i < 10; i++) {
            Map<String, String> p = ScreenJobsTest.signed(userId);
            p.put("content", "留言" + i);
            ScreenJobsTest.call(this, "XMAddMessage", p);
        }
        MsgBoardActivity board = start(MsgBoardActivity.class, new Intent());
        ListView list = board.findViewById(R.id.lv_msgboard);
        waitFor("first page", () -> list.getCount() == 12);
        board.onLoadMore(); // page 1 is empty
        // pageNum is private and is read by reflection. After the empty page it has stepped back
        // from 1 to 0.
        waitFor("empty page", () -> (int) ReflectionHelpers.getField(board, "pageNum") == 0);
        assertEquals(12, list.getCount());

        System.setProperty("photo.base_url", "http://127.0.0.1:1/"); // no server there
        board.onLoadMore();
        waitFor("failed page", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A failed page also steps pageNum back to 0 and keeps the 12 rows already shown.
        assertEquals(0, (int) ReflectionHelpers.getField(board, "pageNum"));
        assertEquals(12, list.getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connct_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void calculatorResultTextAndSuffix() {
        // Each row holds an input, the expected result text and the expected suffix. For example,
        // 3E12 splits into 3 and ×10^12, while Infinity and NaN give the same text and an empty
        // suffix.
        String[][] cases = {{"42", "42", ""}, {"-0.125", "-0.125", ""}, {"3E12", "3", "×10^12"},
                {"1.5E-7", "1.5", "×10^-7"}, {"Infinity", "错误", ""}, {"NaN", "错误", ""}};
        for (String[] c : cases) {
            // The input is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], DialogUtils.getResultText(app, c[0]));
            assertEquals(c[0], c[2], DialogUtils.getResultSuffix(app, c[0]));
        }
    }
}
