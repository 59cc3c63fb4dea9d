/*
 * Stand-in for the delivery dispatch server, which commands the vehicles and can't be had here:
 * a SOAP 1.1 service on localhost that the setting delivery_fleet_url points at. getTours answers
 * the tours it holds (which a test gives it), addAction and updateEtaStatus are recorded and
 * answered OK, and a tour is no longer sent once the vehicle acknowledged it (TOUR_AT_VEHICLE)
 * or its cancel (TOUR_CANCEL_AT_VEHICLE).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer implements Closeable {

    private final HttpServer server;
    private final Map<String, String> tours = new LinkedHashMap<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    private final List<Map<String, String>> etas = new ArrayList<>();
    private long serverActionNo = 0;

    public DispatchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Services/Delivery2Fleet.asmx";
    }

    /** a tour to send: its number, StatusCode and the inner XML of its Tour element after those */
    public synchronized void putTour(String tourNr, String statusCode, String moreXml) {
        tours.put(tourNr, "<TourNr>" + tourNr + "</TourNr><StatusCode>" + statusCode + "</StatusCode>" + moreXml);
    }

    public synchronized boolean holds(String tourNr) {
        return tours.containsKey(tourNr);
    }

    /** the actions received, each as its element texts */
    public synchronized List<Map<String, String>> actions() {
        return new ArrayList<>(actions);
    }

    public synchronized List<Map<String, String>> etas() {
        return new ArrayList<>(etas);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = first(request, "Body>\\s*<(?:\\w+:)?(\\w+)");
        String result;
        synchronized (this) {
            if ("getTours".equals(method)) {
                StringBuilder sb = new StringBuilder();
                for (String tour : tours.values())
                    sb.append("<tours><OperatorRemarks/><Tour>").append(tour).append("</Tour></tours>");
                result = sb.append("<error><ErrorCode>OK</ErrorCode></error>").toString();
            } else if ("addAction".equals(method)) {
                Map<String, String> action = fields(request);
                actions.add(action);
                String code = action.get("ActionCode");
                if ("TOUR_AT_VEHICLE".equals(code) || "TOUR_CANCEL_AT_VEHICLE".equals(code))
                    tours.remove(action.get("TourNr"));
                result = "<Error><ErrorCode>OK</ErrorCode></Error><ServerActionNo>" + ++serverActionNo + "</ServerActionNo>";
            } else if ("updateEtaStatus".equals(method)) {
                etas.add(fields(request));
                result = "<ErrorCode>OK</ErrorCode>";
            } else {
                result = null;
            }
        }
        String body = result == null
                ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown method " + method + "</faultstring></soap:Fault>"
                : "<" + method + "Response xmlns=\"http://vendor.example/deliverysoap/\"><" + method + "Result>" + result
                        + "</" + method + "Result></" + method + "Response>";
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(result == null ? 500 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** the texts of the leaf elements */
    private static Map<String, String> fields(String xml) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?(\\w+)[^>/]*>([^<]*)</").matcher(xml);
        while (m.find())
            fields.put(m.group(1), m.group(2));
        return fields;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
