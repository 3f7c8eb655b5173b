/*
 * Entry activity that, after its base setup, starts the background update check and leaves screen
 * orientation to the system on every SDK level.
 */
package ar.com.solrelin.app;

import launcher.BaseActivity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends BaseActivity {

  @Override
  protected Uri getStartUri() {
    return super.getStartUri();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The check runs on its own thread, so onCreate is not held up by the network.
    Actualizador.startUpdateCheck(this);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
