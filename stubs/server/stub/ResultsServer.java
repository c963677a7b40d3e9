// Stand-in for the results server and the version server, which can't be had here. It listens on
// 127.0.0.1 and becomes the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so the app's own
// URLs reach it unchanged and the path picks the page. Results come from stubs/server/results.tsv;
// the published version is the system property published.version (2.4 when unset).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsServer {
    /** Paths of the requests answered so far, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> rows = new ArrayList<>();
    private final HttpServer server;

    private ResultsServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/results.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) rows.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/show-result.php", exchange -> result(exchange, "result", "Odd Semester Result"));
        server.createContext("/show-result_even.php", exchange -> result(exchange, "result", "Even Semester Result"));
        server.createContext("/show-review.php", exchange -> result(exchange, "review", "Review Result"));
        server.createContext("/android/wbutresults/get_version.php",
                exchange -> answer(exchange, 200, System.getProperty("published.version", "2.4") + "\n"));
    }

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public static ResultsServer start() throws IOException {
        ResultsServer results = new ResultsServer();
        results.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(results.server.getAddress().getPort()));
        return results;
    }

    /** Stops the server; its port is closed, so the app finds no connection. */
    public void stop() {
        server.stop(0);
    }

    private void result(HttpExchange exchange, String page, String title) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String semNo = form.get("semno");
        boolean published = false;
        for (String[] row : rows) {
            if (!row[0].equals(page) || !row[1].equals(semNo)) continue;
            published = true;
            if (row[2].equals(form.get("rectype")) && row[3].equals(form.get("rollno"))) {
                answer(exchange, 200, "<html><head><title>" + title + "</title></head><body><h3>" + title
                        + "</h3><p>Roll No: " + row[3] + "</p><p>Name: " + row[4] + "</p><p>Semester " + semNo
                        + ": " + row[5] + "</p></body></html>\n");
                return;
            }
        }
        if (published) {
            exchange.getResponseHeaders().set("Location", "/");
            answer(exchange, 302, "");
        } else {
            answer(exchange, 200, "<html><body><b>Warning</b>: results of semester " + semNo
                    + " are not yet published.</body></html>\n");
        }
    }

    private void answer(HttpExchange exchange, int code, String text) throws IOException {
        served.add(exchange.getRequestURI().getPath());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
