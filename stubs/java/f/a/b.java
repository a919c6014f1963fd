/*
 * Stand-in for the activity base class that BaseActivity extends (an obfuscated library class):
 * an AppCompatActivity that runs a block once the permissions it needs are granted.
 */
package f.a;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class b extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 0x7f01;
    private Runnable pendingGranted;
    private int pendingRationale;

    /** Runs granted now if every permission is held, else asks for them and runs it once they are. */
    public void checkPermission(Runnable granted, @StringRes int rationale, String... permissions) {
        boolean all = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                all = false;
            }
        }
        if (all) {
            granted.run();
            return;
        }
        pendingGranted = granted;
        pendingRationale = rationale;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST || pendingGranted == null) {
            return;
        }
        Runnable granted = pendingGranted;
        pendingGranted = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (pendingRationale != 0) {
                    Toast.makeText(this, pendingRationale, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        if (grantResults.length > 0) {
            granted.run();
        }
    }
}
