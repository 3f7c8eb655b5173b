/*
 * Starts the update server stub with the test JVM's truststore as its keystore and blocks until it
 * reports it is listening. From then on it collects each later output line as a request, for tests
 * to read after close.
 */
package ar.com.solrelin.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs stubs/ServidorActualizaciones.java as its own process and keeps the lines it prints. */
final class Servidor implements AutoCloseable {
  /**
   * Filled by the reader thread; synchronized because tests read it from another thread.
   */
  final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());
  private final Process proceso;
  private final Thread lector;

  Servidor(String apk, long versionCode) throws Exception {
    proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/ServidorActualizaciones.java", System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"), apk, String.valueOf(versionCode))
        .redirectErrorStream(true).start();
    BufferedReader salida = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
    String linea;
    while (!"escuchando".equals(linea = salida.readLine())) {
      // A null line means the process exited before it started listening.
      if (linea == null) throw new IllegalStateException("el servidor de actualizaciones no arrancó");
      System.out.println(linea);
    }
    lector = new Thread(() -> salida.lines().forEach(pedidos::add));
    lector.setDaemon(true);
    lector.start();
  }

  @Override
  public void close() throws Exception {
    // Ending the process closes its output, which lets lector finish so pedidos is complete.
    proceso.destroy();
    proceso.waitFor();
    lector.join();
  }
}
