/*
 * Drives the app's update check end to end under Robolectric. Each case starts a Servidor process
 * that publishes a chosen file as a chosen version code, calls Actualizador.startUpdateCheck and
 * waits for its worker thread. It then checks the requests the server logged, the update folder
 * under the cache, the installer sessions and the "actualizador" preferences. The SesionInstalada
 * shadow keeps the bytes committed to an install session, so the installed content can be compared
 * with the published file.
 */
package ar.com.solrelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dispositivo.SesionInstalada.class)
public class ActualizadorTest {
  /**
   * Published as version 2 and expected to land in the update folder as tiendademo-v2.apk.
   */
  private static final String APK_NUEVO = "target/actualizacion-v2.apk";
  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("actualizador", Context.MODE_PRIVATE);
  private final File carpeta = new File(app.getCacheDir(), "actualizacion");
  private final PackageInstaller instalador = app.getPackageManager().getPackageInstaller();

  private List<String> chequear(String apk, long versionCode) throws Exception {
    return chequear(new Servidor(apk, versionCode));
  }

  /**
   * The try-with-resources closes the server before returning, and close joins the thread that
   * reads its output, so the returned list holds every request of this check.
   */
  private List<String> chequear(Servidor servidor) throws Exception {
    try (servidor) {
      Actualizador.startUpdateCheck(app);
      Dispositivo.esperarChequeo();
    }
    return servidor.pedidos;
  }

  @Test
  public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
    // The captured bytes live in a static field, so they are cleared before this run.
    Dispositivo.SesionInstalada.confirmado = null;
    List<String> pedidos = chequear(APK_NUEVO, 2);
    // The server logs each version.json query with '&' turned into spaces, so this single line
    // shows one request carrying v=1 and the id kept in preferences.
    assertEquals(List.of("version.json v=1 id=" + prefs.getString("id", null)), pedidos);
    byte[] apk = Files.readAllBytes(Path.of(APK_NUEVO));
    assertArrayEquals(apk, Files.readAllBytes(new File(carpeta, "tiendademo-v2.apk").toPath()));
    assertEquals(app.getPackageName(), instalador.getAllSessions().get(0).getAppPackageName());
    assertArrayEquals(apk, Dispositivo.SesionInstalada.confirmado);
  }

  @Test
  public void sameVersionEmptiesTheUpdateFolderAndWaitsThreeHours() throws Exception {
    // A leftover file for the current version, which a same-version answer must remove.
    carpeta.mkdirs();
    new FileOutputStream(new File(carpeta, "tiendademo-v1.apk")).close();
    // target/resources.ap_ is published as version 1, the version the app reports, so nothing is
    // downloaded.
    List<String> primero = chequear("target/resources.ap_", 1);
    assertEquals(1, primero.size());
    assertEquals(0, carpeta.list().length);
    assertTrue(instalador.getAllSessions().isEmpty());
    // Right after a check no request is made; after resetLastCheck the same single request comes
    // back.
    assertTrue(chequear("target/resources.ap_", 1).isEmpty());
    Actualizador.resetLastCheck(app);
    assertEquals(primero, chequear("target/resources.ap_", 1));
  }

  @Test
  public void wrongHashInstallsNothingAndKeepsNoApk() throws Exception {
    Path apk = Files.copy(Path.of(APK_NUEVO), Path.of("target/alterada.apk"), StandardCopyOption.REPLACE_EXISTING);
    Servidor servidor = new Servidor(apk.toString(), 2);
    // The server hashed the file when it started, so this extra byte makes the served file differ
    // from the advertised sha256.
    Files.write(apk, new byte[] {0}, StandardOpenOption.APPEND);
    chequear(servidor);
    assertTrue(instalador.getAllSessions().isEmpty());
    assertEquals(0, carpeta.list().length);
  }

  @Test
  public void non200AnswerLetsTheNextLaunchAskAgain() throws Exception {
    // No file exists at this path, so version.json answers 404; the request still shows in the
    // log, but no "ultimo" time is saved and the next check asks again.
    assertEquals(1, chequear("target/no-publicada.apk", 2).size());
    assertFalse(prefs.contains("ultimo"));
    assertEquals(1, chequear("target/no-publicada.apk", 2).size());
  }

  @Test
  public void installResultShowsConfirmsOrForgetsTheLastCheck() throws Exception {
    chequear(APK_NUEVO, 2);
    int sesion = instalador.getAllSessions().get(0).getSessionId();
    // FLAG_NO_CREATE returns the status PendingIntent already registered under the session id
    // instead of making a new one.
    PendingIntent estado = PendingIntent.getBroadcast(app, sesion,
        new Intent(app, Actualizador.ResultadoInstalacion.class).setAction("ar.com.solrelin.app.RESULTADO_INSTALACION"),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    NotificationManager notificaciones = app.getSystemService(NotificationManager.class);

    Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Pending user action: expected to raise notification 4201 on the "actualizaciones" channel
    // and to start the given confirm intent with FLAG_ACTIVITY_NEW_TASK.
    estado.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirmar));
    Dispositivo.esperarChequeo();
    assertEquals("actualizaciones", shadowOf(notificaciones).getNotification(4201).getChannelId());
    Intent iniciada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(confirmar.getAction(), iniciada.getAction());
    assertTrue((iniciada.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    estado.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    Dispositivo.esperarChequeo();
    assertNull(shadowOf(notificaciones).getNotification(4201));

    // A stored "ultimo" time is removed by a failure status, so the next launch checks again.
    prefs.edit().putLong("ultimo", System.currentTimeMillis()).commit();
    estado.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    Dispositivo.esperarChequeo();
    assertFalse(prefs.contains("ultimo"));
  }
}
