/*
 * Stand-in for the pay server at ConstCfg.URL_HOST (the real one is not to be had here). It listens on
 * the loopback hosts of ConstCfg and computes every answer from the request: order creation, the
 * web-pay URL (at URL_HOST itself) and page, order query, the Google Play report (/m/f/syncggp.jsp) and
 * the pay-result upload. Replies are framed as Util.decWithFrame and Util.bitOp undo them.
 * Web pay stays unpaid unless a request of its own (/wvp/paid) marks the order paid.
 * Run alone: java -cp <classes> payserver.PayServer
 */
package payserver;

import com.brivador.app.Util;
import com.brivador.cfg.ConstCfg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PayServer {
	static final String FRAME_KEY = "FRAME_KEY_PLACEHOLDER";
	static final String GOOGLE = "googlepay20180402", WVP = "wvp2";
	/** orderid → the order's fields, with "paid" once it is paid. */
	public static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** Google Play reports received on /m/f/syncggp.jsp, and pay results on /m/f/payrslt.jsp. */
	public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
	public static final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<>());
	/** Requests by path. */
	public static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private static final AtomicInteger seq = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		List<String> hosts = new ArrayList<>(Arrays.asList(ConstCfg.URL_HOST, ConstCfg.URL_HOST_SLAVE));
		hosts.addAll(Arrays.asList(ConstCfg.URL_HOST_EX));
		hosts.addAll(Arrays.asList(ConstCfg.URL_HOST_SLAVE_EX));
		for (String host : hosts) {
			start(URI.create(host).getPort());
			System.out.println("pay server stand-in on " + host);
		}
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", PayServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			switch (path) {
			case "/m/f/order.jsp":
				reply(ex, order(form(body), host));
				break;
			case "/":
				Map<String, String> o = orders.get(Util.getMidStr(body, "orderid=\"", "\"&"));
				reply(ex, o != null && WVP.equals(o.get("module")) ? pageUrl(host, o.get("orderid")) : "NO_ORDER");
				break;
			case "/wvp/page":
				send(ex, 200, ("<html><body>Order " + query.get("orderid") + "<a href=\"/wvp/paid?orderid="
						+ query.get("orderid") + "\">Pay</a></body></html>").getBytes(StandardCharsets.UTF_8), null);
				break;
			case "/wvp/paid":
				boolean known = orders.containsKey(Util.getString(query.get("orderid")));
				if (known) orders.get(query.get("orderid")).put("paid", "1");
				send(ex, known ? 200 : 404, (known ? "paid" : "no order").getBytes(StandardCharsets.UTF_8), null);
				break;
			case "/m/f/queryorder.jsp":
				Map<String, String> q = orders.get(Util.getString(form(body).get("orderid")));
				reply(ex, json("result", q == null ? "2" : q.containsKey("paid") ? "1" : "0"));
				break;
			case "/m/f/syncggp.jsp":
				reply(ex, syncGgp(form(body)));
				break;
			case "/m/f/payrslt.jsp":
				results.add(form(body));
				reply(ex, json("result", "1"));
				break;
			case "/echo":
				reply(ex, ex.getRequestMethod() + " " + Util.getString(ex.getRequestURI().getRawQuery()) + " " + body);
				break;
			case "/file":
				file(ex, Integer.parseInt(query.get("size")), !query.containsKey("norange"));
				break;
			default:
				send(ex, 404, new byte[0], null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], null);
		}
	}

	/** Chooses the module from chargetype among the modules that the client registered. */
	static String order(Map<String, String> req, String host) throws Exception {
		String chargeType = Util.getString(req.get("chargetype"));
		String module = "1".equals(chargeType) ? GOOGLE : "2".equals(chargeType) || "3".equals(chargeType) ? WVP : "";
		if (module.isEmpty() || !Arrays.asList(Util.getString(req.get("modules")).split(",")).contains(module)) {
			return "result=\"0\"&msg=\"NO_MODULE\"&";
		}
		String orderid = "O" + System.currentTimeMillis() + "_" + seq.incrementAndGet();
		Map<String, String> o = new LinkedHashMap<>(req);
		o.put("orderid", orderid);
		o.put("module", module);
		orders.put(orderid, o);
		StringBuilder sb = new StringBuilder();
		sb.append("module=\"").append(module).append("\"&orderid=\"").append(orderid).append("\"&");
		if (GOOGLE.equals(module)) {
			sb.append("sku=\"sku_").append(req.get("paypoint")).append("\"&price=\"").append(req.get("gold"))
					.append("\"&desc=\"").append(req.get("gold")).append(" gold\"&");
		} else {
			sb.append("use_ext_web=\"0\"&wv_disable_rotate=\"1\"&queryFlag=\"1\"&");
			if ("2".equals(chargeType)) {
				sb.append("statuscode=\"0\"&url=\"").append(URLEncoder.encode(pageUrl(host, orderid), "utf-8")).append("\"&");
			}
		}
		return sb.toString();
	}

	static String pageUrl(String host, String orderid) {
		return host + "/wvp/page?orderid=" + orderid;
	}

	/** Records a Google Play report and answers result 1 with the purchase's developerPayload as orderid. */
	static String syncGgp(Map<String, String> req) {
		String orderid = "";
		try {
			orderid = new JSONObject(Util.getString(req.get("3rd_org"))).optString("developerPayload");
		} catch (Exception e) {
			// not a purchase
		}
		if (orderid.isEmpty() || Util.isEmpty(req.get("3rd_sign"))) {
			return json("result", "0");
		}
		reports.add(req);
		if (orders.containsKey(orderid)) orders.get(orderid).put("paid", "1");
		return json("result", "1", "orderid", orderid);
	}

	/** size bytes, byte i being i % 251; "Range: bytes=K-" gives 206 from K, or 416 past the end, unless ranges is false. */
	static void file(HttpExchange ex, int size, boolean ranges) throws IOException {
		String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (from >= size) {
			send(ex, 416, new byte[0], null);
			return;
		}
		byte[] data = new byte[size - from];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((from + i) % 251);
		}
		send(ex, range == null ? 200 : 206, data, "bytes " + from + "-" + (size - 1) + "/" + size);
	}

	static String json(String... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put(kv[i], kv[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	static Map<String, String> form(String s) {
		Map<String, String> map = new LinkedHashMap<>();
		if (s == null) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** The body goes out as Util.bitOp of it, framed: a 4-byte length, then the bytes XORed with the key. */
	static void reply(HttpExchange ex, String text) throws IOException {
		byte[] body = Util.bitOp(text.getBytes(StandardCharsets.UTF_8));
		byte[] key = FRAME_KEY.getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[body.length + 4];
		for (int i = 0; i < 4; i++) {
			frame[i] = (byte) (body.length >>> (24 - 8 * i));
		}
		for (int i = 0; i < body.length; i++) {
			frame[i + 4] = (byte) (body[i] ^ key[i % key.length]);
		}
		send(ex, 200, frame, null);
	}

	static void send(HttpExchange ex, int code, byte[] data, String contentRange) throws IOException {
		if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}
}
