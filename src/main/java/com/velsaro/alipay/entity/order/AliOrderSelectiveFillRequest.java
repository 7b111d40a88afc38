package com.velsaro.alipay.entity.order;

import com.alipay.api.domain.GoodsDetail;

import java.util.List;

/**
 * 订单创建不是必填的可选字段
 */
public abstract class AliOrderSelectiveFillRequest {

    /**
     * 对一笔交易的具体描述信息
     * @return    String
     */
    public abstract String setBody();

    /**
     *  订单包含的商品列表信息
     * @return    List<GoodsDetail>
     */
    public abstract List<GoodsDetail> setGoodsDetails();

    /**
     * 回传参数，商户可以任意填写,由支付宝服务器回传给客户端
     * @return    String
     */
    public abstract String setPassback_params();

    /**
     *  设置未付款支付宝交易的超时时间，
     *   一旦超时，该笔交易就会自动被关闭。
     *   取值范围：1m～15d。
     *   m-分钟，h-小时，d-天，1c-当天（1c-当天的情况下，无论交易何时创建，都在0点关闭）。
     *   该参数数值不接受小数点， 如 1.5h，可转换为 90m。
     *   若小于该本参数面值的时间，则进行5分钟付款。
     * @return    String
     */
    public abstract String setTimeout_express();

}
