/*
 * Builds a WireGuard tunnel profile either from a server enrollment response plus a caller-held
 * private key, or from a stored JSON record, and rejects both unless their version field equals 1.
 * Both factories apply the same checks: named strings must be non-blank, the endpoint host may not
 * contain brackets or whitespace, and validate bounds the numbers, then renders the profile as
 * wg-quick text and parses it with the WireGuard Config parser. toJson writes the stored form that
 * fromStored reads back, including the private key.
 */
package zip.brekit.homeroute;

import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable, versioned WireGuard profile that is stored and handed to the tunnel. */
final class EnrollmentProfile {
    /**
     * Compared with protocol_version in server responses and profile_version in stored records,
     * and written back as profile_version by toJson.
     */
    private static final int PROTOCOL_VERSION = 1;
    final String deviceId, privateKey, ipv4, ipv6, serverPublicKey, endpointHost;
    final int endpointPort, persistentKeepalive;
    final List<String> dns, allowedIps;

    private EnrollmentProfile(String deviceId, String privateKey, String ipv4, String ipv6,
            String serverPublicKey, String endpointHost, int endpointPort, List<String> dns,
            List<String> allowedIps, int persistentKeepalive) {
        this.deviceId = deviceId;
        this.privateKey = privateKey;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.serverPublicKey = serverPublicKey;
        this.endpointHost = endpointHost;
        this.endpointPort = endpointPort;
        // List.copyOf yields unmodifiable lists, so later edits to the lists built by strings
        // cannot reach this profile.
        this.dns = List.copyOf(dns);
        this.allowedIps = List.copyOf(allowedIps);
        this.persistentKeepalive = persistentKeepalive;
    }

    /**
     * The private key comes from the caller, not the response, and is not passed through required.
     */
    static EnrollmentProfile fromServer(String responseJson, String privateKey) throws Exception {
        JSONObject o = new JSONObject(responseJson);
        // getInt throws JSONException when the field is missing or not numeric, so an absent
        // version fails before the comparison.
        if (o.getInt("protocol_version") != PROTOCOL_VERSION) throw new IllegalArgumentException("unsupported enrollment protocol");
        EnrollmentProfile p = new EnrollmentProfile(required(o, "device_id"), privateKey,
            required(o, "ipv4"), required(o, "ipv6"), required(o, "server_public_key"),
            safeEndpointHost(required(o, "endpoint_host")), o.getInt("endpoint_port"),
            strings(o.getJSONArray("dns")), strings(o.getJSONArray("allowed_ips")),
            o.getInt("persistent_keepalive"));
        // Validation runs after construction, so a profile that fails the bounds or the config
        // parse is never returned.
        p.validate();
        return p;
    }

    /**
     * Reads the record written by toJson; here the private key must also be non-blank, unlike in
     * fromServer.
     */
    static EnrollmentProfile fromStored(JSONObject o) throws Exception {
        if (o.getInt("profile_version") != PROTOCOL_VERSION) throw new IllegalArgumentException("unsupported stored profile");
        EnrollmentProfile p = new EnrollmentProfile(required(o, "device_id"), required(o, "private_key"),
            required(o, "ipv4"), required(o, "ipv6"), required(o, "server_public_key"),
            safeEndpointHost(required(o, "endpoint_host")), o.getInt("endpoint_port"),
            strings(o.getJSONArray("dns")), strings(o.getJSONArray("allowed_ips")),
            o.getInt("persistent_keepalive"));
        p.validate();
        return p;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("profile_version", PROTOCOL_VERSION).put("device_id", deviceId)
            .put("private_key", privateKey).put("ipv4", ipv4).put("ipv6", ipv6)
            .put("server_public_key", serverPublicKey).put("endpoint_host", endpointHost)
            .put("endpoint_port", endpointPort).put("dns", new JSONArray(dns))
            .put("allowed_ips", new JSONArray(allowedIps)).put("persistent_keepalive", persistentKeepalive);
    }

    Config wireGuardConfig() throws Exception {
        // Any value the WireGuard parser rejects in the rendered text surfaces as an exception
        // from this call.
        return Config.parse(new ByteArrayInputStream(asWgQuick().getBytes(StandardCharsets.UTF_8)));
    }

    String asWgQuick() {
        String host = endpointHost.contains(":") ? "[" + endpointHost + "]" : endpointHost;
        return "[Interface]\n" +
            "PrivateKey = " + privateKey + "\n" +
            "Address = " + ipv4 + ", " + ipv6 + "\n" +
            "DNS = " + String.join(", ", dns) + "\n\n" +
            "[Peer]\n" +
            "PublicKey = " + serverPublicKey + "\n" +
            "Endpoint = " + host + ":" + endpointPort + "\n" +
            "AllowedIPs = " + String.join(", ", allowedIps) + "\n" +
            "PersistentKeepalive = " + persistentKeepalive + "\n";
    }

    /**
     * Port must be 1 to 65535 and keepalive 0 to 65535, and both lists must be non-empty; the
     * final wireGuardConfig call is made only for its exceptions and its result is discarded.
     */
    private void validate() throws Exception {
        if (deviceId.isBlank() || endpointPort < 1 || endpointPort > 65535 ||
            persistentKeepalive < 0 || persistentKeepalive > 65535 ||
            dns.isEmpty() || allowedIps.isEmpty()) throw new IllegalArgumentException("invalid enrollment profile");
        wireGuardConfig();
    }
    private static String required(JSONObject o, String name) throws JSONException {
        String v = o.getString(name);
        if (v.isBlank()) throw new JSONException(name + " is empty");
        return v;
    }
    /**
     * Rejecting brackets keeps asWgQuick's own bracketing of IPv6 hosts from being doubled, and
     * rejecting whitespace keeps the host as one token on its Endpoint line.
     */
    private static String safeEndpointHost(String host) {
        if (host.indexOf('[') >= 0 || host.indexOf(']') >= 0 || host.chars().anyMatch(Character::isWhitespace))
            throw new IllegalArgumentException("unsafe endpoint host");
        return host;
    }
    /**
     * Keeps array order; an empty array yields an empty list, which validate then rejects.
     */
    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> values = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            String v = a.getString(i);
            if (v.isBlank()) throw new JSONException("array contains an empty value");
            values.add(v);
        }
        return values;
    }
}
