/*
 * Runs the app's launch once and prints what happened: the URL the browser was asked to open, the
 * server's logged requests, the files in the update folder and each install session with its
 * committed size.
 */
package ar.com.solrelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the Android launcher does, under Robolectric (its Android host here), with a
 * browser installed and the update server stand-in publishing version 2:
 * mvn -q test -Dtest=IniciarApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dispositivo.SesionInstalada.class)
public class IniciarApp {

  @Test
  public void iniciar() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Dispositivo.instalarNavegador(app, Dispositivo.NAVEGADOR, Dispositivo.UID_NAVEGADOR, (byte) 1);
    // The launcher activity is taken from the manifest's launch intent and loaded by class name.
    Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Servidor servidor = new Servidor("target/actualizacion-v2.apk", 2);
    try (servidor) {
      // setup() runs the activity through create, start and resume, which opens the Custom Tab.
      Activity actividad = Robolectric.buildActivity(
          Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class), lanzador).setup().get();
      Intent abierto = shadowOf(actividad).getNextStartedActivity();
      System.out.println("El navegador " + abierto.getPackage() + " abre " + abierto.getData());
      // Inside the try, so the server is still running while the update thread talks to it.
      Dispositivo.esperarChequeo();
    }
    servidor.pedidos.forEach(pedido -> System.out.println("Servidor de actualizaciones: " + pedido));
    for (File apk : new File(app.getCacheDir(), "actualizacion").listFiles()) {
      System.out.println("Descargado y verificado: " + apk.getName() + " (" + apk.length() + " bytes)");
    }
    for (PackageInstaller.SessionInfo sesion : app.getPackageManager().getPackageInstaller().getAllSessions()) {
      // confirmado holds the bytes of the last commit across all sessions.
      System.out.println("Sesión de instalación " + sesion.getSessionId() + " para " + sesion.getAppPackageName()
          + ": confirmada con " + Dispositivo.SesionInstalada.confirmado.length + " bytes");
    }
  }
}
