/*
 * Builds AliOrder objects for each payment channel and wraps Alipay's trade query, refund, close,
 * bill and fund account APIs. Every create*Order method starts from getOrder, which validates
 * price and subject and copies fields from the two caller-supplied request objects; the channel
 * method then overwrites product_code. The remaining methods each put their arguments into a
 * fastjson object, set it as the request's biz content and run it through the client from the
 * injected AliPayClient. Trade calls use execute, while the fund transfer and balance queries use
 * certificateExecute.
 */
package com.velsaro.alipay.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.request.AlipayDataDataserviceBillDownloadurlQueryRequest;
import com.alipay.api.request.AlipayFundAccountQueryRequest;
import com.alipay.api.request.AlipayFundTransCommonQueryRequest;
import com.alipay.api.request.AlipayTradeCloseRequest;
import com.alipay.api.request.AlipayTradeFastpayRefundQueryRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayDataDataserviceBillDownloadurlQueryResponse;
import com.alipay.api.response.AlipayFundAccountQueryResponse;
import com.alipay.api.response.AlipayFundTransCommonQueryResponse;
import com.alipay.api.response.AlipayTradeCloseResponse;
import com.alipay.api.response.AlipayTradeFastpayRefundQueryResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.velsaro.alipay.configuration.AliPayClient;
import com.velsaro.alipay.entity.order.AliOrder;
import com.velsaro.alipay.entity.order.AliOrderMustFillRequest;
import com.velsaro.alipay.entity.order.AliOrderSelectiveFillRequest;
import com.velsaro.util.TypeConvert;

import java.util.Objects;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component the client field below is injected, so this class must come from the
 * container; an instance made with new leaves aliPayClient null and every API method fails.
 */
@Component
public class AliPayOrder {

    /**
     * Source of the Alipay client; each method calls getAlipayClient() per request rather than
     * caching it here.
     */
    @Autowired private AliPayClient aliPayClient;

    /**
     * 获取订单
     * @param aliOrderMustFillRequest    必填的字段
     * @param aliOrderSelectiveFillRequest   非必填字段
     * @return                AliOrder
     * @throws Exception      Exception
     */
    public AliOrder getOrder(AliOrderMustFillRequest aliOrderMustFillRequest,
                             AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception{
        // Start from the order built by createOrder(true); every later step overwrites or adds
        // fields on it. Both request objects must be non-null, since their abstract methods are
        // called directly below.
        AliOrder aliOrder = new AliOrder().createOrder(true);
        /*
         * 金额和标题是必须设置的
         */
        if(TypeConvert.isNull(aliOrderMustFillRequest.setPrice())){
            throw new Exception("price 必须设置!");
        }
        // Subject is checked only after price passes, so a request missing both reports only the
        // price error.
        if(TypeConvert.isNull(aliOrderMustFillRequest.setSubject())){
            throw new Exception("subject 必须设置!");
        }
        // The abstract set* methods act as getters and several are called twice here
        // (setOutTradeNo, setPrice, setSubject, setGoods_type), so implementations must return the
        // same value on each call. With no order number supplied, whatever createOrder(true) put
        // on the order is kept.
        if(!TypeConvert.isNull(aliOrderMustFillRequest.setOutTradeNo())){
            /*
             * 设置订单编号，商户网站的订单编号(保证在商户端不能重复)
             */
            aliOrder.setOut_trade_no(aliOrderMustFillRequest.setOutTradeNo());
        }
        // Default product code for PC page payment; each create*Order method sets its own code
        // afterwards, so only direct callers of getOrder keep this one.
        aliOrder.setProduct_code("FAST_INSTANT_TRADE_PAY");
        // Price goes in as the request's string with no format or range check; "0.01" reaches
        // total_amount unchanged.
        aliOrder.setTotal_amount(aliOrderMustFillRequest.setPrice());
        aliOrder.setSubject(aliOrderMustFillRequest.setSubject());
        // Body and passback params pass through TypeConvert.nullToEmpty, while the goods list on
        // the next line and the timeout below are copied as returned and may stay null.
        aliOrder.setBody(TypeConvert.nullToEmpty(aliOrderSelectiveFillRequest.setBody()));
        aliOrder.setGoodsDetailList(aliOrderSelectiveFillRequest.setGoodsDetails());
        // The goods type set next falls back to "0" only when the request returns null; an empty
        // string is kept, because that check uses Objects.isNull rather than TypeConvert.isNull.
        aliOrder.setPassback_params(TypeConvert.nullToEmpty(aliOrderSelectiveFillRequest.setPassback_params()));
        /*
         * 商品主类型：0—虚拟类商品，1—实物类商品，未设置时为0
         * 注：虚拟类商品不支持使用花呗渠道
         */
        aliOrder.setGoods_type(Objects.isNull(aliOrderMustFillRequest.setGoods_type()) ? "0" : aliOrderMustFillRequest.setGoods_type());

        // Timeout is copied without checking it against the 1m to 15d format described on
        // AliOrderSelectiveFillRequest.
        aliOrder.setTimeout_express(aliOrderSelectiveFillRequest.setTimeout_express());
        return aliOrder;
    }

    /**
     * 电脑订单
     * @param aliOrderMustFillRequest   必填字段
     * @param aliOrderSelectiveFillRequest  非必填字段
     * @return                 AliOrder
     * @throws Exception       Exception
     */
    public  AliOrder createPcOrder(AliOrderMustFillRequest aliOrderMustFillRequest,
                               AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception{
        // getOrder does all validation and copying, and its exceptions propagate unchanged; this
        // method only sets the PC product code, the same value getOrder already used.
        AliOrder aliOrder = this.getOrder(aliOrderMustFillRequest,aliOrderSelectiveFillRequest);
        /*
         * 销售产品码，电脑端使用FAST_INSTANT_TRADE_PAY
         */
        aliOrder.setProduct_code("FAST_INSTANT_TRADE_PAY");
        return aliOrder;
    }

    /**
     * 创建手机订单
     * @param aliOrderMustFillRequest    必填字段
     * @param aliOrderSelectiveFillRequest   非必填字段
     * @return                  AliOrder
     * @throws Exception        Exception
     */
    public  AliOrder createWapOrder(AliOrderMustFillRequest aliOrderMustFillRequest,
                               AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception {
        // Same base order as the PC flow; only product_code is replaced, with the mobile web
        // payment code.
        AliOrder aliOrder = this.getOrder(aliOrderMustFillRequest,aliOrderSelectiveFillRequest);
        /*
         * 对于手机网页支付，product_code 必须是 QUICK_WAP_WAY
         * 对于手机app支付，product_code必须是 QUICK_MSECURITY_PAY
         */
        aliOrder.setProduct_code("QUICK_WAP_WAY");
        return aliOrder;
    }

    /**
     * 创建app端订单
     * @param aliOrderMustFillRequest   必填字段
     * @param aliOrderSelectiveFillRequest  非必填字段
     * @return                  AliOrder
     * @throws Exception        Exception
     */
    public  AliOrder createAppOrder(AliOrderMustFillRequest aliOrderMustFillRequest,
                               AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception{
        // Same base order again; only product_code differs, set to the app payment code.
        AliOrder aliOrder = this.getOrder(aliOrderMustFillRequest,aliOrderSelectiveFillRequest);
        /*
         * 对于手机app支付，product_code必须是 QUICK_MSECURITY_PAY
         */
        aliOrder.setProduct_code("QUICK_MSECURITY_PAY");

        return aliOrder;
    }

    /**
     * 创建native订单
     * @param aliOrderMustFillRequest  必填字段
     * @param aliOrderSelectiveFillRequest    非必填字段
     * @return                  AliOrder
     * @throws Exception        Exception
     */
    public AliOrder createNativeOrder(AliOrderMustFillRequest aliOrderMustFillRequest,
                                      AliOrderSelectiveFillRequest aliOrderSelectiveFillRequest) throws Exception{
        // Besides replacing product_code, the face-to-face order gets a store id and QR pay mode
        // that are constants, not taken from either request object.
        AliOrder aliOrder = this.getOrder(aliOrderMustFillRequest,aliOrderSelectiveFillRequest);
        /*
         * 商户门店编号
         */
        aliOrder.setStore_id("DEMO_STORE_001");
        aliOrder.setProduct_code("FACE_TO_FACE_PAYMENT");
        aliOrder.setQr_pay_mode("4"); // 设置二维码模式
        return aliOrder;
    }

    /**
     * 根据订单号查询查询订单信息
     * @param trade_no       支付宝的交易号
     * @param out_trade_no   创建交易传入的商户订单号
     * @return               AlipayTradeQueryResponse
     * @throws AlipayApiException Exception
     */
    public AlipayTradeQueryResponse queryAliOrderInfo(String trade_no, String out_trade_no) throws AlipayApiException {
        // Either identifier is enough and blank ones are left out of the JSON; if both are blank
        // the biz content is "{}" and the query carries no order key.
        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        JSONObject jsonObject = new JSONObject();
        if(Strings.isNotBlank(trade_no)){
            jsonObject.put("trade_no",trade_no);
        }
        if(Strings.isNotBlank(out_trade_no)){
            jsonObject.put("out_trade_no",out_trade_no);
        }
        request.setBizContent(JSON.toJSONString(jsonObject));
        // Trade queries use execute, while the fund methods further down use certificateExecute on
        // the same client object.
        return aliPayClient.getAlipayClient().execute(request);
    }

    /**
     * 当交易发生之后一段时间内，由于买家或者卖家的原因需要退款时，退款订单
     * @param trade_no             支付宝的交易号
     * @param out_trade_no         创建交易传入的商户订单号
     * @param refund_amount        需要退款的金额,该金额不能大于订单金额
     * @param refund_reason        退款的原因说明
     * @param out_request_no       标识一次退款请求，同一笔交易多次退款需要保证唯一
     * @param operator_id          商户的操作员编号
     * @return                     AlipayTradeRefundResponse
     * @throws AlipayApiException  Exception
     */
    public AlipayTradeRefundResponse refund(String trade_no, String out_trade_no,
                                            String refund_amount, String refund_reason,
                                            String out_request_no, String operator_id) throws AlipayApiException {
        // All six keys are put even when an argument is null; fastjson's default serialization
        // omits null map values, so refund(null, "A100", "1.00", ...) sends out_trade_no but no
        // trade_no key.
        AlipayTradeRefundRequest alipayTradeRefundRequest = new AlipayTradeRefundRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("trade_no",trade_no);
        jsonObject.put("out_trade_no",out_trade_no);
        jsonObject.put("refund_amount",refund_amount);
        jsonObject.put("refund_reason",refund_reason);
        // out_request_no is the key queryRefund needs later to find this refund, so callers should
        // keep the value they pass here.
        jsonObject.put("out_request_no",out_request_no);
        jsonObject.put("operator_id",operator_id);
        alipayTradeRefundRequest.setBizContent(jsonObject.toJSONString());
        return aliPayClient.getAlipayClient().execute(alipayTradeRefundRequest);
    }

    /**
     *  商户可使用该接口查询自已通过alipay.trade.refund提交的退款请求是否执行成功
     * 请求参数 out_request_no 必填 同一笔交易多次退款需要保证唯一
     * @param trade_no             支付宝的交易号
     * @param out_trade_no         创建交易传入的商户订单号
     * @param out_request_no       商户本次退款请求的标识号
     * @return                     AlipayTradeFastpayRefundQueryResponse
     * @throws AlipayApiException  Exception
     */
    public AlipayTradeFastpayRefundQueryResponse queryRefund(String trade_no, String out_trade_no,
                                                                    String out_request_no) throws AlipayApiException {
        // Same null-dropping pattern as refund; out_request_no should equal the one sent to refund
        // so the lookup targets that request.
        AlipayTradeFastpayRefundQueryRequest alipayTradeFastpayRefundQueryRequest = new AlipayTradeFastpayRefundQueryRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("trade_no",trade_no);
        jsonObject.put("out_trade_no",out_trade_no);
        jsonObject.put("out_request_no",out_request_no);
        alipayTradeFastpayRefundQueryRequest.setBizContent(JSON.toJSONString(jsonObject));
        return aliPayClient.getAlipayClient().execute(alipayTradeFastpayRefundQueryRequest);
    }

    /**
     * 用于交易创建后，用户在一定时间内未进行支付，可调用该接口直接将未付款的交易进行关闭。
     * @param trade_no             支付宝的交易号
     * @param out_trade_no         订单支付时传入的商户订单号
     * @param operator_id          商户的操作员id
     * @return                     AlipayTradeCloseResponse
     * @throws AlipayApiException  Exception
     */
    public AlipayTradeCloseResponse closeOrder(String trade_no, String out_trade_no,
                                               String operator_id) throws AlipayApiException {
        // Closes by either identifier; null arguments are omitted from the JSON as in refund.
        AlipayTradeCloseRequest alipayTradeCloseRequest = new AlipayTradeCloseRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("trade_no",trade_no);
        jsonObject.put("out_trade_no",out_trade_no);
        jsonObject.put("operator_id",operator_id);
        alipayTradeCloseRequest.setBizContent(jsonObject.toJSONString());
        return aliPayClient.getAlipayClient().execute(alipayTradeCloseRequest);
    }

    /**
     * 商户通过查询对账文件下载地址获取某一日的交易账单数据
     * @param bill_date           账单的具体日期
     * @param bill_type           账单类型账单类型 trade-商户基于支付宝交易收单的业务账单, signcustomer　- 基于商户支付宝余额收入及支出等资金变动的帐务账单
     * @return                    AlipayDataDataserviceBillDownloadurlQueryResponse
     * @throws AlipayApiException Exception
     */
    public AlipayDataDataserviceBillDownloadurlQueryResponse downloadBill(String bill_date,
                                                                          String bill_type) throws AlipayApiException {
        // bill_type takes the same strings as the values in AliPayType.BillType (trade or
        // signcustomer), but arrives as a plain string with no check; bill_date is not validated
        // either.
        AlipayDataDataserviceBillDownloadurlQueryRequest alipayDataDataserviceBillDownloadurlQueryRequest = new AlipayDataDataserviceBillDownloadurlQueryRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bill_date",bill_date);
        jsonObject.put("bill_type",bill_type);
        alipayDataDataserviceBillDownloadurlQueryRequest.setBizContent(jsonObject.toJSONString());
        return aliPayClient.getAlipayClient().execute(alipayDataDataserviceBillDownloadurlQueryRequest);
    }

    /**
     * 支持第三方服务商发起转账后的单据查询，返回查询单据与转账单据相关的信息，包括转账单据明细等信息；
     * 商户也可以定时查询未提供回执的转账，避免出现未收到回执但转账已成功的情况
     *重要参数：
     *outBizNo：商户协议转账的唯一订单号
     *payFundOrderId：支付单据号,等同于转账交易时的orderId
     *status：支付状态
     *NOT_SUBMITTED: 未提交
     *PROCESSING: 处理中
     *SUCCESS: 已支付
     *FAIL: 支付失败
     *WAIT_PAYMENT_NOTIFY: 待支付通知。中间态，表示对应子单需要根据子单状态推进整单状态.
     *finishDate：变更时间
     *createDate：创建时间
     * @param order_id            支付宝转账单据号，与商家转账单据号不能同时为空。
     * @param pay_fund_order_id   支付单据号。输入该字段，则返回与该支付单的记录（流水）
     * @param out_biz_no          商户网站唯一订单号。发起转账来源方定义的转账单据ID，用于将转账回执通知给商户。
     * @return                    AlipayFundTransCommonQueryResponse
     * @throws AlipayApiException Exception
     */
    public AlipayFundTransCommonQueryResponse queryAliTranesInfo(String order_id, String pay_fund_order_id,
                                                                 String out_biz_no) throws AlipayApiException {
        // order_id, pay_fund_order_id and out_biz_no are alternative lookup keys and null ones are
        // omitted; product_code and biz_scene are fixed to the same values AliPayTrans defaults
        // to, matching transfers sent by Pay.transfers with those defaults.
        AlipayFundTransCommonQueryRequest alipayFundTransCommonQueryRequest = new AlipayFundTransCommonQueryRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("order_id",order_id);
        jsonObject.put("pay_fund_order_id",pay_fund_order_id);
        jsonObject.put("out_biz_no",out_biz_no);
        jsonObject.put("product_code","TRANS_ACCOUNT_NO_PWD");
        jsonObject.put("biz_scene","DIRECT_TRANSFER");

        alipayFundTransCommonQueryRequest.setBizContent(JSON.toJSONString(jsonObject));
        // Fund APIs go through certificateExecute, matching Pay.transfers, rather than the execute
        // used for trade queries.
        return aliPayClient.getAlipayClient()
                .certificateExecute(alipayFundTransCommonQueryRequest);
    }

    /**
     * 查询余额:在个人无密转账的场景下，实时查询签约主体的可用余额和不可用余额
     *   {
     *   	available_amount: "20000.00",
     *   	freeze_amount: "10.00",
     *   	total_amount: "20010.00",
     *   	account_status_info: [
     *   		{
     *   			account_status: "NORMAL",
     *   			status_code_reason: "ok"
     *   		}
     *   	],
     *   	code: "10000",
     *   	msg: "Success"
     *    }
     * @param alipay_user_id       支付宝用户的唯一userId
     * @return                     AlipayFundAccountQueryResponse
     * @throws AlipayApiException  Exception
     */
    public AlipayFundAccountQueryResponse queryAccountBalance(String alipay_user_id) throws AlipayApiException {
        AlipayFundAccountQueryRequest alipayFundAccountQueryRequest = new AlipayFundAccountQueryRequest();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("alipay_user_id",alipay_user_id);
        // account_type is fixed for every call; a null user id is dropped from the JSON, leaving
        // only account_type in the biz content.
        jsonObject.put("account_type","ACCTRANS_ACCOUNT");
        alipayFundAccountQueryRequest.setBizContent(jsonObject.toJSONString());

        return aliPayClient.getAlipayClient().certificateExecute(alipayFundAccountQueryRequest);
    }

}
