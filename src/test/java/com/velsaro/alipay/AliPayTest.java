/*
 * Runs the starter in key mode against the local AlipayGateway, with a fixed app id and fixed
 * return and notify URLs. The page, wap and app tests split what the library hands back, a form or
 * an order string, into fields. They check the app's RSA2 sign over those fields and read the
 * biz_content JSON. The native and trade tests chain calls on one order: a GET of its qr_code pays
 * it in the gateway, and later refunds, queries and closes then see the new status. The last test
 * signs a notification, puts it on the mock request, then alters one field.
 */
package com.velsaro.alipay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.domain.GoodsDetail;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alipay.api.response.AlipayTradePagePayResponse;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.alipay.api.response.AlipayTradeWapPayResponse;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.velsaro.alipay.entity.AliPayType;
import com.velsaro.alipay.entity.order.AliOrder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Key mode: the payment orders, and the trade jobs against the stand-in gateway.
 */
@TestPropertySource(locations = "file:stubs/keys.properties", properties = {
        "spring.velsaro.alipay.appid=2021000000000001",
        "spring.velsaro.alipay.return_url=http://localhost/shop/return",
        "spring.velsaro.alipay.notify_url=http://localhost/shop/notify"})
class AliPayTest extends GatewayTestSupport {

    @Autowired
    private AliPay aliPay;
    @Autowired
    private MockHttpServletRequest request;
    // The app public key checks the signs the starter makes; the Alipay private key signs
    // notifications the way the gateway would.
    @Value("${gateway.app_public_key}")
    private String appPublicKey;
    @Value("${gateway.alipay_private_key}")
    private String alipayPrivateKey;
    // Set by GatewayTestSupport to the gateway's port, so the form's action can be compared with
    // it.
    @Value("${spring.velsaro.alipay.url}")
    private String url;

    /** The fields that a payment form posts: its action's query and its hidden inputs. */
    private static Map<String, String> formFields(String form) throws Exception {
        // Group 1 is the action URL's query, after the first '?' and up to the closing quote; with
        // no such action the assert fails and shows the form.
        Matcher action = Pattern.compile("action=\"[^?]*\\?([^\"]*)\"").matcher(form);
        assertTrue(action.find(), form);
        Map<String, String> fields = queryFields(action.group(1));
        // Values are matched as name then value, and &quot; is turned back into a quote so
        // biz_content parses as JSON. An input overwrites a query field with the same name.
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
        while (input.find())
            fields.put(input.group(1), input.group(2).replace("&quot;", "\""));
        return fields;
    }

    private static Map<String, String> queryFields(String query) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : query.split("&"))
            fields.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        return fields;
    }

    private void assertSignedByApp(Map<String, String> fields) throws Exception {
        // True only if the RSA2 sign matches exactly these field values under the app's public
        // key.
        assertTrue(AlipaySignature.rsaCheckV2(new HashMap<>(fields), appPublicKey, "UTF-8", "RSA2"));
    }

    @Test
    void pcPayFormPostsSignedOrderToGateway() throws Exception {
        GoodsDetail goods = new GoodsDetail();
        goods.setGoodsId("G-1");
        goods.setGoodsName("Tea");
        goods.setQuantity(2L);
        goods.setPrice("4.50");
        AliOrder order = aliPay.createPcOrder(must("PC-1", "9.00", "Tea set"), selective(Collections.singletonList(goods)));
        AlipayTradePagePayResponse response = aliPay.pc_pay(aliPay.createAliPayOrderInfo(order));

        assertTrue(response.getBody().contains("action=\"" + url + "?"), response.getBody());
        Map<String, String> fields = formFields(response.getBody());
        assertEquals("http://localhost/shop/return", fields.get("return_url"));
        assertEquals("http://localhost/shop/notify", fields.get("notify_url"));
        assertSignedByApp(fields);
        JSONObject biz = JSON.parseObject(fields.get("biz_content"));
        assertEquals("PC-1", biz.getString("out_trade_no"));
        assertEquals("9.00", biz.getString("total_amount"));
        assertEquals("Tea set", biz.getString("subject"));
        assertEquals("FAST_INSTANT_TRADE_PAY", biz.getString("product_code"));
        assertEquals("G-1", biz.getJSONArray("goods_detail").getJSONObject(0).getString("goods_id"));
        assertEquals("PC-1", response.getOutTradeNo());
    }

    @Test
    void wapPayUsesGivenReturnUrlAndAFreshOrderNumber() throws Exception {
        // The test expects a null out_trade_no to be generated. It also expects the explicit
        // return URL to win over the configured one and the null notify URL to fall back to the
        // configured notify_url.
        AliOrder order = aliPay.createWapOrder(must(null, "1.00", "Pen"), noGoods());
        AlipayTradeWapPayResponse response = aliPay.wap_pay(aliPay.createAliPayOrderInfo("http://localhost/wap/return", null, order));

        Map<String, String> fields = formFields(response.getBody());
        assertEquals("http://localhost/wap/return", fields.get("return_url"));
        assertEquals("http://localhost/shop/notify", fields.get("notify_url"));
        JSONObject biz = JSON.parseObject(fields.get("biz_content"));
        assertEquals("QUICK_WAP_WAY", biz.getString("product_code"));
        // \w{16,64} accepts, for example, a dashless 32-character UUID; a second order made the
        // same way must get a different number.
        assertTrue(order.getOut_trade_no().matches("\\w{16,64}"), order.getOut_trade_no());
        assertEquals(order.getOut_trade_no(), biz.getString("out_trade_no"));
        assertNotEquals(order.getOut_trade_no(), aliPay.createWapOrder(must(null, "1.00", "Pen"), noGoods()).getOut_trade_no());
    }

    @Test
    void appPayGivesSignedOrderString() throws Exception {
        AliOrder order = aliPay.createAppOrder(must("APP-1", "2.00", "Cup"), noGoods());
        AlipayTradeAppPayResponse response = aliPay.app_pay(aliPay.createAliPayOrderInfo(order));

        // The app order string is a bare query string rather than a form, so it is parsed
        // directly.
        Map<String, String> fields = queryFields(response.getBody());
        assertSignedByApp(fields);
        assertEquals("QUICK_MSECURITY_PAY", JSON.parseObject(fields.get("biz_content")).getString("product_code"));
        assertEquals("APP-1", response.getOutTradeNo());
    }

    @Test
    void orderWithoutPriceOrSubjectIsRefused() {
        // A price of only a space must be refused just as a null subject is; any Exception type
        // satisfies the assert.
        assertThrows(Exception.class, () -> aliPay.createPcOrder(must("X-1", " ", "Cup"), noGoods()));
        assertThrows(Exception.class, () -> aliPay.createNativeOrder(must("X-2", "1.00", null), noGoods()));
    }

    private AlipayTradePrecreateResponse nativeOrder(String outTradeNo, String price) throws Exception {
        AliOrder order = aliPay.createNativeOrder(must(outTradeNo, price, "Coffee"), noGoods());
        AlipayTradePrecreateResponse response = aliPay.native_pay(aliPay.createAliPayOrderInfo(order));
        // Precreate reaches AlipayGateway, so success means the sign passed and out_trade_no,
        // total_amount and subject were present.
        assertTrue(response.isSuccess(), response.getBody());
        return response;
    }

    @Test
    void nativePayGivesQrCodeAndLogoImageOfIt() throws Exception {
        AlipayTradePrecreateResponse response = nativeOrder("NATIVE-1", "3.00");
        assertEquals("NATIVE-1", response.getOutTradeNo());
        assertTrue(response.getQrCode().startsWith("http://127.0.0.1:"), response.getQrCode());
        assertEquals("WAIT_BUYER_PAY", aliPay.queryAliOrderInfo(null, "NATIVE-1").getTradeStatus());

        // Same out_trade_no again: the gateway's trades map replaces the earlier order instead of
        // refusing it.
        AliOrder order = aliPay.createNativeOrder(must("NATIVE-1", "3.00", "Coffee"), noGoods());
        // With a logo path, qr_code comes back as a base64 data URL of the image, which must still
        // decode to the plain qr_code text despite the logo.
        String image = aliPay.native_pay(aliPay.createAliPayOrderInfo(order), "src/test/resources/logo.png").getQrCode();
        String prefix = "data:image/jpg;base64,";
        assertTrue(image.startsWith(prefix), image);
        InputStream png = new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(prefix.length())));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(png))));
        assertEquals(response.getQrCode(), new MultiFormatReader().decode(bitmap).getText());
    }

    @Test
    void unknownOrderIsNotFound() throws Exception {
        // The gateway answers an unknown order as a business failure with code 40004 and this
        // sub_code; the call returns rather than throws.
        assertEquals("ACQ.TRADE_NOT_EXIST", aliPay.queryAliOrderInfo(null, "NO-SUCH-ORDER").getSubCode());
    }

    @Test
    void paidOrderIsRefundedInPartsUpToItsAmount() throws Exception {
        String qrCode = nativeOrder("REFUND-1", "10.00").getQrCode();
        // Reading one byte sends the GET, and the gateway then marks REFUND-1 paid and gives it a
        // trade_no before answering.
        try (InputStream scan = new URL(qrCode).openStream()) {
            scan.read();
        }
        assertEquals("TRADE_SUCCESS", aliPay.queryAliOrderInfo(null, "REFUND-1").getTradeStatus());

        // refund_fee is the running total refunded: 4.00 here, and 10.00 after the later 6.00.
        AlipayTradeRefundResponse refund = aliPay.refund(null, "REFUND-1", "4.00", "broken", "R-1", null);
        assertEquals("4.00", refund.getRefundFee());
        assertEquals("4.00", aliPay.queryRefund(null, "REFUND-1", "R-1").getRefundAmount());
        // 6.01 exceeds the 10.00 - 4.00 = 6.00 still refundable and is refused without touching
        // the total; exactly 6.00 then succeeds.
        assertEquals("ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", aliPay.refund(null, "REFUND-1", "6.01", null, "R-2", null).getSubCode());
        assertEquals("10.00", aliPay.refund(null, "REFUND-1", "6.00", null, "R-3", null).getRefundFee());
    }

    @Test
    void unpaidOrderCloses() throws Exception {
        nativeOrder("CLOSE-1", "5.00");
        // The gateway closes only WAIT_BUYER_PAY orders and refunds only TRADE_SUCCESS ones, so
        // the closed order's refund fails.
        assertTrue(aliPay.closeOrder(null, "CLOSE-1", null).isSuccess());
        assertEquals("TRADE_CLOSED", aliPay.queryAliOrderInfo(null, "CLOSE-1").getTradeStatus());
        assertEquals("ACQ.TRADE_STATUS_ERROR", aliPay.refund(null, "CLOSE-1", "1.00", null, "R-1", null).getSubCode());
    }

    @Test
    void billDownloadUrl() throws Exception {
        // The gateway accepts yyyy-MM or yyyy-MM-dd and echoes the date in the URL.
        String billUrl = aliPay.downloadBill("2026-11-30", AliPayType.BillType.trade.name()).getBillDownloadUrl();
        assertTrue(billUrl.startsWith("http://127.0.0.1:") && billUrl.contains("2026-11-30"), billUrl);
    }

    @Test
    void notificationSignIsChecked() throws Exception {
        Map<String, String> notice = new HashMap<>();
        notice.put("out_trade_no", "NOTIFY-1");
        notice.put("trade_status", "TRADE_SUCCESS");
        notice.put("total_amount", "8.00");
        // Signed as Alipay signs notifications: the sorted key=value content of every field except
        // sign and sign_type, RSA2 with the Alipay private key. sign_type is added only after
        // signing.
        notice.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(new HashMap<>(notice)), alipayPrivateKey, "UTF-8", "RSA2"));
        notice.put("sign_type", "RSA2");
        notice.forEach(request::setParameter);
        assertEquals("success", aliPay.valiAliPaySign().get("resultCode"));

        // Changing total_amount after signing must break the check; the other parameters keep
        // their earlier values.
        request.setParameter("total_amount", "0.01");
        assertEquals("failure", aliPay.valiAliPaySign().get("resultCode"));
    }
}
