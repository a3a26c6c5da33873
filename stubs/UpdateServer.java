/*
 * Stand-in for the update hosts of Updater.MIRRORS: a small static HTTPS file server on
 * 127.0.0.1:443. GET and HEAD of <root>/<Host header><path> are served from the folder it is
 * given; what is absent gets 404. stubs/hosts points the hosts' names here.
 * Run: java stubs/UpdateServer.java ROOT KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        final File root = new File(args[0]);
        char[] pass = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(root, ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
                boolean head = "HEAD".equals(ex.getRequestMethod());
                if (!f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    // A GET sends Content-Length, so the download can report progress.
                    ex.sendResponseHeaders(200, head ? -1 : f.length());
                    if (!head) Files.copy(f.toPath(), ex.getResponseBody());
                }
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening");
    }
}
