// Stand-in for the profile pages, their pictures and the connection check: a small HTTP server on
// 127.0.0.1 that knows the usernames it is started with. GET / answers 200, GET /<name> a page
// whose og:image names GET /<name>.png, a picture in a colour made from the name; others 404.
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class ProfileServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> names;

    public ProfileServer(String... names) throws IOException {
        this.names = Arrays.asList(names);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        boolean picture = path.endsWith(".png");
        String name = picture ? path.substring(0, path.length() - 4) : path;
        byte[] body;
        if (path.isEmpty()) {
            body = "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (!names.contains(name)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (picture) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0xFFFFFF;
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        } else {
            body = ("<html><head><meta property=\"og:image\" content=\"" + url() + name + ".png\"></head>"
                    + "<body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", picture ? "image/png" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
