/*
 * Stand-in for the face server that xgcameralib's tasks talk to: an HTTP server on 127.0.0.1 with users
 * kept in memory. Not the real server. POST /register, /detect and /delete take form data (images as
 * Base64 JPEG) and answer {"code": N, ...}: 0 done, 1 not found, 2 bad request.
 * Run: java stubs/FaceServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class FaceServer {
    private static final int SIDE = 16;
    private static final int MAX_DIFFERENCE = 20;
    // userID -> {userName, face as 16x16 grey}
    private final Map<String, Object[]> users = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("FaceServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1 at port (0 for a free one). */
    public static HttpServer start(int port) throws IOException {
        FaceServer faces = new FaceServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", faces::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        synchronized (users) {
            answer = answer(exchange.getRequestURI().getPath(), form);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String action, Map<String, String> form) {
        String userID = form.getOrDefault("userID", "");
        int[] face = grey(form.get("face"));
        switch (action) {
            case "/register":
                if (userID.isEmpty() || face == null) {
                    return "{\"code\":2}";
                }
                users.put(userID, new Object[] {form.getOrDefault("userName", ""), face});
                return "{\"code\":0}";
            case "/detect":
                if (face == null) {
                    return "{\"code\":2}";
                }
                String best = null;
                int bestDifference = MAX_DIFFERENCE * SIDE * SIDE;
                for (Map.Entry<String, Object[]> user : users.entrySet()) {
                    int[] known = (int[]) user.getValue()[1];
                    int difference = 0;
                    for (int i = 0; i < known.length; i++) {
                        difference += Math.abs(known[i] - face[i]);
                    }
                    if (difference <= bestDifference) {
                        best = user.getKey();
                        bestDifference = difference;
                    }
                }
                return best == null ? "{\"code\":1}" : "{\"code\":0,\"userID\":" + quote(best)
                        + ",\"userName\":" + quote((String) users.get(best)[0]) + "}";
            case "/delete":
                return users.remove(userID) != null ? "{\"code\":0}" : "{\"code\":1}";
            default:
                return "{\"code\":2}";
        }
    }

    /** The Base64 JPEG scaled to 16x16 grey levels, or null when it is not an image. */
    private static int[] grey(String base64) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            int[] grey = new int[SIDE * SIDE];
            for (int i = 0; i < grey.length; i++) {
                int rgb = image.getRGB(i % SIDE * image.getWidth() / SIDE, i / SIDE * image.getHeight() / SIDE);
                grey[i] = (299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
            }
            return grey;
        } catch (Exception e) {
            return null;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
