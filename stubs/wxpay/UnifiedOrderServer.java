package wxpay;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for WeChat Pay's unified-order server, on this machine: POST /pay/unifiedorder reads the
 * order XML and answers with a new prepay id and the order's appid, mch_id and nonce_str, or with a
 * failure when a field of the order is missing. No payment happens here: that is WeChat's part.
 */
public class UnifiedOrderServer {
    private static final String[] ORDER_FIELDS = {"appid", "mch_id", "nonce_str", "body", "out_trade_no",
            "total_fee", "spbill_create_ip", "notify_url", "trade_type", "sign"};

    /** Starts it on 127.0.0.1 at the port given, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pay/unifiedorder", exchange -> {
            byte[] answer = answer(exchange.getRequestBody()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static String answer(InputStream order) {
        Element xml;
        try {
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(order).getDocumentElement();
        } catch (Exception e) {
            return fail("order is not XML");
        }
        for (String field : ORDER_FIELDS) {
            if (xml.getElementsByTagName(field).getLength() == 0) {
                return fail("missing " + field);
            }
        }
        StringBuilder answer = new StringBuilder("<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>");
        for (String field : new String[]{"appid", "mch_id", "nonce_str", "trade_type"}) {
            answer.append(element(field, xml.getElementsByTagName(field).item(0).getTextContent()));
        }
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        return answer.append(element("prepay_id", prepayId)).append("</xml>").toString();
    }

    private static String fail(String message) {
        return "<xml>" + element("return_code", "FAIL") + element("return_msg", message) + "</xml>";
    }

    private static String element(String name, String value) {
        return "<" + name + "><![CDATA[" + value + "]]></" + name + ">";
    }
}
