/*
 * Holds the fields of one Alipay trade order, with Lombok's @Data giving getters and setters named
 * after the snake_case fields. goodsDetailList is serialized under its goods_detail annotation.
 * createOrder can replace out_trade_no with a random UUID stripped of its dashes, 32 hex
 * characters, and returns the same instance so calls chain.
 */
package com.velsaro.alipay.entity.order;

import com.alibaba.fastjson.annotation.JSONField;
import com.alipay.api.domain.GoodsDetail;
import lombok.Data;

import java.util.List;
import java.util.UUID;

/**
 * 支付宝订单
 */
@Data
public class AliOrder {
    /**
     * 商户订单号
     */
    private String out_trade_no;
    /**
     * 销售产品码
     */
    private String product_code;
    /**
     * 订单总金额，单位为元
     */
    private String total_amount;
    /**
     * 订单标题
     */
    private String subject;
    /**
     * 订单描述
     */
    private String body;
    /**
     * 订单包含的商品列表信息
     */
    @JSONField(name = "goods_detail")
    private List<GoodsDetail> goodsDetailList;
    /**
     * 公用回传参数
     */
    private String passback_params;
    /**
     * 商品主类型：0—虚拟类商品，1—实物类商品
     */
    private String goods_type;
    /**
     * 该笔订单允许的最晚付款时间
     */
    private String timeout_express;
    /**
     * 商户门店编号
     */
    private String store_id;
    /**
     * 二维码模式
     */
    private String qr_pay_mode;

    /**
     * 创建订单
     * @param newOutTradeNo  是否生成新的商户订单号
     * @return               AliOrder
     */
    public AliOrder createOrder(boolean newOutTradeNo) {
        // When false, out_trade_no keeps whatever it already had, null included.
        if (newOutTradeNo)
            out_trade_no = UUID.randomUUID().toString().replace("-", "");
        return this;
    }
}
