// Stand-in for the update server: answers FacebookUpdate's update checks and events (XML
// POSTs) on 127.0.0.1 and serves the packages that it offers.
// Start: java stubs/UpdateServer.java <port> <appid>=<version>:<package file> ...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class UpdateServer {
    // An app at a version, with the size and SHA-1 of its package when the server started.
    record Offer(String version, Path file, long size, String hash) {}

    static final Map<String, Offer> offers = new HashMap<>();

    static String base;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split("=", 2);
            String[] versionFile = app[1].split(":", 2);
            Path file = Path.of(versionFile[1]);
            byte[] bytes = Files.readAllBytes(file);
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
            offers.put(app[0], new Offer(versionFile[0], file, bytes.length, hash));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("Update server at " + base + "update");
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            if (exchange.getRequestMethod().equals("POST")) {
                answer(exchange);
            } else {
                // GET /<appid>/<file name>: the package as it is now
                String appid = exchange.getRequestURI().getPath().split("/")[1];
                Offer offer = offers.get(appid);
                byte[] bytes = offer == null ? null : Files.readAllBytes(offer.file());
                send(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void answer(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element app;
        try {
            app = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "app").item(0);
        } catch (Exception e) {
            app = null;
        }
        if (app == null) {
            send(exchange, 400, new byte[0]);
            return;
        }
        String appid = app.getAttribute("appid");
        String version = app.getAttribute("version");
        String reply;
        Element event = (Element) app.getElementsByTagNameNS("*", "event").item(0);
        if (event != null) {
            System.out.println("event appid=" + appid + " version=" + version
                    + " eventtype=" + event.getAttribute("eventtype")
                    + " eventresult=" + event.getAttribute("eventresult")
                    + " errorcode=" + event.getAttribute("errorcode"));
            reply = "<event status=\"ok\"/>";
        } else {
            Offer offer = offers.get(appid);
            if (offer == null) {
                reply = "<updatecheck status=\"error-unknownApplication\"/>";
            } else if (newer(offer.version(), version)) {
                reply = "<updatecheck status=\"ok\" codebase=\"" + base + appid + "/" + offer.file().getFileName()
                        + "\" size=\"" + offer.size() + "\" hash=\"" + offer.hash() + "\"/>";
            } else {
                reply = "<updatecheck status=\"noupdate\"/>";
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gupdate protocol=\"2.0\"><app appid=\""
                + appid + "\" status=\"ok\">" + reply + "</app></gupdate>";
        send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8));
    }

    // Dotted versions compared as numbers, a missing part as 0.
    static boolean newer(String offered, String current) {
        String[] a = offered.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
