/*
 * Stand-in SOAP server: a replacement for the app's real web service, which cannot be had. It
 * takes SOAP 1.1 requests at <ipAddress()>BioTimeApp<Service>/soap, reads the body element's
 * local name as the method and its children as the parameters, and answers the JSON wrapper
 * {code, message, describe, data} as plain text in the answer's first element. Files it makes
 * (reports, receipts) are served by GET under imgAddress().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Methods that need no token. */
    private static final Set<String> OPEN = Set.of("login", "reset_password");

    /** One service method: answers the call's data, or throws a Refusal. */
    interface Handler {
        Object handle(Call call);
    }

    /** A refused business action: answered with code "-10001" and the message. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /** An answer whose wrapper message is not empty (what the app shows after an action). */
    static final class Said {
        final String message;
        final Object data;

        Said(String message, Object data) {
            this.message = message;
            this.data = data;
        }
    }

    /** One request: service, method, parameters by name (null for i:null), and the caller. */
    static final class Call {
        final String service;
        final String method;
        final Map<String, String> params;
        Store.Employee user;

        Call(String service, String method, Map<String, String> params) {
            this.service = service;
            this.method = method;
            this.params = params;
        }

        String str(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        boolean has(String name) {
            return params.get(name) != null;
        }

        int integer(String name, int otherwise) {
            try {
                return Integer.parseInt(str(name));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        long lng(String name, long otherwise) {
            try {
                return Long.parseLong(str(name));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        int page() {
            return Math.max(1, integer("page_num", 1));
        }
    }

    private final HttpServer http;
    private final Store store;
    private final Map<String, Map<String, Handler>> routes = new HashMap<>();

    private StandInServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        AccountServices.register(this, store);
        ClockServices.register(this, store);
        RequestServices.register(this, store);
        NoticeServices.register(this, store);
        OutdoorServices.register(this, store);
        http.createContext("/", this::exchange);
    }

    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServer server = new StandInServer(http, Store.load());
        http.start();
        return server;
    }

    public String ipAddress() {
        return imgAddress() + "/webservice/rpc/";
    }

    public String imgAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    void route(String service, String method, Handler handler) {
        routes.computeIfAbsent(method, m -> new LinkedHashMap<>()).put(service, handler);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start();
        System.out.println(server.ipAddress());
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                Store.File file = store.file(path);
                if (file == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, file.type, file.bytes);
                }
                return;
            }
            String service = path.endsWith("/soap") ? path.substring(0, path.length() - 5) : path;
            service = service.substring(service.lastIndexOf('/') + 1).trim();
            if (service.startsWith("BioTimeApp")) service = service.substring("BioTimeApp".length());
            String answer;
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                Element body = body(in);
                String method = body.getLocalName().trim();
                Map<String, Handler> byService = routes.getOrDefault(method, Map.of());
                Handler handler = byService.size() == 1 ? byService.values().iterator().next() : byService.get(service);
                if (handler == null) {
                    status = 500;
                    answer = fault("Client", "Unknown method " + method + " of service " + service);
                } else {
                    answer = envelope(method, answer(handler, new Call(service, method, params(body))));
                }
            } catch (Exception e) {
                status = 500;
                answer = fault("Server", e.toString());
            }
            send(exchange, status, "text/xml;charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The JSON wrapper for a call: runs the handler under the store's lock. */
    private String answer(Handler handler, Call call) {
        JsonObject wrapper = new JsonObject();
        synchronized (store) {
            try {
                if (!OPEN.contains(call.method)) {
                    call.user = store.userOf(call.str("token"));
                    if (call.user == null) {
                        return wrap(wrapper, "-1", "Your login is no longer valid, please log in again", null);
                    }
                }
                Object data = handler.handle(call);
                if (data instanceof Said) {
                    Said said = (Said) data;
                    return wrap(wrapper, "1", said.message, said.data);
                }
                return wrap(wrapper, "1", "", data);
            } catch (Refusal refusal) {
                return wrap(wrapper, "-10001", refusal.getMessage(), null);
            }
        }
    }

    private static String wrap(JsonObject wrapper, String code, String message, Object data) {
        wrapper.addProperty("code", code);
        wrapper.addProperty("message", message);
        wrapper.addProperty("describe", message.isEmpty() ? "Success" : message);
        wrapper.add("data", data == null ? new JsonPrimitive("") : GSON.toJsonTree(data));
        return GSON.toJson(wrapper);
    }

    private static Element body(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        for (Element part : elements(envelope)) {
            if ("Body".equals(part.getLocalName())) {
                List<Element> content = elements(part);
                if (!content.isEmpty()) return content.get(0);
            }
        }
        throw new IllegalArgumentException("The request has no SOAP body");
    }

    private static Map<String, String> params(Element method) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : elements(method)) {
            boolean nil = "true".equals(param.getAttributeNS(XSI, "null"));
            params.put(param.getLocalName(), nil ? null : param.getTextContent());
        }
        return params;
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) list.add((Element) node);
        }
        return list;
    }

    private static String envelope(String method, String json) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + "<m:" + method + "Response xmlns:m=\"http://tempuri.org/\"><result>" + escape(json) + "</result>"
                + "</m:" + method + "Response></soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
