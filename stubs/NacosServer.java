/*
 * Stand-in for the Nacos server, not the real one: a small in-memory replacement that serves only
 * the HTTP calls (and the UDP pushes) that nacos-client 1.4.8 makes for this library. JDK only.
 * Start: java stubs/NacosServer.java [port]   (default 8848, bound to 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosServer {
    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    /** "dataId\u0002group" -> content; also the monitor that held long polls wait on. */
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    /** "GROUP@@name" -> "ip:port" -> the instance's registration parameters. */
    private static final Map<String, Map<String, Map<String, String>>> SERVICES = new ConcurrentHashMap<>();

    /** "GROUP@@name" -> the clients that asked for its list with a UDP port. */
    private static final Map<String, Set<Subscriber>> SUBSCRIBERS = new ConcurrentHashMap<>();

    private static DatagramSocket udp;

    record Subscriber(InetAddress address, int port, String name, String clusters) {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        udp = new DatagramSocket();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Long polls hold their thread, so each request gets one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/nacos/v1/", NacosServer::handle);
        server.start();
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = params(exchange);
            String path = exchange.getRequestURI().getPath().substring("/nacos/v1".length());
            switch (exchange.getRequestMethod() + " " + path) {
                case "GET /cs/configs" -> {
                    String content = CONFIGS.get(configKey(p));
                    reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
                }
                case "POST /cs/configs" -> {
                    synchronized (CONFIGS) {
                        CONFIGS.put(configKey(p), Objects.requireNonNull(p.get("content"), "content"));
                        CONFIGS.notifyAll();
                    }
                    reply(exchange, 200, "true");
                }
                case "DELETE /cs/configs" -> {
                    synchronized (CONFIGS) {
                        CONFIGS.remove(configKey(p));
                        CONFIGS.notifyAll();
                    }
                    reply(exchange, 200, "true");
                }
                case "POST /cs/configs/listener" -> listen(exchange, p.getOrDefault("Listening-Configs", ""));
                case "POST /ns/instance" -> {
                    Map<String, String> instance = new HashMap<>(p);
                    instance.put("port", String.valueOf(Integer.parseInt(p.get("port"))));
                    instance.put("weight", String.valueOf(Double.parseDouble(p.getOrDefault("weight", "1.0"))));
                    instance.put("enabled", p.getOrDefault("enabled", p.getOrDefault("enable", "true")));
                    String service = groupedName(p);
                    SERVICES.computeIfAbsent(service, k -> new ConcurrentHashMap<>())
                            .put(p.get("ip") + ":" + instance.get("port"), instance);
                    push(service);
                    reply(exchange, 200, "ok");
                }
                case "DELETE /ns/instance" -> {
                    String service = groupedName(p);
                    SERVICES.getOrDefault(service, new HashMap<>()).remove(p.get("ip") + ":" + p.get("port"));
                    push(service);
                    reply(exchange, 200, "ok");
                }
                case "PUT /ns/instance/beat" -> reply(exchange, 200, "{\"clientBeatInterval\":5000}");
                case "GET /ns/instance/list" -> {
                    String service = groupedName(p);
                    String clusters = p.getOrDefault("clusters", "");
                    int udpPort = Integer.parseInt(p.getOrDefault("udpPort", "0"));
                    if (udpPort > 0) {
                        SUBSCRIBERS.computeIfAbsent(service, k -> ConcurrentHashMap.newKeySet()).add(new Subscriber(
                                exchange.getRemoteAddress().getAddress(), udpPort, p.get("serviceName"), clusters));
                    }
                    reply(exchange, 200, serviceInfo(p.get("serviceName"), service, clusters));
                }
                default -> reply(exchange, 404, "no such api: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    /**
     * Answers with the listened configs whose md5 differs from the stored content's. When none differs,
     * holds the request until one is published or removed, or until shortly before the client's timeout.
     */
    private static void listen(HttpExchange exchange, String listening) throws Exception {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long deadline = System.currentTimeMillis() + Long.parseLong(timeout == null ? "30000" : timeout) - 500;
        boolean hangUp = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        String changed;
        synchronized (CONFIGS) {
            while ((changed = changedConfigs(listening)).isEmpty() && hangUp
                    && deadline - System.currentTimeMillis() > 0) {
                CONFIGS.wait(deadline - System.currentTimeMillis());
            }
        }
        reply(exchange, 200, URLEncoder.encode(changed, StandardCharsets.UTF_8));
    }

    /** Each line is "dataId\u0002group\u0002md5[\u0002tenant]\u0001"; answers "dataId\u0002group[\u0002tenant]\u0001". */
    private static String changedConfigs(String listening) throws Exception {
        StringBuilder changed = new StringBuilder();
        for (String line : listening.split("\u0001")) {
            String[] fields = line.split("\u0002", -1);
            if (fields.length >= 3 && !md5(CONFIGS.get(fields[0] + "\u0002" + fields[1])).equals(fields[2])) {
                changed.append(fields[0]).append('\u0002').append(fields[1]);
                if (fields.length > 3) {
                    changed.append('\u0002').append(fields[3]);
                }
                changed.append('\u0001');
            }
        }
        return changed.toString();
    }

    private static String md5(String content) throws Exception {
        if (content == null) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Sends each subscriber of the service its new list, as nacos-client's push receiver reads it. */
    private static void push(String service) throws IOException {
        for (Subscriber subscriber : SUBSCRIBERS.getOrDefault(service, Set.of())) {
            String packet = "{\"type\":\"dom\",\"data\":\""
                    + escape(serviceInfo(subscriber.name(), service, subscriber.clusters()))
                    + "\",\"lastRefTime\":" + System.currentTimeMillis() + "}";
            byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(bytes, bytes.length, subscriber.address(), subscriber.port()));
        }
    }

    /** The service's instances in the clusters asked for (all when none is asked), named as asked. */
    private static String serviceInfo(String name, String service, String clusters) {
        List<String> wanted = clusters.isEmpty() ? List.of() : Arrays.asList(clusters.split(","));
        StringJoiner hosts = new StringJoiner(",", "[", "]");
        for (Map<String, String> instance : SERVICES.getOrDefault(service, Map.of()).values()) {
            String cluster = instance.getOrDefault("clusterName", "");
            cluster = cluster.isEmpty() ? "DEFAULT" : cluster;
            if (!wanted.isEmpty() && !wanted.contains(cluster)) {
                continue;
            }
            String ip = instance.get("ip");
            hosts.add(String.format("{\"instanceId\":\"%s\",\"ip\":\"%s\",\"port\":%s,\"weight\":%s,\"healthy\":%s,"
                            + "\"enabled\":%s,\"ephemeral\":%s,\"clusterName\":\"%s\",\"serviceName\":\"%s\",\"metadata\":{}}",
                    escape(ip + "#" + instance.get("port") + "#" + cluster + "#" + service), escape(ip),
                    instance.get("port"), instance.get("weight"), bool(instance, "healthy"), bool(instance, "enabled"),
                    bool(instance, "ephemeral"), escape(cluster), escape(service)));
        }
        return String.format("{\"name\":\"%s\",\"groupName\":\"%s\",\"clusters\":\"%s\",\"cacheMillis\":10000,"
                        + "\"lastRefTime\":%d,\"hosts\":%s}", escape(name),
                escape(service.substring(0, service.indexOf("@@"))), escape(clusters), System.currentTimeMillis(), hosts);
    }

    private static boolean bool(Map<String, String> instance, String key) {
        return Boolean.parseBoolean(instance.getOrDefault(key, "true"));
    }

    private static String groupedName(Map<String, String> p) {
        String name = Objects.requireNonNull(p.get("serviceName"), "serviceName");
        return name.contains("@@") ? name : p.getOrDefault("groupName", DEFAULT_GROUP) + "@@" + name;
    }

    private static String configKey(Map<String, String> p) {
        return Objects.requireNonNull(p.get("dataId"), "dataId") + "\u0002" + p.getOrDefault("group", DEFAULT_GROUP);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The query's and the form body's parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
