// Stand-in for the app's API server (ApiUrl) and the game's download host, which can't be had here.
// login.php is a sign-in service and wechatAppPay.php is billing: neither is rebuilt. Sign-in keeps
// no accounts and refuses every attempt; billing answers an unpaid WeChat order and takes no
// payment. Any other path is a file from the folder it is given.
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static final String PARTNER_ID = "stand-in";

    private final HttpServer server;
    private final File folder;
    /** Each request that reached the server, as path?query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves on 127.0.0.1 at a free port; files come from folder. */
    public ApiServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login.php", exchange -> answer(exchange, 200, "0".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/wechatAppPay.php", this::order);
        server.createContext("/", this::file);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void order(HttpExchange exchange) throws IOException {
        String goodsId = exchange.getRequestURI().getQuery().replaceAll(".*goodsId=([^&]*).*", "$1");
        String prepayId = "wx" + System.currentTimeMillis() + "g" + goodsId;
        String json = "{\"data\":{\"appid\":\"" + APP_ID + "\",\"partnerid\":\"" + PARTNER_ID
                + "\",\"package\":\"Sign=WXPay\",\"prepayid\":\"" + prepayId
                + "\",\"noncestr\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"timestamp\":\"" + System.currentTimeMillis() / 1000
                + "\",\"sign\":\"unsigned\"}}";
        answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        System.out.println("api stand-in: " + exchange.getRequestMethod() + " " + uri + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
