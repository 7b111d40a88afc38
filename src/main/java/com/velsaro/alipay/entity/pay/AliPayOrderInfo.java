/*
 * Pairs an AliOrder with the return and notify URLs of one payment and renders the order as
 * biz_content JSON. The shared SerializeConfig, set to snake case once in the static block, makes
 * fastjson write underscore field names.
 */
package com.velsaro.alipay.entity.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.velsaro.alipay.entity.order.AliOrder;

/**
 * 支付订单信息：回调地址与订单
 */
public class AliPayOrderInfo {

    /* 支付宝要求的字段名：下划线命名（订单与转账） */
    public static final SerializeConfig SNAKE_CASE = new SerializeConfig();

    static {
        SNAKE_CASE.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
    }

    private final String return_url;
    private final String notify_url;
    private final AliOrder aliOrder;

    public AliPayOrderInfo(String return_url, String notify_url, AliOrder aliOrder) {
        this.return_url = return_url;
        this.notify_url = notify_url;
        this.aliOrder = aliOrder;
    }

    public String getReturn_url() {
        return return_url;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public AliOrder getAliOrder() {
        return aliOrder;
    }

    /**
     * 订单的 biz_content
     * @return    String
     */
    public String getBizContent() {
        // fastjson skips null fields by default, so unset optional fields such as body are left
        // out of biz_content.
        return JSON.toJSONString(aliOrder, SNAKE_CASE);
    }
}
