package ar.com.solrelin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

// Busca actualizaciones de la app, descarga el APK y lo entrega al PackageInstaller.
public abstract class Actualizador {
  /**
   * Channel id used both when creating the channel and when building the notification; they must
   * match.
   */
  private static final String NOMBRE_CANAL_NOTIF = "actualizaciones";
  /**
   * Also the PendingIntent request code, and cancelNotification relies on the same id.
   */
  private static final int ID_NOTIF = 4201;


  /**
   * Set while a check runs so that overlapping calls return early; always cleared in finally.
   */
  private static volatile boolean chequeando = false;


  private static SharedPreferences getPrefs(Context ctx) {
    return ctx.getSharedPreferences("actualizador", Context.MODE_PRIVATE);
  }

  /** Inicia el chequeo en background. Seguro de llamar desde onCreate del main thread. */
  public static void startUpdateCheck(final Context context) {
    // Uses the application context so the worker thread holds no reference to the calling
    // activity.
    final Context appCtx = context.getApplicationContext();
    new Thread(new Runnable() {
      @Override
      public void run() {
        checkForUpdate(appCtx);
      }
    }, "td-actualizador").start();
  }

  private static void checkForUpdate(Context ctx) {
    SharedPreferences p = getPrefs(ctx);
    long ahora = System.currentTimeMillis();
    // 3*60*60*1000 = 10,800,000 ms (3 hours). A missing key reads as 0, so the first run always
    // goes ahead.
    if (ahora - p.getLong("ultimo", 0) < 3 * 60 * 60 * 1000L) return;
    if (chequeando) return;
    chequeando = true;
    try {
      long versionInstalada = getInstalledVersionCode(ctx);
      JSONObject j = fetchVersionInfo(versionInstalada, getInstallationId(ctx));
      // A non-200 reply leaves "ultimo" untouched, so the next call tries again immediately.
      if (j == null) return;
      // Recién con una respuesta real se considera hecho el chequeo y se
      // espacia el siguiente con el TTL completo.
      p.edit().putLong("ultimo", ahora).apply();
      // A missing field throws and lands in the silent catch, with "ultimo" already saved.
      long versionRemota = j.getLong("versionCode");
      if (versionRemota <= versionInstalada) {
        // Al día: la app instalada es igual o más nueva. Limpia cualquier APK
        // descargado y la notificación pendiente.
        clearUpdateDir(ctx);
        cancelNotification(ctx);
        return;
      }
      String url = j.getString("url");
      // Lowercased because sha256Hex emits lowercase hex and the comparison is exact.
      String sha256 = j.getString("sha256").toLowerCase();
      File apk = downloadApk(ctx, versionRemota, url, sha256);
      // Null covers a failed download, a hash mismatch and a failed rename.
      if (apk == null) return;
      // Antes de entregarlo al instalador exigimos que paquete y versión
      // coincidan.
      if (!verifyApkPackage(ctx, apk, versionRemota)) {
        apk.delete();
        return;
      }
      installApk(ctx, apk);
    } catch (Exception e) {
    } finally {
      // Runs on every exit, early returns included, so the flag never stays set.
      chequeando = false;
    }
  }

  /**
   * Sends the installed version code and the per-install id; returns null for any status other
   * than 200.
   */
  private static JSONObject fetchVersionInfo(long version, String id) throws IOException, JSONException {
    HttpURLConnection conn = (HttpURLConnection) new URL(
        "https://tiendademo.example/android/version.json?v=" + version + "&id=" + id).openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
    conn.setUseCaches(false);
    try {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      return new JSONObject(readStream(conn.getInputStream()));
    } finally {
      conn.disconnect();
    }
  }

  // Borra todo el contenido del cache de actualización.
  private static void clearUpdateDir(Context ctx) {
    // listFiles gives null when the directory cannot be listed; only its direct entries are
    // deleted.
    File[] entries = getUpdateDir(ctx).listFiles();
    if (entries == null) return;
    for (File f : entries) f.delete();
  }

  // Directorio dentro del cache de la app donde se guarda el APK descargado.
  private static File getUpdateDir(Context ctx) {
    File dir = new File(ctx.getCacheDir(), "actualizacion");
    dir.mkdirs();
    return dir;
  }

  private static File downloadApk(Context ctx, long version, String urlStr, String expectedSha256)
      throws IOException, NoSuchAlgorithmException {
    // The name carries the version, so a cached file from another release never matches.
    File apk = new File(getUpdateDir(ctx), "tiendademo-v" + version + ".apk");

    // A file that is already complete and matches the hash is reused without any network call.
    if (apk.exists() && expectedSha256.equals(sha256Hex(apk))) {
      return apk;
    }

    // Antes de bajar, borrar cualquier APK viejo o corrupto. La descarga va a
    // un `.parcial` separado y solo al renombrarlo queda como `apk` instalable.
    clearUpdateDir(ctx);
    File tmp = new File(apk.getPath() + ".parcial");

    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    try {
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) return null;
      InputStream in = conn.getInputStream();
      OutputStream out = new FileOutputStream(tmp);
      try {
        copyStream(in, out);
      } finally {
        in.close();
        out.close();
      }
    } finally {
      conn.disconnect();
    }

    // Verifica el hash contra el publicado en version.json antes de instalar.
    // Si no coincide se descarta y no se instala nada.
    if (!expectedSha256.equals(sha256Hex(tmp))) {
      tmp.delete();
      return null;
    }

    // Recién con el hash verificado el archivo pasa a llamarse `apk`.
    if (tmp.renameTo(apk)) return apk;
    // If the rename fails, the partial file stays behind until the next clearUpdateDir.
    return null;
  }

  // Cancela la notificación de actualización.
  private static void cancelNotification(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(ID_NOTIF);
  }

  // Entrega el APK al PackageInstaller en una sesión de instalación completa.
  private static void installApk(Context ctx, File apk) throws IOException {
    PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Ties the session to this app's own package.
    params.setAppPackageName(ctx.getPackageName());
    params.setSize(apk.length());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Pide que la actualización no requiera confirmación del usuario
      // cuando el sistema lo permite.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    // sessionId doubles as the PendingIntent request code, so each session gets its own status
    // intent.
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = installer.openSession(sessionId);
    try {
      OutputStream out = session.openWrite("base.apk", 0, apk.length());
      InputStream in = new FileInputStream(apk);
      try {
        copyStream(in, out);
        // fsync must come before close and commit, so the written bytes are persisted.
        session.fsync(out);
      } finally {
        in.close();
        out.close();
      }
      // El status de esta instalación llega a ResultadoInstalacion por el
      // IntentSender de abajo.
      PendingIntent statusIntent = PendingIntent.getBroadcast(ctx, sessionId,
          new Intent(ctx, ResultadoInstalacion.class).setAction("ar.com.solrelin.app.RESULTADO_INSTALACION"),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
      // The installer adds the status extras to this intent, which is why it is mutable from API
      // 31 on.
      session.commit(statusIntent.getIntentSender());
    } finally {
      // Closed even when commit throws.
      session.close();
    }
  }

  // Crea el canal y publica la notificación.
  private static void showUpdateNotification(Context ctx, Intent intent) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Channels exist only from API 26; creating one again with the same id keeps the existing
      // channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(new NotificationChannel(NOMBRE_CANAL_NOTIF,
            "Actualizaciones de la app", NotificationManager.IMPORTANCE_DEFAULT));
      }
      // UPDATE_CURRENT with the fixed request code makes the newest installer intent replace the
      // previous one.
      PendingIntent pi = PendingIntent.getActivity(ctx, ID_NOTIF, intent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NOMBRE_CANAL_NOTIF)
          .setSmallIcon(R.drawable.icon)
          .setContentTitle("Hay una versión nueva de Tienda Demo")
          .setContentText("Tocá para instalar la actualización.")
          .setContentIntent(pi)
          .setAutoCancel(true);
      nm.notify(ID_NOTIF, b.build());
    } catch (Exception ignorar) {
      // No crítico.
    }
  }

  /** Resultado del instalador de la sesión de actualización (ver installApk). */
  public static class ResultadoInstalacion extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      // A missing status extra counts as failure.
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        // Hace falta la confirmación del usuario: se deja una notificación y
        // se intenta abrir el diálogo del instalador enseguida.
        Intent ci = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (ci != null) {
          // NEW_TASK is required to start an activity from a receiver context.
          ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          showUpdateNotification(ctx, ci);
          // Launching may be refused in the background; the notification stays as the way in.
          try { ctx.startActivity(ci); } catch (Exception ignorar) {}
        }
      } else if (status == PackageInstaller.STATUS_SUCCESS) {
        cancelNotification(ctx);
      } else {
        // Otro error: se olvida el último chequeo para que el próximo no
        // espere el intervalo completo.
        resetLastCheck(ctx);
      }
    }
  }


  private static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[65536];
    int len;
    // Stops when read returns 0 or -1; closing the streams is left to the caller.
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
  }

  /**
   * Verifica que el paquete del APK sea el propio y su versión la que anuncia
   * version.json.
   */
  private static boolean verifyApkPackage(Context ctx, File apk, long expectedVersion) {
    PackageManager pm = ctx.getPackageManager();
    PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), 0);
    // Null when the file cannot be parsed as a package archive.
    if (pi == null) return false;
    return ctx.getPackageName().equals(pi.packageName)
        && PackageInfoCompat.getLongVersionCode(pi) == expectedVersion;
  }

  private static String getInstallationId(Context ctx) {
    SharedPreferences p = getPrefs(ctx);
    // Generated once and persisted, so every later request sends the same id.
    String id = p.getString("id", null);
    if (id == null) {
      id = java.util.UUID.randomUUID().toString();
      p.edit().putString("id", id).apply();
    }
    return id;
  }

  private static String readStream(InputStream in) throws IOException {
    try {
      StringBuilder sb = new StringBuilder();
      byte[] buf = new byte[8192];
      int len;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while ((len = in.read(buf)) > 0) bos.write(buf, 0, len);
      // Bytes are gathered first and decoded once, so UTF-8 characters split across reads decode
      // correctly.
      sb.append(bos.toString("UTF-8"));
      return sb.toString();
    } finally {
      in.close();
    }
  }

  private static String sha256Hex(File f) throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    InputStream in = new FileInputStream(f);
    try {
      byte[] buf = new byte[65536];
      int len;
      while ((len = in.read(buf)) > 0) md.update(buf, 0, len);
    } finally {
      in.close();
    }
    StringBuilder sb = new StringBuilder();
    // Two hex digits per byte: 64 lowercase characters for SHA-256.
    for (byte b : md.digest()) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  static long getInstalledVersionCode(Context ctx) {
    try {
      PackageInfo pi = ctx.getPackageManager()
          .getPackageInfo(ctx.getPackageName(), 0);
      return PackageInfoCompat.getLongVersionCode(pi);
    } catch (PackageManager.NameNotFoundException e) {
      // With 0, any positive remote version code counts as newer.
      return 0;
    }
  }

  // Olvida el último chequeo para que el próximo se haga enseguida.
  static void resetLastCheck(Context ctx) {
    getPrefs(ctx).edit().remove("ultimo").apply();
  }
}
