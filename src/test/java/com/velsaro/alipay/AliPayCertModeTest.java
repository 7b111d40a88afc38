/*
 * Runs the starter in certificate mode against the local AlipayGateway. The app, Alipay and root
 * certificates under stubs/certs are configured, and the keys come from stubs/keys.properties. One
 * test pays a payee by transfer, finds the transfer again by out_biz_no and checks that the
 * balance fell by its amount. The other signs a notification with the Alipay private key and
 * expects valiAliPaySign to accept it.
 */
package com.velsaro.alipay;

import com.alipay.api.domain.Participant;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayFundTransCommonQueryResponse;
import com.alipay.api.response.AlipayFundTransUniTransferResponse;
import com.velsaro.alipay.entity.trans.AliPayTrans;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Cert mode: transfer, transfer query and balance against the stand-in gateway, and the notification's sign.
 */
@TestPropertySource(locations = "file:stubs/keys.properties", properties = {
        "spring.velsaro.alipay.appid=2021000000000001",
        "spring.velsaro.alipay.public_key=",
        "spring.velsaro.alipay.cert_path=stubs/certs/appCertPublicKey.crt",
        "spring.velsaro.alipay.public_cert_path=stubs/certs/alipayCertPublicKey_RSA2.crt",
        "spring.velsaro.alipay.root_cert_path=stubs/certs/alipayRootCert.crt"})
class AliPayCertModeTest extends GatewayTestSupport {

    @Autowired
    private AliPay aliPay;
    // This is the mock request Spring binds to the test thread, so parameters set on it are the
    // current request's parameters.
    @Autowired
    private MockHttpServletRequest request;
    @Value("${gateway.alipay_private_key}")
    private String alipayPrivateKey;

    private BigDecimal balance() throws Exception {
        // AlipayGateway keeps one in-memory balance and answers it for any account id.
        return new BigDecimal(aliPay.queryAccountBalance("2088000000000001").getAvailableAmount());
    }

    @Test
    void transferIsQueriedAndTakenFromBalance() throws Exception {
        // Read before the transfer so the test depends only on the difference, not on a starting
        // balance.
        BigDecimal before = balance();
        Participant payee = new Participant();
        payee.setIdentity("buyer@example.com");
        payee.setIdentityType("ALIPAY_LOGON_ID");
        payee.setName("Buyer");
        AliPayTrans trans = new AliPayTrans();
        trans.setOut_biz_no("T-1");
        trans.setTrans_amount("12.50");
        trans.setOrder_title("Refund of deposit");
        trans.setParticipant(payee);

        AlipayFundTransUniTransferResponse transfer = aliPay.transfers(trans);
        assertEquals("SUCCESS", transfer.getStatus(), transfer.getBody());
        assertNotNull(transfer.getOrderId());

        // Only "T-1", the transfer's out_biz_no, is given; the gateway compares it with each
        // stored transfer's order_id, pay_fund_order_id and out_biz_no.
        AlipayFundTransCommonQueryResponse query = aliPay.queryAliTranesInfo(null, null, "T-1");
        assertEquals(transfer.getOrderId(), query.getOrderId());
        assertEquals("12.50", query.getTransAmount());
        // BigDecimal.equals also compares scale, so the gateway's two-decimal answer must match
        // exactly, e.g. 10000.00 - 12.50 = 9987.50.
        assertEquals(before.subtract(new BigDecimal("12.50")), balance());
    }

    @Test
    void notificationSignIsCheckedWithAlipayCert() throws Exception {
        request.setParameter("out_trade_no", "NOTIFY-2");
        // The sign covers only out_trade_no=NOTIFY-2, since sign and sign_type are left out of the
        // signed content.
        request.setParameter("sign", AlipaySignature.rsaSign("out_trade_no=NOTIFY-2", alipayPrivateKey, "UTF-8", "RSA2"));
        request.setParameter("sign_type", "RSA2");
        assertEquals("success", aliPay.valiAliPaySign().get("resultCode"));
    }
}
