/*
 * Stand-in for the app's server (servidor.example), which can't be had here: serves the files
 * under stubs/servidor/ over HTTPS on 127.0.0.1:443, 404 for a file it hasn't. The certificate is
 * the self-signed one for servidor.example in the key store that the build makes under target/.
 * Run: java stubs/Servidor.java [key store] (default target/servidor.p12).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidor {
    public static void main(String[] args) throws Exception {
        char[] clave = "automatch".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/servidor.p12")) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path raiz = Path.of("stubs", "servidor").toAbsolutePath().normalize();
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> {
            Path f = raiz.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            boolean hay = f.startsWith(raiz) && Files.isRegularFile(f);
            byte[] cuerpo = hay ? Files.readAllBytes(f) : "No".getBytes();
            x.getResponseHeaders().set("Content-Type", hay && f.toString().endsWith(".json")
                ? "application/json" : "text/plain");
            x.sendResponseHeaders(hay ? 200 : 404, cuerpo.length);
            try (OutputStream os = x.getResponseBody()) { os.write(cuerpo); }
        });
        s.start();
        System.out.println("Servidor en https://127.0.0.1:443/");
    }
}
