/*
 * Holds the request body for one Alipay transfer, which Pay.transfers serializes into the transfer
 * request's biz content. product_code and biz_scene start at fixed defaults, while the caller
 * fills the order number, amount, payee and titles.
 */
package com.velsaro.alipay.entity.trans;

import com.alipay.api.domain.Participant;
import lombok.Data;

/**
 * Lombok generates the getters and setters that fastjson reads when Pay turns this object into
 * JSON.
 */
@Data
public class AliPayTrans {

    /**
     * 商家转账唯一订单号。发起转账来源方定义的转账单据ID，用于将转账回执通知给商户。
     * 同一个商户号下不能重复
     */
    private String out_biz_no;

    /**
     * 转账金额，单位：元。
     * 只支持2位小数，小数点前最大支持13位，金额必须大于等于0.1元。
     * 最大转账金额以实际签约的限额为准
     */
    private String trans_amount;

    /**
     * 固定值，新产品支持了产品的拆分
     */
    private String product_code = "TRANS_ACCOUNT_NO_PWD";

    /**
     * 单笔无密转账到支付宝必传，其它业务BU有新增的时候，会对该字段的内容进行扩展
     */
    private String biz_scene = "DIRECT_TRANSFER";

    /**
     * 收款方信息
     */
    private Participant participant;

    /**
     * 转账业务的标题，用于在支付宝用户的账单里显示
     */
    private String order_title;

    /**
     * 业务备注
     */
    private String remark;

    /**
     * 转账业务请求的扩展参数，支持传入的扩展参数如下:
     *  1、payer_show_name_use_alias:是否展示付款方别名，收款方可见，支持传入的值:
     *     Y：展示（默认）
     *     N：不展示
     *
     *  2、payee_real_name_control:是否校验收款方姓名一致性。固定传TRUE，暂不支持传入FALSE。
     */
    private String business_params;

}
