package com.velsaro.alipay.autoconfigure;

import org.springframework.context.annotation.ComponentScan;

/**
 * 自动配置支付宝客户端
 */
@ComponentScan(basePackages = {"com.velsaro.alipay"})
public class AliPayAutoConfiguration {
}
