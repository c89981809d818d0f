/*
 * Checks for, requests and reports on the write-external-storage permission. requestPermission and
 * handleResult share one request code, so the activity must pass its permission result through
 * handleResult for a denial to be shown.
 */
package com.zl.player.show.zl_player_show;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The external storage permission that snapshots need, asked for with PlayerShowActivity's code.
 */
public class PermissionUtils {
    private static final int REQUEST_PERMISSION = 10086;

    public static boolean hasPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    public static void handleResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) return;
        // An empty result array means the request was interrupted, and it is treated as a denial;
        // a grant shows nothing here.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "未获得存储权限，无法截图", Toast.LENGTH_SHORT).show();
        }
    }
}
