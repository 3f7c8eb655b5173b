// Stand-in for the app's update server (https://tiendademo.example/android/...), which can't be
// had here. It publishes one APK: /android/version.json answers {"versionCode", "url", "sha256"}
// for it (the hash computed from the file at start, the version code given with it) and the url
// serves the file; with no APK at that path, version.json answers 404. HTTPS on port 443.
// Prints each version.json request's v and id.
// Run: java stubs/ServidorActualizaciones.java <keystore.p12> <password> <apk> <versionCode>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorActualizaciones {
  public static void main(String[] args) throws Exception {
    char[] clave = args[1].toCharArray();
    KeyStore almacen = KeyStore.getInstance("PKCS12");
    almacen.load(new FileInputStream(args[0]), clave);
    KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    claves.init(almacen, clave);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(claves.getKeyManagers(), null, null);

    Path apk = Path.of(args[2]);
    String ruta = "/android/" + apk.getFileName();
    String version = !Files.isRegularFile(apk) ? null : "{\"versionCode\": " + args[3]
        + ", \"url\": \"https://tiendademo.example" + ruta + "\", \"sha256\": \""
        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) + "\"}";

    HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
    servidor.createContext("/android/version.json", pedido -> {
      String consulta = pedido.getRequestURI().getQuery();
      System.out.println("version.json " + (consulta == null ? "" : consulta.replace('&', ' ')));
      responder(pedido, version == null ? null : version.getBytes(StandardCharsets.UTF_8));
    });
    servidor.createContext(ruta, pedido -> responder(pedido, Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null));
    servidor.start();
    System.out.println("escuchando");
  }

  private static void responder(HttpExchange pedido, byte[] cuerpo) throws IOException {
    pedido.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
    if (cuerpo != null) pedido.getResponseBody().write(cuerpo);
    pedido.close();
  }
}
