// Stand-in for the marketplace backend's device endpoint, POST /mkt-api/native/device, for runs on this
// machine: it keeps each bearer's push token in memory. It reads the flat JSON object that the app sends.
// Run: java stubs/DeviceBackend.java <port>
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceBackend {
    private static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    private static final Pattern FLAT_OBJECT = Pattern.compile("\\s*\\{\\s*(?:" + STRING + "\\s*:\\s*(?:" + STRING
            + "|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null)\\s*(?:,\\s*(?=\")|(?=\\})))*\\}\\s*");

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*" + STRING).matcher(json);
        return m.find() ? m.group().substring(m.group().indexOf(':') + 1).trim().replaceAll("^\"|\"$|\\\\(?=.)", "") : "";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> tokens = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/mkt-api/native/device", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = field(body, "token"), platform = field(body, "platform");
            int status = 200;
            if (auth == null || !auth.matches("Bearer \\S+.*")) {
                status = 401;
            } else if (!FLAT_OBJECT.matcher(body).matches() || token.isBlank() || platform.isBlank()) {
                status = 400;
            } else {
                tokens.put(auth.substring(7), token);
                System.out.println("registered " + platform + " token " + token + " for " + auth.substring(7));
            }
            byte[] reply = ("{\"ok\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
