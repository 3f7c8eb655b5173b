package launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

/**
 * Servicio de delegación de notificaciones: solo atiende al navegador cuyo Token guardó
 * BaseActivity.
 */
public abstract class BaseService extends TrustedWebActivityService {

  /** El Token del navegador, guardado en las SharedPreferences de la app. */
  static TokenStore tokenStore(Context ctx) {
    final SharedPreferences prefs = ctx.getSharedPreferences("navegador", Context.MODE_PRIVATE);
    return new TokenStore() {
      @Override
      public void store(Token token) {
        prefs.edit().putString("token",
            token == null ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
      }

      @Override
      public Token load() {
        String guardado = prefs.getString("token", null);
        return guardado == null ? null : Token.deserialize(Base64.decode(guardado, Base64.NO_WRAP));
      }
    };
  }

  @Override
  public TokenStore getTokenStore() {
    return tokenStore(this);
  }
}
