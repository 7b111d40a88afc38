/*
 * Alipay bill types as enum constants; each keeps a Chinese description and the string value sent
 * as bill_type.
 */
package com.velsaro.alipay.entity;

public class AliPayType {

    /**
     * 账单类型
     */
    public enum BillType{

        trade("指商户基于支付宝交易收单的业务账单","trade"),
        signcustomer("是指基于商户支付宝余额收入及支出等资金变动的帐务账单","signcustomer");

        BillType(String remarks, String value) {
            this.remarks = remarks;
            this.value = value;
        }

        private String remarks;
        private String value;
    }
}
