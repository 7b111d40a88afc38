/*
 * Exposes the Alipay operations as one Spring bean that hands each call to one of two helpers.
 * Order building, queries, refunds, closing, bill download and balance go to AliPayOrder, while
 * page, wap, app and precreate payments and transfers go to Pay, and AliPayInfo supplies the
 * shared settings. A payment is a three-step flow: a create*Order method builds an AliOrder,
 * createAliPayOrderInfo attaches the return and notify URLs, and the matching *_pay method sends
 * it. valiAliPaySign checks the signature of the current incoming callback and returns its
 * parameters with a result marker added.
 */
package com.velsaro.alipay;

import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayDataDataserviceBillDownloadurlQueryResponse;
import com.alipay.api.response.AlipayFundAccountQueryResponse;
import com.alipay.api.response.AlipayFundTransCommonQueryResponse;
import com.alipay.api.response.AlipayFundTransUniTransferResponse;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alipay.api.response.AlipayTradeCloseResponse;
import com.alipay.api.response.AlipayTradeFastpayRefundQueryResponse;
import com.alipay.api.response.AlipayTradePagePayResponse;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.alipay.api.response.AlipayTradeWapPayResponse;
import com.velsaro.alipay.configuration.AliPayInfo;
import com.velsaro.alipay.entity.order.AliOrder;
import com.velsaro.alipay.entity.order.AliOrderMustFillRequest;
import com.velsaro.alipay.entity.order.AliOrderSelectiveFillRequest;
import com.velsaro.alipay.entity.pay.AliPayOrderInfo;
import com.velsaro.alipay.entity.trans.AliPayTrans;
import com.velsaro.alipay.util.AliPayOrder;
import com.velsaro.alipay.util.Pay;
import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 支付宝支付
 */
@Component
public class AliPay {

    /**
     * Supplies the keys, the callback URLs and the result marker names read by init,
     * createAliPayOrderInfo and valiAliPaySign.
     */
    @Autowired
    private AliPayInfo aliPayInfo;
    @Autowired
    private AliPayOrder aliPayOrder;
    @Autowired
    private Pay pay;


    /**
     * Runs once after injection. It returns silently when TypeConvert.isNull is false for the app
     * id, private key and public key. Otherwise it logs a help text naming the required and
     * optional properties, but it does not throw, so startup continues.
     */
    @PostConstruct
    public void init() {
        if (!TypeConvert.isNull(aliPayInfo.getAppId()
                , aliPayInfo.getPrivateKey()
                , aliPayInfo.getPublicKey())) {
            return;
        }
        LogUtil.error("{}", "\n" +
                "{\n" +
                "                                     -- " +
                "Failed to read the configuration file, because the file does not exist! -- \n" +
                "                                           -- " +
                "Please configure the file first,Configuration is as follows: -- \n" +
                "   -- " +
                "Explain(Please create a folder in the resources below for the payment file named properties configuration file, that is, (*.properties)) -- \n" +
                "                                               -- spring.velsaro.alipay.appid = Merchant appid (*) -- \n" +
                "                                           -- spring.velsaro.alipay.private_key = Merchant private_key (*) -- \n" +
                "                                            -- spring.velsaro.alipay.public_key = Alipay public_key (*) -- \n" +
                "                                                -- spring.velsaro.alipay.charset = Merchant charset -- \n" +
                "                                              -- spring.velsaro.alipay.sign_type = Merchant sign_type -- \n" +
                "}\n");
    }

    /**
     * Each create*Order method passes both request objects unchanged to AliPayOrder and lets its
     * exceptions through. The returned AliOrder is then wrapped by createAliPayOrderInfo before a
     * pay call.
     */
    public AliOrder createPcOrder(AliOrderMustFillRequest aliOrderMustFillRequest, AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception {
        return aliPayOrder.createPcOrder(aliOrderMustFillRequest, aliOrderSelectiveFillRequest);
    }

    /**
     * Each null argument falls back to its configured URL on its own. A caller can therefore set
     * only return_url and pass null for notify_url to use the configured value. An empty string is
     * not null and is kept as given.
     */
    public AliPayOrderInfo createAliPayOrderInfo(String return_url, String notify_url, AliOrder aliOrder) {
        if (Objects.isNull(return_url))
            return_url = aliPayInfo.getReturn_url();
        if (Objects.isNull(notify_url))
            notify_url = aliPayInfo.getNotify_url();
        /* 调用有参构造函数赋值 */
        return new AliPayOrderInfo(return_url, notify_url, aliOrder);
    }

    /* 使用配置文件中的回调地址 */
    public AliPayOrderInfo createAliPayOrderInfo(AliOrder aliOrder) {
        // Unlike the three-argument overload, both URLs always come from AliPayInfo, even when
        // they are null there.
        return new AliPayOrderInfo(aliPayInfo.getReturn_url(), aliPayInfo.getNotify_url(), aliOrder);
    }

    /**
     * The *_pay methods pass the prepared AliPayOrderInfo to Pay and return the Alipay SDK
     * response type, with AlipayApiException passed up unchanged.
     */
    public AlipayTradePagePayResponse pc_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        return pay.pc_pay(aliPayOrderInfo);
    }

    public AliOrder createWapOrder(AliOrderMustFillRequest aliOrderMustFillRequest, AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception {
        return aliPayOrder.createWapOrder(aliOrderMustFillRequest, aliOrderSelectiveFillRequest);
    }

    public AlipayTradeWapPayResponse wap_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        return pay.wap_pay(aliPayOrderInfo);
    }

    public AliOrder createAppOrder(AliOrderMustFillRequest aliOrderMustFillRequest, AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception {
        return aliPayOrder.createAppOrder(aliOrderMustFillRequest, aliOrderSelectiveFillRequest);
    }

    public AlipayTradeAppPayResponse app_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        return pay.app_pay(aliPayOrderInfo);
    }

    public AliOrder createNativeOrder(AliOrderMustFillRequest aliOrderMustFillRequest, AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception {
        return aliPayOrder.createNativeOrder(aliOrderMustFillRequest, aliOrderSelectiveFillRequest);
    }

    /**
     * Both native_pay overloads return the precreate response; the second also hands logoPath to
     * Pay.
     */
    public AlipayTradePrecreateResponse native_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        return pay.native_pay(aliPayOrderInfo);
    }

    public AlipayTradePrecreateResponse native_pay(AliPayOrderInfo aliPayOrderInfo, String logoPath) throws AlipayApiException {
        return pay.native_pay(aliPayOrderInfo, logoPath);
    }

    /**
     * The query, refund, close, bill and balance methods pass their arguments straight to
     * AliPayOrder, so any handling of the paired trade_no and out_trade_no ids happens there.
     */
    public AlipayTradeQueryResponse queryAliOrderInfo(String trade_no, String out_trade_no) throws AlipayApiException {
        return aliPayOrder.queryAliOrderInfo(trade_no, out_trade_no);
    }

    public AlipayTradeRefundResponse refund(String trade_no, String out_trade_no, String refund_amount, String refund_reason, String out_request_no, String operator_id) throws AlipayApiException {
        return aliPayOrder.refund(trade_no, out_trade_no, refund_amount, refund_reason, out_request_no, operator_id);
    }

    public AlipayTradeFastpayRefundQueryResponse queryRefund(String trade_no, String out_trade_no, String out_request_no) throws AlipayApiException {
        return aliPayOrder.queryRefund(trade_no, out_trade_no, out_request_no);
    }

    public AlipayTradeCloseResponse closeOrder(String trade_no, String out_trade_no, String operator_id) throws AlipayApiException {
        return aliPayOrder.closeOrder(trade_no, out_trade_no, operator_id);
    }

    public AlipayDataDataserviceBillDownloadurlQueryResponse downloadBill(String bill_date, String bill_type) throws AlipayApiException {
        return aliPayOrder.downloadBill(bill_date, bill_type);
    }

    /**
     * Transfers go through Pay, while their status query below goes through AliPayOrder.
     */
    public AlipayFundTransUniTransferResponse transfers(AliPayTrans aliPayTrans) throws AlipayApiException {
        return pay.transfers(aliPayTrans);
    }

    public AlipayFundTransCommonQueryResponse queryAliTranesInfo(String order_id, String pay_fund_order_id, String out_biz_no) throws AlipayApiException {
        return aliPayOrder.queryAliTranesInfo(order_id, pay_fund_order_id, out_biz_no);
    }

    public AlipayFundAccountQueryResponse queryAccountBalance(String alipay_user_id) throws AlipayApiException {
        return aliPayOrder.queryAccountBalance(alipay_user_id);
    }

    /**
     * Reads the parameters of the request returned by BeanContextHolder.getRequest(), so it is
     * meant to be called while an incoming callback is being served. The result marker is written
     * into the same map under return_key, and only after the check, because that map is the
     * parameter set being verified. A request parameter with the same name is overwritten.
     */
    public Map<String, String> valiAliPaySign() {
        Map<String, String> paramsMap = this.convertRequestParamsToMap(BeanContextHolder.getRequest());
        boolean signVerified = false;
        // The cert mode check chooses between the Alipay public certificate file and the plain
        // public key, the same choice AliPayClient makes when it builds the client.
        try {
            /* 证书模式：用支付宝公钥证书验签 */
            if (aliPayInfo.isCertMode())
                signVerified = AlipaySignature.rsaCertCheckV1(paramsMap
                        , aliPayInfo.getPublicCertPath()
                        , aliPayInfo.getCharset()
                        , aliPayInfo.getSignType());
            else
                signVerified = AlipaySignature.rsaCheckV1(paramsMap
                        , aliPayInfo.getPublicKey()
                        , aliPayInfo.getCharset()
                        , aliPayInfo.getSignType());
        } catch (AlipayApiException e) {
            // A verification error is reported like a failed check: the map gets "failure" and the
            // parameters are still returned to the caller.
            paramsMap.put(aliPayInfo.getReturn_key(), "failure");
            return paramsMap;
        }
        // A passing check writes return_val ("success"); a false check writes "failure".
        if (!signVerified)
            paramsMap.put(aliPayInfo.getReturn_key(), "failure");
        else
            paramsMap.put(aliPayInfo.getReturn_key(), aliPayInfo.getReturn_val());
        return paramsMap;
    }

    /**
     * Flattens the servlet parameter map into single strings for the signature check. A single
     * value is kept as is, and several values are joined with commas: ["a","b"] builds ",a,b", and
     * substring(1) drops the leading comma to give "a,b". An empty array gives "".
     */
    protected Map<String, String> convertRequestParamsToMap(HttpServletRequest request) {
        Map<String, String> retMap = new HashMap<>();
        Set<Map.Entry<String, String[]>> entrySet = request.getParameterMap().entrySet();
        for (Map.Entry<String, String[]> entry : entrySet) {
            String name = entry.getKey();
            String[] values = entry.getValue();
            int valLen = values.length;
            if (valLen == 1) retMap.put(name, values[0]);
            else if (valLen > 1) {
                StringBuilder sb = new StringBuilder();
                for (String val : values) sb.append(",").append(val);
                retMap.put(name, sb.toString().substring(1));
            } else retMap.put(name, "");
        }
        return retMap;
    }
}
