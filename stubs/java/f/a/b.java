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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class b extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 0x7f01;

    /** A block waiting for its permissions. */
    private static final class Pending {
        final Runnable granted;
        final int rationale;
        final String[] permissions;

        Pending(Runnable granted, int rationale, String[] permissions) {
            this.granted = granted;
            this.rationale = rationale;
            this.permissions = permissions;
        }
    }

    private final List<Pending> pending = new ArrayList<>();

    /** Runs granted now if every permission is held, else asks for them and runs it once they are. */
    public void checkPermission(Runnable granted, @StringRes int rationale, String... permissions) {
        if (held(permissions)) {
            granted.run();
            return;
        }
        pending.add(new Pending(granted, rationale, permissions));
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
    }

    private boolean held(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Runs each waiting block whose permissions are now all held; drops, with its rationale, each one refused here. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        for (Pending request : new ArrayList<>(pending)) {
            if (held(request.permissions)) {
                pending.remove(request);
                request.granted.run();
            } else if (!Collections.disjoint(refused, Arrays.asList(request.permissions))) {
                pending.remove(request);
                if (request.rationale != 0) {
                    Toast.makeText(this, request.rationale, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
