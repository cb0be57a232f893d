/*
 * Starts a camera capture for a new marker and hands the resulting photo back to the activity that
 * started this one. onCreate themes the toolbar and reads an UPDATE flag that hides the options
 * menu. The create item calls openCamera, which makes a timestamped file in the configured camera
 * directory, stores it on the shared application object and launches an image-capture intent with
 * request code 129. onActivityResult passes that file to downscalePhoto and refuses it when it is
 * too large or no group is active. Otherwise it returns the file's path, size and name as the
 * result.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MarkerCreationAndEdit extends AppCompatActivity {
    /**
     * openCamera stores the photo file on this shared object and onActivityResult reads it back,
     * so the file is kept across the two calls by the application object rather than by this
     * activity.
     */
    private static LifeRingApplication application = LifeRingApplication.getInstance();
    /**
     * When true, no options menu is shown, so the camera cannot be opened from this screen.
     */
    private boolean updateMode = false;

    /**
     * A null title becomes an empty string, and the whole text gets the theme's primary text
     * colour.
     */
    private SpannableString buildTitle(ThemeSettings theme, String title) {
        SpannableString spannableString = new SpannableString(title != null ? title : "");
        spannableString.setSpan(new ForegroundColorSpan(theme.primaryTextColor), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * setTint exists from API 21. Older versions get an SRC_IN colour filter, which paints the
     * opaque pixels the same colour.
     */
    private void tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void tintMenuIcon(MenuItem menuItem, ThemeSettings theme) {
        if (menuItem == null || menuItem.getIcon() == null) {
            return;
        }
        // mutate keeps the tint from changing the shared state of other drawables loaded from the
        // same resource.
        Drawable icon = menuItem.getIcon().mutate();
        tintDrawable(icon, theme.iconTint);
        menuItem.setIcon(icon);
    }

    private void setupToolbar() {
        ThemeSettings theme = ThemeSettings.from(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The tactical theme uses the marker-library title; all other themes use the
            // create-marker title.
            actionBar.setTitle(buildTitle(theme, getString(theme.isTactical() ? R.string.marker_library_title_tactical : R.string.create_marker_title)));
            actionBar.setBackgroundDrawable(new ColorDrawable(theme.toolbarColor));
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable backArrow = getResources().getDrawable(R.drawable.lr_lucide_chevron_left).mutate();
            tintDrawable(backArrow, theme.iconTint);
            actionBar.setHomeAsUpIndicator(backArrow);
        }
        // Status and navigation bar colours can only be set from API 21, so older versions keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(theme.toolbarColor);
            getWindow().setNavigationBarColor(theme.toolbarColor);
        }
    }

    private void openCamera() {
        try {
            File file = new File(LifeRingApplication.getInstance().getConfig().getCameraDir());
            // Stops with a toast when the directory is missing and cannot be created.
            if (!file.exists() && !file.mkdirs()) {
                Toast.makeText(this, "Cannot create camera directory - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (getPackageManager().hasSystemFeature("android.hardware.camera")) {
                // The name has second resolution, yyyyMMdd_HHmmss.jpg, so two captures in the same
                // second get the same file.
                application.setStorageDir(new File(file, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg"));
                try {
                    if (!application.getPhotoFile().getParentFile().exists()) {
                        application.getPhotoFile().getParentFile().mkdirs();
                    }
                    // Creates the empty file up front as the camera target. A failure is only
                    // printed, and the capture still goes ahead.
                    application.getPhotoFile().createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // From API 24 the file is shared as a content URI through the app's FileProvider;
                // earlier versions use a plain file URI.
                Uri fromFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.lornevex.android.apps.lifering.groupdistress.fileprovider", application.getPhotoFile()) : Uri.fromFile(application.getPhotoFile());
                intent.setAction("android.media.action.IMAGE_CAPTURE");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Putting the URI in ClipData lets the grant flags on the intent apply to it.
                    intent.setClipData(ClipData.newRawUri("", fromFile));
                }
                // Each activity that can handle the capture is also granted read and write access
                // to the URI directly.
                for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    grantUriPermission(resolveInfo.activityInfo.packageName, fromFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // "output" is the MediaStore EXTRA_OUTPUT key, so the camera writes the full image
                // into this file.
                intent.putExtra("output", fromFile);
                startActivityForResult(intent, 129);
            } else {
                Toast.makeText(this, "No Camera detected.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "e:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A camera result with EXTRA_OUTPUT may come back with a null intent, so
        // 129 is accepted without one.
        if (resultCode != RESULT_OK || (intent == null && requestCode != 129)) {
            return;
        }
        if (requestCode == 129) {
            // The display's pixel width and height go to downscalePhoto before the file length is
            // read, so the checks below see the file as it is after that call.
            application.downscalePhoto(true, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
            File file = new File(application.getPhotoFile().getPath());
            // If the path is a directory, no result is set and the activity stays open.
            if (!file.isDirectory()) {
                long length = file.length();
                // 1536000 bytes is 1500 × 1024. A larger file is refused unless the config allows
                // large uploads. For example, a 2000000-byte photo is refused then.
                if (length > 1536000 && !LifeRingApplication.getInstance().getConfig().allowsLargeUpload()) {
                    Toast.makeText(this, "Too large to xmit", Toast.LENGTH_LONG).show();
                    return;
                }
                // The photo is kept on disk but not returned when the user is not active in a
                // group.
                if (!application.getGroupBook().isActive()) {
                    Toast.makeText(this, "You must be active in a group before you can create a marker", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("path", file.getPath());
                result.putExtra("size", length);
                result.putExtra("filename", file.getName());
                result.putExtra("id", R.id.photo_cancel);
                result.putExtra("cameraMarker", true);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade-in and shrink-to-bottom transition as the home button, after the base
        // class has handled the back press.
        overridePendingTransition(R.anim.fade_in, R.anim.shrink_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marker_creation_and_edit);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any exception while reading the flag is ignored, and update mode stays false.
            try {
                this.updateMode = extras.getBoolean("UPDATE", false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu at all in update mode.
        if (this.updateMode) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_marker_creation_and_edit, menu);
        tintMenuIcon(menu.findItem(R.id.action_marker_create), ThemeSettings.from(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen with the same transition as the back button.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.shrink_to_bottom);
            return true;
        } else if (id == R.id.action_marker_create) {
            openCamera();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
