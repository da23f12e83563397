// The server's replacement: a small stand-in for the app's web backend, on the JDK alone, that keeps
// its state in memory. Run: java stubs/server/Server.java [port] (8089 by default, on 127.0.0.1).
// It serves every call the app makes (short-code sign-in, /eu, /trabalhos, orders, proofs,
// recordings, live, chat, error reports, the event stream and the panel's pages), prints each
// request on one line, and lets the other side act with plain HTTP calls:
//   GET  /launcher/autorizar?codigo=CODE         confirms a sign-in code (what the browser opens)
//   POST /stub/evento  {"t":"notif",...}           sends that JSON event to every open stream
//   POST /stub/pedido?id=ID&status=STATUS          changes an order's status (sends {"t":"order"})
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class Server {
    static final long CODE_MS = 5 * 60_000, RATE_CENTS_PER_HOUR = 2500;
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> codes = new ConcurrentHashMap<>(); // device_code -> {user_code, created, token}
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Order> orders = new ConcurrentHashMap<>();
    static final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    static final Path files;
    static final java.util.concurrent.atomic.AtomicInteger proofs = new java.util.concurrent.atomic.AtomicInteger();

    static class Order {
        String id, game, client, status, watch, perms;
        int number;
        long worked, since, pulse;
        Order(String id, String game, int number, String client, String status, String watch, String perms) {
            this.id = id; this.game = game; this.number = number; this.client = client; this.watch = watch; this.perms = perms;
            this.status = status; since = System.currentTimeMillis();
        }
        synchronized long worked() { return worked + (status.equals("em_andamento") ? System.currentTimeMillis() - since : 0); }
        synchronized void status(String s) { worked = worked(); since = System.currentTimeMillis(); status = s; }
        String json() {
            long w = worked();
            return "{\"id\":" + q(id) + ",\"status\":" + q(status) + ",\"game\":" + q(game) + ",\"number\":" + number
                + ",\"client_name\":" + q(client) + ",\"watch_mode\":" + q(watch) + ",\"perms\":[" + perms + "]"
                + ",\"meter\":{\"earned\":" + w * RATE_CENTS_PER_HOUR / 3_600_000 + ",\"worked\":" + w + "}}";
        }
    }

    static {
        try { files = Files.createTempDirectory("asgard-stub"); } catch (IOException e) { throw new UncheckedIOException(e); }
        for (Order o : List.of(
                new Order("pedido-1001", "Blox Fruits", 1001, "Lucas", "em_andamento", "aovivo", "\"gravar\""),
                new Order("pedido-1002", "Pet Simulator", 1002, "Marina", "em_andamento", "economico", ""),
                new Order("pedido-1003", "Brookhaven", 1003, "Rafa", "aguardando", "privado", "")))
            orders.put(o.id, o);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", Server::handle);
        http.start();
        System.out.println("stub server on http://127.0.0.1:" + port + ", files in " + files);
    }

    static void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        System.out.println(method + " " + x.getRequestURI() + " " + body.length + " bytes");
        try {
            if (path.startsWith("/api/v1/")) api(x, method, path.substring(7), new String(body, StandardCharsets.UTF_8), body);
            else if (path.equals("/launcher/autorizar")) {
                String code = query.getOrDefault("codigo", "");
                String[] c = codes.values().stream().filter(v -> v[0].equals(code) && v[2] == null).findFirst().orElse(null);
                boolean ok = c != null;
                if (ok) c[2] = token();
                send(x, ok ? 200 : 404, "text/html", "<h1>" + (ok ? "Código " + code + " confirmado. Volte ao app." : "Código inválido.") + "</h1>");
            } else if (path.equals("/stub/evento") && method.equals("POST")) {
                broadcast(new String(body, StandardCharsets.UTF_8).trim());
                send(x, 200, "application/json", "{}");
            } else if (path.equals("/stub/pedido") && method.equals("POST") && orders.containsKey(query.get("id"))) {
                orders.get(query.get("id")).status(query.getOrDefault("status", "em_andamento"));
                broadcast("{\"t\":\"order\",\"id\":" + q(query.get("id")) + "}");
                send(x, 200, "application/json", orders.get(query.get("id")).json());
            } else send(x, 200, "text/html", "<h1>Asgard " + path + "</h1>");
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "application/json", "{\"error\":" + q(String.valueOf(e.getMessage())) + "}");
        }
    }

    static void api(HttpExchange x, String method, String path, String text, byte[] body) throws IOException {
        String route = method + " " + path;
        if (route.equals("POST /launcher/codigo")) {
            String device = token(), user = String.format("%06d", random.nextInt(1_000_000));
            codes.put(device, new String[] {user, String.valueOf(System.currentTimeMillis()), null});
            System.out.println("  sign-in code " + user + ": confirm at /launcher/autorizar?codigo=" + user);
            json(x, 200, "{\"device_code\":" + q(device) + ",\"user_code\":" + q(user) + "}");
            return;
        }
        if (route.equals("POST /launcher/token")) {
            String[] c = codes.get(field(text, "device_code"));
            if (c == null || System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_MS) { json(x, 410, "{\"error\":\"O código venceu.\"}"); return; }
            if (c[2] == null) { json(x, 200, "{}"); return; }
            codes.remove(field(text, "device_code"));
            tokens.add(c[2]);
            json(x, 200, "{\"token\":" + q(c[2]) + "}");
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) { json(x, 401, "{\"error\":\"Sessão expirada.\"}"); return; }
        if (route.equals("GET /eu")) { json(x, 200, "{\"roles\":{\"upador\":true}}"); return; }
        if (route.equals("GET /trabalhos")) {
            StringJoiner all = new StringJoiner(",", "[", "]");
            orders.values().stream().sorted(Comparator.comparing(o -> o.id)).forEach(o -> all.add(o.json()));
            json(x, 200, all.toString());
            return;
        }
        if (route.equals("GET /stream")) { stream(x); return; }
        if (route.equals("POST /erros")) { System.out.println("  error report: " + text); json(x, 200, "{}"); return; }
        Matcher chat = Pattern.compile("POST /chat/pedido_([\\w-]+)").matcher(route);
        if (chat.matches()) { System.out.println("  chat " + chat.group(1) + ": " + field(text, "body")); json(x, 200, "{}"); return; }
        Matcher m = Pattern.compile("(GET|POST) /pedidos/([\\w-]+)(/.*)?").matcher(route);
        Order o = m.matches() ? orders.get(m.group(2)) : null;
        if (o == null) { json(x, 404, "{\"error\":\"Não encontrado.\"}"); return; }
        String what = m.group(1) + " " + Objects.toString(m.group(3), "");
        switch (what) {
            case "GET " -> json(x, 200, "{\"order\":" + o.json() + "}");
            case "POST /pulso" -> { o.pulse = System.currentTimeMillis(); json(x, 200, "{}"); }
            case "POST /pausar" -> {
                o.status("pausado");
                System.out.println("  " + o.id + " paused: " + field(text, "reason"));
                broadcast("{\"t\":\"order\",\"id\":" + q(o.id) + "}");
                json(x, 200, "{}");
            }
            case "POST /provas" -> {
                String id = "prova-" + proofs.incrementAndGet();
                Files.write(files.resolve(o.id + "-" + id + ".multipart"), body);
                json(x, 200, "{\"id\":" + q(id) + "}");
            }
            case "POST /gravacao/enviar" -> {
                String seq = part(text, "seq"), rec = part(text, "rec");
                Files.write(files.resolve(o.id + "-" + rec + "-" + seq + ".multipart"), body);
                json(x, 200, "{}");
            }
            case "POST /gravacao/marca", "POST /aovivo", "POST /aovivo/parar" -> { System.out.println("  " + o.id + " " + text); json(x, 200, "{}"); }
            case "POST /aovivo/quadro" -> json(x, 200, "{}");
            default -> json(x, 404, "{\"error\":\"Não encontrado.\"}");
        }
    }

    // Server-sent events: hello on connect, then what broadcast sends, until the app hangs up.
    static void stream(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        write(out, "{\"t\":\"hello\",\"peer\":\"stub\"}");
        streams.add(out);
        try {
            while (streams.contains(out)) { Thread.sleep(15_000); synchronized (out) { out.write(": ping\n\n".getBytes()); out.flush(); } }
        } catch (Exception e) {
            streams.remove(out);
        }
        x.close();
    }

    static void broadcast(String event) {
        System.out.println("  event to " + streams.size() + " stream(s): " + event);
        for (OutputStream out : streams) try { write(out, event); } catch (IOException e) { streams.remove(out); }
    }

    static void write(OutputStream out, String event) throws IOException {
        synchronized (out) { out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8)); out.flush(); }
    }

    static void json(HttpExchange x, int code, String body) throws IOException { send(x, code, "application/json", body); }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    static String token() { return new java.math.BigInteger(130, random).toString(32); }

    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // A plain form field of a multipart body.
    static String part(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)").matcher(body);
        return m.find() ? m.group(1) : "x";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }
}
