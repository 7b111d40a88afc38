/*
 * Stand-in for Alipay's open API gateway, which can't be reached from these machines: not Alipay's code.
 * A plain HTTP server on 127.0.0.1 that speaks the gateway's protocol for the calls the starter makes,
 * keeps orders, refunds and transfers in memory and computes every answer from the requests it was sent.
 * It checks each request's sign with the application's public key and signs its answers with the "Alipay"
 * private key, both read from stubs/keys.properties; in cert mode it adds the SN of stubs/certs/alipayCertPublicKey_RSA2.crt.
 * A GET of an order's qr_code is the buyer's scan: the order is paid and Alipay's notification is posted to its notify_url.
 * Start: mvn -B exec:java -Dexec.classpathScope=test -Dexec.mainClass=gateway.AlipayGateway -Dexec.args=8800
 * (the available balance of the transfer calls is the system property gateway.balance, 10000.00 by default).
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.internal.util.AntCertificationUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class AlipayGateway {

    private static final String UTF8 = "UTF-8";

    /** An order of alipay.trade.precreate, and what was refunded of it under each out_request_no. */
    private static class Trade {
        String outTradeNo, tradeNo, status = "WAIT_BUYER_PAY", subject, notifyUrl, appId;
        BigDecimal total, refunded = BigDecimal.ZERO;
        final Map<String, BigDecimal> refunds = new HashMap<>();
    }

    private final String appPublicKey, alipayPrivateKey, alipayCertSn;
    private final Map<String, Trade> trades = new LinkedHashMap<>();
    private final Map<String, JSONObject> transfers = new LinkedHashMap<>();
    private BigDecimal balance = new BigDecimal(System.getProperty("gateway.balance", "10000.00"));
    private long sequence;

    private AlipayGateway() throws IOException, AlipayApiException {
        Properties keys = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream("stubs/keys.properties"), StandardCharsets.UTF_8)) {
            keys.load(reader);
        }
        appPublicKey = keys.getProperty("gateway.app_public_key");
        alipayPrivateKey = keys.getProperty("gateway.alipay_private_key");
        alipayCertSn = AntCertificationUtil.getCertSN(AntCertificationUtil.getCertFromPath("stubs/certs/alipayCertPublicKey_RSA2.crt"));
    }

    /** Starts a stand-in on 127.0.0.1 at the port (0: a free one); run from the project's root, where stubs/ is. */
    public static HttpServer start(int port) throws IOException, AlipayApiException {
        AlipayGateway gateway = new AlipayGateway();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
        System.out.println("Stand-in Alipay gateway: http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/pay/"))
                reply(exchange, 200, "text/plain", pay(path.substring("/pay/".length())));
            else
                reply(exchange, 200, "application/json", answer(params(exchange), base));
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    /** The gateway's answer: the response object named after the method, then its sign over that object's text. */
    private String answer(Map<String, String> params, String base) throws AlipayApiException {
        String method = params.get("method");
        JSONObject response;
        if (!verified(params))
            response = error("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错");
        else
            response = call(method, JSON.parseObject(params.get("biz_content")), params, base);
        String text = response.toJSONString();
        String certSn = params.containsKey("app_cert_sn") ? ",\"alipay_cert_sn\":\"" + alipayCertSn + "\"" : "";
        return "{\"" + String.valueOf(method).replace('.', '_') + "_response\":" + text + certSn
                + ",\"sign\":\"" + AlipaySignature.rsaSign(text, alipayPrivateKey, UTF8, "RSA2") + "\"}";
    }

    private boolean verified(Map<String, String> params) {
        try {
            return AlipaySignature.rsaCheckV2(new HashMap<>(params), appPublicKey, UTF8, "RSA2");
        } catch (AlipayApiException e) {
            return false;
        }
    }

    private JSONObject call(String method, JSONObject biz, Map<String, String> params, String base) {
        if (biz == null)
            biz = new JSONObject();
        String missing = missing(biz, method);
        if (missing != null)
            return error("40001", "Missing Required Arguments", "isv.missing-" + missing.replace('_', '-'), "缺少必选参数 " + missing);
        if (method.startsWith("alipay.trade.") && !method.equals("alipay.trade.precreate")) {
            Trade trade = find(biz.getString("trade_no"), biz.getString("out_trade_no"));
            if (trade == null)
                return fail("ACQ.TRADE_NOT_EXIST", "交易不存在");
            return tradeCall(method, biz, trade);
        }
        switch (method) {
            case "alipay.trade.precreate": {
                Trade trade = new Trade();
                trade.outTradeNo = biz.getString("out_trade_no");
                trade.total = biz.getBigDecimal("total_amount");
                trade.subject = biz.getString("subject");
                trade.notifyUrl = params.get("notify_url");
                trade.appId = params.get("app_id");
                trades.put(trade.outTradeNo, trade);
                return success().fluentPut("out_trade_no", trade.outTradeNo).fluentPut("qr_code", base + "/pay/" + trade.outTradeNo);
            }
            case "alipay.data.dataservice.bill.downloadurl.query": {
                String type = biz.getString("bill_type"), date = biz.getString("bill_date");
                if (!type.equals("trade") && !type.equals("signcustomer"))
                    return fail("isv.invalid-bill-type", "账单类型不正确");
                if (!date.matches("\\d{4}-(0[1-9]|1[0-2])(-(0[1-9]|[12]\\d|3[01]))?"))
                    return fail("isv.invalid-bill-date", "账单时间格式不正确");
                // A GET of this URL reaches handle as an API call and gets no bill file back,
                // unlike Alipay's download URL.
                return success().fluentPut("bill_download_url", base + "/bill/" + type + "/" + date);
            }
            case "alipay.fund.trans.uni.transfer": {
                BigDecimal amount = biz.getBigDecimal("trans_amount");
                if (amount.compareTo(balance) > 0)
                    return fail("PAYER_BALANCE_NOT_ENOUGH", "付款方余额不足");
                balance = balance.subtract(amount);
                String now = now(), orderId = nextId();
                JSONObject transfer = new JSONObject().fluentPut("out_biz_no", biz.getString("out_biz_no"))
                        .fluentPut("order_id", orderId).fluentPut("pay_fund_order_id", orderId + "01")
                        .fluentPut("trans_amount", amount.toPlainString()).fluentPut("status", "SUCCESS").fluentPut("pay_date", now);
                transfers.put(orderId, transfer);
                return success().fluentPutAll(transfer).fluentPut("trans_date", now);
            }
            case "alipay.fund.trans.common.query":
                for (JSONObject transfer : transfers.values())
                    for (String key : new String[]{"order_id", "pay_fund_order_id", "out_biz_no"})
                        if (biz.getString(key) != null && biz.getString(key).equals(transfer.getString(key)))
                            return success().fluentPutAll(transfer);
                return fail("ORDER_NOT_EXIST", "转账订单不存在");
            case "alipay.fund.account.query":
                // freeze_amount is fixed at 0.00 here, whereas Alipay reports the account's actual
                // frozen amount.
                return success().fluentPut("available_amount", balance.toPlainString()).fluentPut("freeze_amount", "0.00");
            default:
                return error("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名");
        }
    }

    private JSONObject tradeCall(String method, JSONObject biz, Trade trade) {
        JSONObject ids = success().fluentPut("trade_no", trade.tradeNo).fluentPut("out_trade_no", trade.outTradeNo);
        switch (method) {
            case "alipay.trade.query":
                return ids.fluentPut("trade_status", trade.status).fluentPut("total_amount", trade.total.toPlainString());
            case "alipay.trade.refund": {
                if (!trade.status.equals("TRADE_SUCCESS"))
                    return fail("ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
                BigDecimal amount = biz.getBigDecimal("refund_amount");
                if (amount.compareTo(trade.total.subtract(trade.refunded)) > 0)
                    return fail("ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
                trade.refunded = trade.refunded.add(amount);
                String requestNo = biz.getString("out_request_no");
                trade.refunds.put(requestNo == null ? trade.outTradeNo : requestNo, amount);
                // A repeated out_request_no refunds again and replaces the stored amount, and
                // fund_change is always Y; Alipay treats a repeated out_request_no as the same
                // refund.
                return ids.fluentPut("refund_fee", trade.refunded.toPlainString()).fluentPut("fund_change", "Y");
            }
            case "alipay.trade.fastpay.refund.query": {
                String requestNo = biz.getString("out_request_no");
                BigDecimal amount = trade.refunds.get(requestNo);
                if (amount == null)
                    return ids;
                return ids.fluentPut("out_request_no", requestNo).fluentPut("refund_amount", amount.toPlainString())
                        .fluentPut("total_amount", trade.total.toPlainString()).fluentPut("refund_status", "REFUND_SUCCESS");
            }
            case "alipay.trade.close":
                if (!trade.status.equals("WAIT_BUYER_PAY"))
                    return fail("ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
                trade.status = "TRADE_CLOSED";
                return ids;
            default:
                return error("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名");
        }
    }

    /** The first required field of the method that the biz_content lacks, or null. */
    private static String missing(JSONObject biz, String method) {
        String[] required;
        switch (String.valueOf(method)) {
            case "alipay.trade.precreate":
                required = new String[]{"out_trade_no", "total_amount", "subject"};
                break;
            case "alipay.trade.refund":
                required = new String[]{"refund_amount"};
                break;
            case "alipay.trade.fastpay.refund.query":
                required = new String[]{"out_request_no"};
                break;
            case "alipay.data.dataservice.bill.downloadurl.query":
                required = new String[]{"bill_type", "bill_date"};
                break;
            case "alipay.fund.trans.uni.transfer":
                JSONObject participant = biz.getJSONObject("participant");
                for (String key : new String[]{"identity", "identity_type"})
                    if (participant == null || isBlank(participant.getString(key)))
                        return "participant." + key;
                required = new String[]{"out_biz_no", "trans_amount", "product_code", "biz_scene", "order_title"};
                break;
            default:
                required = new String[0];
        }
        for (String key : required)
            if (isBlank(biz.getString(key)))
                return key;
        if (method.startsWith("alipay.trade.") && !method.equals("alipay.trade.precreate")
                && isBlank(biz.getString("trade_no")) && isBlank(biz.getString("out_trade_no")))
            return "out_trade_no";
        return null;
    }

    /** The buyer's scan of an order's qr_code: the order is paid, and Alipay's notification goes to its notify_url. */
    private String pay(String outTradeNo) throws Exception {
        Trade trade = trades.get(outTradeNo);
        if (trade == null || !trade.status.equals("WAIT_BUYER_PAY"))
            return "not payable: " + outTradeNo;
        trade.status = "TRADE_SUCCESS";
        trade.tradeNo = nextId();
        if (isBlank(trade.notifyUrl))
            return trade.status + " " + trade.tradeNo;
        String now = now();
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("notify_type", "trade_status_sync");
        notice.put("notify_time", now);
        notice.put("notify_id", UUID.randomUUID().toString().replace("-", ""));
        notice.put("app_id", trade.appId);
        notice.put("charset", UTF8);
        notice.put("version", "1.0");
        notice.put("trade_no", trade.tradeNo);
        notice.put("out_trade_no", trade.outTradeNo);
        notice.put("trade_status", trade.status);
        notice.put("total_amount", trade.total.toPlainString());
        notice.put("subject", trade.subject);
        notice.put("gmt_payment", now);
        notice.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(new HashMap<>(notice)), alipayPrivateKey, UTF8, "RSA2"));
        notice.put("sign_type", "RSA2");
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : notice.entrySet())
            form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), UTF8));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(trade.notifyUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return trade.status + " " + trade.tradeNo + "; notify_url answered: " + read(in);
            }
        } catch (IOException e) {
            return trade.status + " " + trade.tradeNo + "; notify_url failed: " + e;
        }
    }

    private Trade find(String tradeNo, String outTradeNo) {
        if (!isBlank(outTradeNo))
            return trades.get(outTradeNo);
        for (Trade trade : trades.values())
            if (tradeNo.equals(trade.tradeNo))
                return trade;
        return null;
    }

    private static JSONObject success() {
        return new JSONObject(true).fluentPut("code", "10000").fluentPut("msg", "Success");
    }

    private static JSONObject fail(String subCode, String subMsg) {
        return error("40004", "Business Failed", subCode, subMsg);
    }

    private static JSONObject error(String code, String msg, String subCode, String subMsg) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("sub_code", subCode).fluentPut("sub_msg", subMsg);
    }

    private String nextId() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("2200%012d", ++sequence);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The query string's fields and the form body's, decoded. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query == null ? "" : query, read(exchange.getRequestBody())})
            for (String pair : text.split("&"))
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF8));
                }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString(UTF8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
