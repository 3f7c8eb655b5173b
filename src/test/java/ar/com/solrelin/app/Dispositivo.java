/*
 * Sets up the device side that the app's tests rely on. instalarNavegador registers a signed
 * browser that Custom Tabs lookup and Token checks can find. esperarChequeo joins the update
 * thread by its name and drains the main looper. SesionInstalada records what an install session
 * commits in a static field, and ConFirmas answers signing-certificate queries from the installed
 * package's signers.
 */
package ar.com.solrelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import androidx.browser.customtabs.CustomTabsService;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

/** What the device does for the app under Robolectric, beyond Robolectric's own shadows. */
final class Dispositivo {
  static final String NAVEGADOR = "com.example.navegador";
  /**
   * Mapped to NAVEGADOR by instalarNavegador, so binder calls made with this uid resolve to that
   * package.
   */
  static final int UID_NAVEGADOR = 10077;

  /** The device's browser: a signed package with an ACTION_VIEW activity and a Custom Tabs service. */
  static void instalarNavegador(Context ctx, String paquete, int uid, byte firma) {
    ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = paquete;
    // The first byte is the only varying part, so browsers installed with different firma values
    // get different certificates.
    info.signatures = new Signature[] {new Signature(new byte[] {firma, 1, 2, 3})};
    info.signingInfo = new SigningInfo();
    // ConFirmas reads the signers from signingInfo, so it must carry the same signatures.
    shadowOf(info.signingInfo).setSignatures(info.signatures);
    pm.installPackage(info);
    pm.setPackagesForUid(uid, paquete);
    ComponentName vista = new ComponentName(paquete, paquete + ".Vista");
    pm.addActivityIfNotPresent(vista);
    // VIEW with DEFAULT and BROWSABLE on http and https makes the package a web browser to intent
    // queries; the Custom Tabs service filter below makes it a Custom Tabs provider.
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addDataScheme("http");
    web.addDataScheme("https");
    pm.addIntentFilterForActivity(vista, web);
    ComponentName pestanias = new ComponentName(paquete, paquete + ".Pestanias");
    pm.addServiceIfNotPresent(pestanias);
    pm.addIntentFilterForService(pestanias, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
  }

  /**
   * Waits for the update check thread that Actualizador.startUpdateCheck started, then lets the
   * main looper deliver what is pending (broadcasts, installer callbacks).
   */
  static void esperarChequeo() throws InterruptedException {
    // Only a thread that is alive when this runs is found and joined.
    for (Thread hilo : Thread.getAllStackTraces().keySet()) {
      if (hilo.getName().equals("td-actualizador")) hilo.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Robolectric's install session drops what is written to it: this one keeps the bytes it commits. */
  @Implements(PackageInstaller.Session.class)
  public static class SesionInstalada extends ShadowPackageInstaller.ShadowSession {
    /**
     * Static and shared by all sessions: the latest commit overwrites it.
     */
    static byte[] confirmado;
    private final ByteArrayOutputStream escrito = new ByteArrayOutputStream();

    @Implementation
    protected OutputStream openWrite(String nombre, long desde, long largo) throws IOException {
      OutputStream sesion = super.openWrite(nombre, desde, largo);
      // Writes go only to escrito; the session's own stream is opened and closed but receives no
      // bytes.
      return new FilterOutputStream(escrito) {
        @Override
        public void close() throws IOException {
          sesion.close();
        }
      };
    }

    @Implementation
    protected void commit(IntentSender estado) {
      // Captured before super.commit, which hands the result to the status IntentSender.
      confirmado = escrito.toByteArray();
      super.commit(estado);
    }
  }

  /** The host's PackageManager.hasSigningCertificate, which Robolectric 4.18.1 lacks. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
  public static class ConFirmas extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String paquete, byte[] certificado, int tipo) throws Exception {
      // Each signer is hashed with SHA-256 and compared byte for byte with certificado; tipo is
      // not read.
      for (Signature firma : getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()) {
        if (Arrays.equals(certificado, MessageDigest.getInstance("SHA-256").digest(firma.toByteArray()))) return true;
      }
      return false;
    }
  }
}
