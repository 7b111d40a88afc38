/*
 * Sends prepared orders to Alipay for each checkout channel and issues single transfers. Each
 * payment method takes an AliPayOrderInfo, copies its return URL (null becomes empty), notify URL
 * and biz content into a channel-specific request, runs it through the injected client and stamps
 * the order's out_trade_no on the response so callers can match it to their order. PC and mobile
 * web use pageExecute, app uses sdkExecute, native uses execute and transfers use
 * certificateExecute. The logo overload of native_pay reuses the plain one and then swaps the QR
 * text for an embedded image.
 */
package com.velsaro.alipay.util;

import com.alibaba.fastjson.JSON;
import com.alipay.api.AlipayApiException;
import com.alipay.api.request.AlipayFundTransUniTransferRequest;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeWapPayRequest;
import com.alipay.api.response.AlipayFundTransUniTransferResponse;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alipay.api.response.AlipayTradePagePayResponse;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeWapPayResponse;
import com.velsaro.alipay.configuration.AliPayClient;
import com.velsaro.alipay.entity.pay.AliPayOrderInfo;
import com.velsaro.alipay.entity.trans.AliPayTrans;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.qrcode.QRCodeUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.Base64;

/**
 * Registered under the bean name ali_pay, so name-based lookups must use that string rather than
 * the default derived from the class name.
 */
@Component("ali_pay")
public class Pay {

    @Autowired private AliPayClient aliPayClient;

    /**
     * 电脑支付
     * @param aliPayOrderInfo  订单信息对象
     * @return            AlipayTradePagePayResponse
     * @throws AlipayApiException   Exception
     */
    public AlipayTradePagePayResponse pc_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        // The AliPayOrderInfo must carry a non-null AliOrder, since its out_trade_no is read after
        // the request runs; the biz content is sent as is, so the order must already be complete.
        AlipayTradePagePayRequest alipayRequest = new AlipayTradePagePayRequest();
        /*
         *  同步通知，支付完成后，支付成功页面返回商户的地址
         */
        alipayRequest.setReturnUrl(TypeConvert.nullToEmpty(aliPayOrderInfo.getReturn_url()));
        /*
         * 异步通知
         */
        alipayRequest.setNotifyUrl(aliPayOrderInfo.getNotify_url());
        /*
         * 支付宝需要的参数
         */
        alipayRequest.setBizContent(aliPayOrderInfo.getBizContent());
        /*
         * 执行后会返回一个支付界面的form表单,直接往前端写forms标签即可
         */
        AlipayTradePagePayResponse alipayTradePagePayResponse =
                aliPayClient.getAlipayClient().pageExecute(alipayRequest);

        // 响应对象的集合中添加订单编号
        alipayTradePagePayResponse.setOutTradeNo(aliPayOrderInfo.getAliOrder().getOut_trade_no());
        // The out_trade_no on this response comes from the local order, not from Alipay.
        return alipayTradePagePayResponse;
    }

    /**
     * 创建手机支付
     * @param aliPayOrderInfo  订单信息对象
     * @return           AlipayTradeWapPayResponse
     * @throws AlipayApiException   Exception
     */
    public AlipayTradeWapPayResponse wap_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException{
        // Same flow as pc_pay; only the request class differs, the mobile web one.
        AlipayTradeWapPayRequest alipayTradeWapPayRequest = new AlipayTradeWapPayRequest();
        /*
         * 同步通知，支付完成后，支付成功页面返回商户的地址
         */
        alipayTradeWapPayRequest.setReturnUrl(TypeConvert.nullToEmpty(aliPayOrderInfo.getReturn_url()));
        /*
         * 异步通知
         */
        alipayTradeWapPayRequest.setNotifyUrl(aliPayOrderInfo.getNotify_url());
        /*
         * 支付宝需要的参数
         */
        alipayTradeWapPayRequest.setBizContent(aliPayOrderInfo.getBizContent());
        /*
         * 执行后会返回一个支付界面的form表单,直接往前端写forms标签即可
         */
        AlipayTradeWapPayResponse alipayTradeWapPayResponse =
                aliPayClient.getAlipayClient().pageExecute(alipayTradeWapPayRequest);

        // Copying out_trade_no lets callers match the returned form to their order without parsing
        // the biz content.
        alipayTradeWapPayResponse.setOutTradeNo(aliPayOrderInfo.getAliOrder().getOut_trade_no());
        return alipayTradeWapPayResponse;
    }

    /**
     * 创建app支付
     * @param aliPayOrderInfo  订单信息对象
     * @return          AlipayTradeAppPayResponse
     * @throws AlipayApiException   Exception
     */
    public AlipayTradeAppPayResponse app_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        // Same setup as pc_pay, but the request goes through sdkExecute below instead of
        // pageExecute.
        AlipayTradeAppPayRequest alipayTradeAppPayRequest = new AlipayTradeAppPayRequest();
        /*
         * 同步通知，支付完成后，支付成功页面返回商户的地址
         */
        alipayTradeAppPayRequest.setReturnUrl(TypeConvert.nullToEmpty(aliPayOrderInfo.getReturn_url()));
        /*
         * 异步通知
         */
        alipayTradeAppPayRequest.setNotifyUrl(aliPayOrderInfo.getNotify_url());
        /*
         * 支付宝需要的参数
         */
        alipayTradeAppPayRequest.setBizContent(aliPayOrderInfo.getBizContent());
        /*
         * 执行后会返回一个body字段，将其返回给app端。app端拿到body字段后，对body字段未做过urlencode处理的直接作为支付宝欲支付表单的字符串后，就可以拉起支付宝的客户端去完成支付。
         */
        AlipayTradeAppPayResponse alipayTradeAppPayResponse =
                aliPayClient.getAlipayClient().sdkExecute(alipayTradeAppPayRequest);

        alipayTradeAppPayResponse.setOutTradeNo(aliPayOrderInfo.getAliOrder().getOut_trade_no());
        return alipayTradeAppPayResponse;
    }

    /**
     * 创建native支付
     * @param aliPayOrderInfo  订单信息对象
     * @return          AlipayTradePrecreateResponse
     * @throws AlipayApiException   Exception
     */
    public AlipayTradePrecreateResponse native_pay(AliPayOrderInfo aliPayOrderInfo) throws AlipayApiException {
        // Precreate goes through execute, a real call to Alipay; the QR code text in its response
        // is what the logo overload renders.
        AlipayTradePrecreateRequest alipayTradePrecreateRequest = new AlipayTradePrecreateRequest();

        /*
         * 同步通知，支付完成后，支付成功页面返回商户的地址
         */
        alipayTradePrecreateRequest.setReturnUrl(TypeConvert.nullToEmpty(aliPayOrderInfo.getReturn_url()));
        /*
         * 异步通知
         */
        alipayTradePrecreateRequest.setNotifyUrl(aliPayOrderInfo.getNotify_url());
        /*
         * 支付宝需要的参数
         */
        alipayTradePrecreateRequest.setBizContent(aliPayOrderInfo.getBizContent());

        AlipayTradePrecreateResponse alipayTradePrecreateResponse =
                aliPayClient.getAlipayClient().execute(alipayTradePrecreateRequest);

        // The order number is stamped even when the response reports failure, so callers must
        // check isSuccess before using getQrCode.
        alipayTradePrecreateResponse.setOutTradeNo(aliPayOrderInfo.getAliOrder().getOut_trade_no());

        return alipayTradePrecreateResponse;
    }

    /**
     * 原生扫码创建带logo的图片
     * @param aliPayOrderInfo  订单信息对象
     * @param logoPath         logo路径
     * @return          AlipayTradePrecreateResponse
     * @throws AlipayApiException    Exception
     */
    public AlipayTradePrecreateResponse native_pay(AliPayOrderInfo aliPayOrderInfo, String logoPath) throws AlipayApiException{
        // The plain overload makes the network call; this one only post-processes its QR code.
        AlipayTradePrecreateResponse alipayTradePrecreateResponse = this.native_pay(aliPayOrderInfo);

        // The image is built only for a non-blank logo path and a successful precreate; otherwise
        // the response returns with its QR text unchanged.
        if(Strings.isNotBlank(logoPath) && alipayTradePrecreateResponse.isSuccess()){
            BufferedImage bufferedImage =
                    QRCodeUtil.encodeImgLogo(alipayTradePrecreateResponse.getQrCode(), logoPath);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ByteArrayInputStream inputStream = null;
            try {
                // The image is encoded as PNG in memory and read back whole; for a
                // ByteArrayInputStream available() is the full remaining length, so one read fills
                // the array.
                ImageIO.write(bufferedImage,"PNG",byteArrayOutputStream);
                inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);

                // The QR code field becomes a base64 data URI of the image instead of the code
                // text; a 1,200-byte PNG, for example, turns into the prefix plus a
                // 1,600-character base64 string.
                alipayTradePrecreateResponse.setQrCode("data:image/jpg;base64,"+Base64.getEncoder().encodeToString(data));
            } catch (IOException e) {
                // 图片生成失败时保留原二维码内容
            }finally {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                }
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return alipayTradePrecreateResponse;
    }

    /**
     * 支付宝转账
     * @param aliPayTrans    AliPayTrans
     * @return               AlipayFundTransUniTransferResponse
     * @throws AlipayApiException  Exception
     */
    public AlipayFundTransUniTransferResponse transfers(AliPayTrans aliPayTrans) throws AlipayApiException {
        AlipayFundTransUniTransferRequest alipayFundTransUniTransferRequest = new AlipayFundTransUniTransferRequest();
        // AliPayTrans, including its default product_code and biz_scene, becomes the biz content
        // through the SNAKE_CASE serialize config that AliPayOrderInfo supplies.
        alipayFundTransUniTransferRequest.setBizContent(JSON.toJSONString(aliPayTrans, AliPayOrderInfo.SNAKE_CASE));
        // Transfers use certificateExecute, like the fund queries in AliPayOrder that can look a
        // transfer up afterwards by its out_biz_no.
        return aliPayClient.getAlipayClient().certificateExecute(alipayFundTransUniTransferRequest);
    }

}
