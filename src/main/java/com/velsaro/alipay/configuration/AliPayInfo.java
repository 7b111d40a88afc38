/*
 * Holds the Alipay settings bound from the spring.velsaro.alipay properties, with defaults for the
 * gateway, format, charset and RSA2 signing. Lombok @Data generates the accessors the other
 * classes call. The three final fields fix the name and the values of the marker that signature
 * verification writes.
 */
package com.velsaro.alipay.configuration;

import lombok.Data;

import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 支付宝配置文件
 */
@Data
@Component
@ConfigurationProperties(prefix ="spring.velsaro.alipay")
public class AliPayInfo {
    /**
     * 支付宝网关地址
     */
    private String url = "https://openapi.alipay.com/gateway.do";
    /**
     * 必填
     * 支付宝分配给开发者的应用ID
     */
    private String appId;
    /**
     * 必填
     * 私钥
     */
    private String privateKey;
    /**
     * 参数返回格式。
     */
    private String format = "json";
    /**
     * 编码格式。
     */
    private String charset = "UTF-8";
    /**
     * 公钥
     */
    private String publicKey;
    /**
     * 签名类型
     */
    private String signType = "RSA2";
    /**
     * 应用公钥证书:
     */
    private String certPath;
    /**
     * 支付宝公钥证书:
     */
    private String publicCertPath;
    /**
     * 支付宝根证书:
     */
    private String rootCertPath;

    /**
     * 支付成功后的异步提醒地址
     */
    private String notify_url;
    /**
     * 支付成功后，支付宝调转到商户的地址
     */
    private String return_url;

    /**
     * 支付宝公私钥验证
     * 返回的状态值
     */
    public final String return_key = "resultCode";
    /**
     * 支付宝公私钥验证
     * 成功返回的状态
     */
    public final String return_val = "success";
    /**
     * 支付宝公私钥验证
     * 失败状态值
     */
    public final String error_val = "fail";

    /**
     * 证书模式：配置了应用公钥证书
     * @return    boolean
     */
    public boolean isCertMode() {
        // Cert mode requires certPath to be non-null and not the text "null" after trimming. So "
        // null " gives false, while an empty string still gives true.
        return !Objects.isNull(certPath) && !certPath.trim().equals("null");
    }
}
