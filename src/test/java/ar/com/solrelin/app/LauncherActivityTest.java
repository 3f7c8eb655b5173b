/*
 * Checks the launcher and the delegation service together. Launching stores the browser's Token
 * through the shared preferences store. DelegationService then accepts notification calls only
 * from a binder uid whose package matches that Token. ConFirmas supplies the signing-certificate
 * check that Token matching needs under Robolectric.
 */
package ar.com.solrelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.trusted.ITrustedWebActivityService;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Dispositivo.ConFirmas.class)
public class LauncherActivityTest {
  /**
   * Boolean key set in the result bundle of delegation calls.
   */
  private static final String EXITO = "android.support.customtabs.trusted.NOTIFICATION_SUCCESS";
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void launcherOpensTheShopInTheBrowserAndStoresItsToken() throws Exception {
    Dispositivo.instalarNavegador(app, Dispositivo.NAVEGADOR, Dispositivo.UID_NAVEGADOR, (byte) 1);
    Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    LauncherActivity actividad = Robolectric.buildActivity(LauncherActivity.class, inicio).setup().get();
    // Lets the update check started by the launch finish before checking.
    Dispositivo.esperarChequeo();

    Intent abierto = shadowOf(actividad).getNextStartedActivity();
    // The default address read from the activity's manifest meta-data.
    assertEquals(Uri.parse("https://tiendademo.example/"), abierto.getData());
    assertEquals(Dispositivo.NAVEGADOR, abierto.getPackage());
    assertTrue(abierto.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    assertTrue(actividad.isFinishing());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, actividad.getRequestedOrientation());
    // The Token loaded by a fresh DelegationService equals one built for the browser, so launcher
    // and service share the same store.
    assertArrayEquals(Token.create(Dispositivo.NAVEGADOR, app.getPackageManager()).serialize(),
        Robolectric.setupService(DelegationService.class).getTokenStore().load().serialize());
    // Launch also saves an "id" in the update preferences.
    assertTrue(app.getSharedPreferences("actualizador", Context.MODE_PRIVATE).contains("id"));
  }

  @Test
  public void delegationServesOnlyTheBrowserWhoseTokenIsStored() throws Exception {
    Dispositivo.instalarNavegador(app, Dispositivo.NAVEGADOR, Dispositivo.UID_NAVEGADOR, (byte) 1);
    // A second browser with another signature byte and uid, used as the refused caller.
    Dispositivo.instalarNavegador(app, "com.example.otro", 10078, (byte) 2);
    DelegationService servicio = Robolectric.setupService(DelegationService.class);
    servicio.getTokenStore().store(Token.create(Dispositivo.NAVEGADOR, app.getPackageManager()));
    ITrustedWebActivityService delegacion = ITrustedWebActivityService.Stub.asInterface(
        servicio.onBind(new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)));
    Bundle pedido = new Bundle();
    // The bundle keys the delegation service reads: the channel name, the tag and id to post
    // under, and the notification.
    pedido.putString("android.support.customtabs.trusted.CHANNEL_NAME", "Pedidos");
    pedido.putString("android.support.customtabs.trusted.PLATFORM_TAG", "pedido");
    pedido.putInt("android.support.customtabs.trusted.PLATFORM_ID", 7);
    pedido.putParcelable("android.support.customtabs.trusted.NOTIFICATION",
        new Notification.Builder(app, "x").setContentTitle("Tu pedido salió").build());

    // POST_NOTIFICATIONS is granted so the enabled check can succeed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Binder calls now appear to come from the browser's uid, which maps to the package whose
    // Token is stored.
    ShadowBinder.setCallingUid(Dispositivo.UID_NAVEGADOR);
    assertTrue(delegacion.areNotificationsEnabled(pedido).getBoolean(EXITO));
    assertTrue(delegacion.notifyNotificationWithChannel(pedido).getBoolean(EXITO));
    // Posted under the tag and id taken from the bundle.
    Notification publicada = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("pedido", 7);
    assertEquals("Tu pedido salió", publicada.extras.getString(Notification.EXTRA_TITLE));

    // The other browser's uid maps to a package that does not match the stored Token.
    ShadowBinder.setCallingUid(10078);
    assertThrows(SecurityException.class, () -> delegacion.notifyNotificationWithChannel(pedido));
  }
}
