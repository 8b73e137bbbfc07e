/*
 * Stand-in for the app's own server, https://vendor.example/, which can't be had here. It serves
 * the files under a folder (stubs/server/www: the version file and the APK) and stores each error report
 * POSTed to wp-json/ce-android/v1/hata as a file in the reports folder, answering 201. It listens
 * on port 443 with the self-signed certificate in stubs/server/vendor.p12; runs point
 * vendor.example at this machine with -Djdk.net.hosts.file and trust that certificate.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Sunucu {
    static final Path KOK = Paths.get("stubs/server");
    private final HttpsServer http;
    private final Path www;
    private final Path raporlar;

    public Sunucu(Path www, Path raporlar) throws Exception {
        this.www = www.toAbsolutePath().normalize();
        this.raporlar = Files.createDirectories(raporlar);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KOK.resolve("vendor.p12").toFile())) {
            ks.load(in, "sunucu".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "sunucu".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::dosya);
        http.createContext("/wp-json/ce-android/v1/hata", this::hata);
        http.start();
    }

    public void durdur() {
        http.stop(0);
    }

    /** The reports received so far, oldest first. */
    public List<String> raporlar() throws IOException {
        List<String> hepsi = new ArrayList<>();
        try (Stream<Path> s = Files.list(raporlar).sorted()) {
            for (Path p : (Iterable<Path>) s::iterator) hepsi.add(Files.readString(p));
        }
        return hepsi;
    }

    private void dosya(HttpExchange x) throws IOException {
        Path p = www.resolve(x.getRequestURI().getPath().substring(1)).normalize();
        if (!p.startsWith(www) || !Files.isRegularFile(p)) {
            yanit(x, 404, new byte[0]);
        } else {
            yanit(x, 200, Files.readAllBytes(p));
        }
    }

    private synchronized void hata(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) {
            yanit(x, 405, new byte[0]);
            return;
        }
        byte[] govde = x.getRequestBody().readAllBytes();
        Path p = raporlar.resolve(String.format("%06d.json", raporlar.toFile().list().length + 1));
        Files.write(p, govde);
        yanit(x, 201, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private static void yanit(HttpExchange x, int kod, byte[] govde) throws IOException {
        x.sendResponseHeaders(kod, govde.length == 0 ? -1 : govde.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(govde);
        }
    }
}
