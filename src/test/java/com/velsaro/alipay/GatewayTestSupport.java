/*
 * Gives each test class a Spring Boot context built only from auto-configuration, plus helpers
 * that build order requests. The context points at a fresh AlipayGateway on a free loopback port.
 * Dynamic properties are resolved before the context starts, so the gateway is started there and
 * its port goes into spring.velsaro.alipay.url. The gateway is stopped after the class's tests.
 */
package com.velsaro.alipay;

import com.alipay.api.domain.GoodsDetail;
import com.sun.net.httpserver.HttpServer;
import com.velsaro.alipay.entity.order.AliOrderMustFillRequest;
import com.velsaro.alipay.entity.order.AliOrderSelectiveFillRequest;
import gateway.AlipayGateway;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A Spring Boot application that only has the starter on its classpath, its url at the stand-in gateway of stubs/.
 */
@SpringBootTest(classes = GatewayTestSupport.Application.class)
abstract class GatewayTestSupport {

    @EnableAutoConfiguration
    static class Application {
    }

    static HttpServer gateway;

    @DynamicPropertySource
    static void gatewayUrl(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        gateway = AlipayGateway.start(0);
        registry.add("spring.velsaro.alipay.url", () -> "http://127.0.0.1:" + gateway.getAddress().getPort() + "/gateway.do");
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop(0);
    }

    /**
     * out_trade_no, price and subject are passed as given, and goods type stays unset.
     */
    static AliOrderMustFillRequest must(String outTradeNo, String price, String subject) {
        return new AliOrderMustFillRequest() {
            public String setOutTradeNo() { return outTradeNo; }
            public String setPrice() { return price; }
            public String setSubject() { return subject; }
            public String setGoods_type() { return null; }
        };
    }

    static AliOrderSelectiveFillRequest selective(List<GoodsDetail> goods) {
        return new AliOrderSelectiveFillRequest() {
            public String setBody() { return null; }
            public List<GoodsDetail> setGoodsDetails() { return goods; }
            public String setPassback_params() { return null; }
            // Every selective request gives a 30-minute timeout and no body or passback params.
            public String setTimeout_express() { return "30m"; }
        };
    }

    static AliOrderSelectiveFillRequest noGoods() {
        return selective(Collections.emptyList());
    }
}
