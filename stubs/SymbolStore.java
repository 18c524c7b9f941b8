/*
 * Stand-in for the symbol store, which cannot be had here. It takes the mapping file upload of
 * DeobfuscationArtifactUploadTask and stores the file under <folder>/<app ID>/<build ID>/.
 * Run: java stubs/SymbolStore.java <port> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolStore {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/store/proguard", exchange -> {
            try {
                store(exchange, folder);
            } catch (Exception e) {
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("Symbol store stand-in listening on " + server.getAddress() + ", storing in " + folder);
    }

    private static void store(HttpExchange exchange, Path folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            answer(exchange, 400, "expected a multipart POST");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes come through unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            // the part's content ends with the line break before the next boundary
            fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            Matcher file = FILE_NAME.matcher(part.substring(0, headersEnd));
            if (file.find()) {
                fileName = file.group(1);
            }
        }
        for (String field : new String[] {"app", "token", "id", "file"}) {
            if (!fields.containsKey(field)) {
                answer(exchange, 400, "missing field: " + field);
                return;
            }
        }
        Path dir = Files.createDirectories(folder.resolve(fields.get("app")).resolve(fields.get("id")));
        Path stored = dir.resolve(fileName == null ? "file" : fileName);
        Files.write(stored, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("Stored " + stored);
        answer(exchange, 200, "stored");
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
