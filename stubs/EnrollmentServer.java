/*
 * Stand-in for the home server's pairing endpoint, on 127.0.0.1. Each code it starts with is
 * accepted once and answered with a new profile; the same idempotency key gets the same answer
 * again; a used or unknown code gets 403. By hand: main(port, codes...).
 */
package zip.brekit.homeroute.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnrollmentServer {
    private final HttpServer server;
    private final Set<String> codes;
    private final Map<String, String> answers = new HashMap<>();
    private final String publicKey = new KeyPair().getPublicKey().toBase64();

    public EnrollmentServer(int port, String... codes) throws IOException {
        this.codes = new HashSet<>(Arrays.asList(codes));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/enroll", this::answer);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/enroll"; }

    public void stop() { server.stop(0); }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String body = null;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = request.getString("idempotency_key");
            body = answers.get(key);
            if (body == null && codes.remove(request.getString("code"))) {
                body = profile(answers.size() + 2, publicKey).toString();
                answers.put(key, body);
            }
        } catch (JSONException badRequest) {
            // Refused like an unknown code.
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 403 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The profile answer for the device at host in this server's ranges. */
    public static JSONObject profile(int host, String serverPublicKey) throws JSONException {
        return new JSONObject().put("protocol_version", 1).put("device_id", UUID.randomUUID().toString())
            .put("ipv4", "10.44.0." + host + "/32").put("ipv6", "fd44::" + host + "/128")
            .put("server_public_key", serverPublicKey).put("endpoint_host", "fd44::1")
            .put("endpoint_port", 51820).put("dns", new JSONArray().put("10.44.0.1"))
            .put("allowed_ips", new JSONArray().put("0.0.0.0/0").put("::/0")).put("persistent_keepalive", 25);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new EnrollmentServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).url());
    }
}
