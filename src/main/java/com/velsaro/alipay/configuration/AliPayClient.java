/*
 * Builds the AlipayClient that getAlipayClient hands out, once, at startup, from AliPayInfo. In
 * cert mode it creates the client from a CertAlipayRequest holding the app, Alipay and root
 * certificate paths. Otherwise it uses the plain Alipay public key.
 */
package com.velsaro.alipay.configuration;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.CertAlipayRequest;
import com.alipay.api.DefaultAlipayClient;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 支付宝客户端
 */
@Component
public class AliPayClient {

    @Autowired
    private AliPayInfo aliPayInfo;

    /* 支付宝客户端 */
    private AlipayClient alipayClient;

    /**
     * Returns null until init has run.
     */
    public AlipayClient getAlipayClient() {
        return alipayClient;
    }

    /**
     * An AlipayApiException raised while building the client, for example from a certificate path,
     * leaves init and stops creation of this bean.
     */
    @PostConstruct
    protected void init() throws AlipayApiException {
        /* 判断是否使用的是公钥：证书模式 */
        if (aliPayInfo.isCertMode()) {
            CertAlipayRequest certAlipayRequest = new CertAlipayRequest();
            certAlipayRequest.setServerUrl(aliPayInfo.getUrl());
            certAlipayRequest.setAppId(aliPayInfo.getAppId());
            certAlipayRequest.setPrivateKey(aliPayInfo.getPrivateKey());
            certAlipayRequest.setFormat(aliPayInfo.getFormat());
            certAlipayRequest.setCharset(aliPayInfo.getCharset());
            certAlipayRequest.setSignType(aliPayInfo.getSignType());
            certAlipayRequest.setCertPath(aliPayInfo.getCertPath());
            certAlipayRequest.setAlipayPublicCertPath(aliPayInfo.getPublicCertPath());
            certAlipayRequest.setRootCertPath(aliPayInfo.getRootCertPath());
            alipayClient = new DefaultAlipayClient(certAlipayRequest);
        } else {
            // Key mode ignores the three certificate paths and passes publicKey as the Alipay
            // public key.
            alipayClient = new DefaultAlipayClient(aliPayInfo.getUrl(), aliPayInfo.getAppId(), aliPayInfo.getPrivateKey(), aliPayInfo.getFormat(), aliPayInfo.getCharset(), aliPayInfo.getPublicKey(), aliPayInfo.getSignType());
        }
    }
}
