package launcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.Token;

/**
 * Abre la dirección de inicio de la tienda en el navegador como Custom Tab y registra a ese
 * navegador como el único que puede usar el servicio de delegación (ver BaseService).
 */
public class BaseActivity extends Activity {
  /** Meta-data de la actividad en el manifest con la dirección de inicio. */
  private static final String META_DATA_DIRECCION = "android.support.customtabs.trusted.DEFAULT_URL";

  protected Uri getStartUri() {
    try {
      Bundle metaData = getPackageManager()
          .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
      return Uri.parse(metaData.getString(META_DATA_DIRECCION));
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String navegador = CustomTabsClient.getPackageName(this, null);
    if (navegador != null) {
      BaseService.tokenStore(this).store(Token.create(navegador, getPackageManager()));
    }
    CustomTabsIntent pestania = new CustomTabsIntent.Builder().build();
    pestania.intent.setPackage(navegador);
    pestania.launchUrl(this, getStartUri());
    finish();
  }
}
