/*
 * Serves two endpoints on top of the injected AliPay bean. The GET handler turns the subject and
 * price query parameters into a native order and sends it, with the configured URLs, through
 * native_pay. It answers with a JSON object holding the precreate response's out_trade_no and
 * qr_code. The POST handler reads the sign check result for the notification in the current
 * request and answers success or failure as plain text.
 */
package com.velsaro.example;

import com.alipay.api.domain.GoodsDetail;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.velsaro.alipay.AliPay;
import com.velsaro.alipay.entity.order.AliOrder;
import com.velsaro.alipay.entity.order.AliOrderMustFillRequest;
import com.velsaro.alipay.entity.order.AliOrderSelectiveFillRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Face-to-face payment: /pay creates the order and its QR code; Alipay's notification comes to /alipay/notify.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    private AliPay aliPay;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/pay")
    public Map<String, String> pay(@RequestParam String subject, @RequestParam String price) throws Exception {
        // A null order number leaves the choice to createNativeOrder. Goods type, body, goods list
        // and passback params stay unset, and the buyer has 15 minutes to pay.
        AliOrder order = aliPay.createNativeOrder(new AliOrderMustFillRequest() {
            public String setOutTradeNo() { return null; }
            public String setPrice() { return price; }
            public String setSubject() { return subject; }
            public String setGoods_type() { return null; }
        }, new AliOrderSelectiveFillRequest() {
            public String setBody() { return null; }
            public List<GoodsDetail> setGoodsDetails() { return null; }
            public String setPassback_params() { return null; }
            public String setTimeout_express() { return "15m"; }
        });
        AlipayTradePrecreateResponse response = aliPay.native_pay(aliPay.createAliPayOrderInfo(order));
        // LinkedHashMap keeps out_trade_no ahead of qr_code in the JSON answer.
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("out_trade_no", response.getOutTradeNo());
        answer.put("qr_code", response.getQrCode());
        return answer;
    }

    @PostMapping("/alipay/notify")
    public String notifyPaid() {
        // Alipay keeps resending a notification until the text success comes back, so any other
        // answer, here failure, leaves it unacknowledged.
        return "success".equals(aliPay.valiAliPaySign().get("resultCode")) ? "success" : "failure";
    }
}
