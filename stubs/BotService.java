// Stand-in for the bot server: serves each file of FOLDER at /open/<file name> over HTTPS on the loopback address.
// Start it from the project folder: java stubs/BotService.java FOLDER PORT
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BotService {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/bot.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/open/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/open/".length());
            Path file = Path.of(args[0], name);
            boolean found = !name.contains("/") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not found\n".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + args[0] + " on port " + args[1]);
    }
}
