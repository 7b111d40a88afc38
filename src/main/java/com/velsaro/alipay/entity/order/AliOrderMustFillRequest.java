package com.velsaro.alipay.entity.order;

/**
 * 订单创建前必填的字段
 */
public abstract class AliOrderMustFillRequest {

    /**
     * 设置订单编号，为系统中的订单号
     * @return    String
     */
    public abstract String setOutTradeNo();

    /**
     * 设置支付的金额
     * @return    String
     */
    public abstract String setPrice();

    /**
     * 标题或订单摘要
     * @return    String
     */
    public abstract String setSubject();

    /**
     * 商品的类型，默认为普通商品:0
     * @return      String
     */
    public abstract String setGoods_type();

}
