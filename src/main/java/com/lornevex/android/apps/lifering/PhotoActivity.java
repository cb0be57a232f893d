/*
 * Shows a picked or captured photo with a caption box and four action buttons, and hands the
 * user's choice back to the caller as an activity result. onCreate reads the launch extras and
 * picks one of three button layouts (gallery, message, camera). For a marker request it skips the
 * layout and sends the photo straight to AnnotateActivity. Results from the picker, the camera and
 * AnnotateActivity arrive in onActivityResult under request codes 127, 128, 129 and 150. Those
 * results replace the shared photoFile, photoUri and photoBitmap fields, which onClick later reads
 * to build the result intent.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.photoeditor.FileChecks;
import com.lornevex.android.apps.lifering.photoeditor.PhotoListValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import com.bumptech.glide.Glide;

/**
 * Photo options screen for selecting, annotating and attaching photos.
 */

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preview of the current photo; null before setContentView and after onDestroy, and never set
     * in marker mode.
     */
    private ImageView thumbnailView;

    /**
     * Application singleton used for path lookup, downscaling, the photo cache file, config and
     * group state.
     */
    private LifeRingApplication app = LifeRingApplication.getInstance();
    /**
     * The photo the buttons act on; it is replaced by picker, camera and annotation results, and
     * onClick returns its path or size.
     */
    private File photoFile;
    /**
     * Bitmap decoded by this activity for the thumbnail; it stays null when the thumbnail was
     * loaded by Glide in onCreate.
     */
    private Bitmap photoBitmap;
    /**
     * Set only from a "path" extra or by resolvePhotoSource; the camera relaunch in onBackPressed
     * and the mode 0 button layout depend on it being non-empty.
     */
    private String photoPath;
    /**
     * Content URI of the current photo, cleared to null when the photo comes from a plain path or
     * an edited file.
     */
    private Uri photoUri;
    /**
     * Value of the "hookIdx" extra, -1 when absent; a negative value hides the Marker Attach
     * button in camera mode.
     */
    private int index;
    /**
     * Read from the "msg" and "camera" extras; messageMode takes precedence when choosing the
     * button layout, and onClick branches only on cameraMode.
     */
    private boolean ownPhoto, cameraMode, messageMode;
    /**
     * True when the launch extras ask for "MARKER_ATTACH"; this makes the activity a headless
     * bridge to AnnotateActivity.
     */
    private boolean markerMode;
    private EditText captionEdit;

    /**
     * Decodes a file at roughly screen resolution and turns it upright from its EXIF orientation.
     * On failure it shows a toast, logs, finishes the activity and returns whatever was decoded
     * before the failure, possibly null. An out-of-memory failure also sets RESULT_CANCELED first.
     */
    private Bitmap loadRotatedBitmap(File file) {
        Bitmap decodedBitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be picked before the full decode.
            opt.inJustDecodeBounds = true;
            opt.inPurgeable = true;
            FileInputStream freader = new FileInputStream(file);
            BitmapFactory.decodeStream(freader, null, opt);
            freader.close();
            // The longer screen side is the target, so the image is never sampled below what the
            // screen can show in either orientation.
            int threshold = Math.max(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
            int sc = 1;
            if ( (opt.outHeight > threshold) || (opt.outWidth > threshold)){
                // Picks the power of two nearest to max side / threshold, on a log2 scale. For
                // example, a 4000x3000 photo on a 1920 display gives log(0.48)/log(0.5) ≈ 1.06,
                // which rounds to 1, so sc = 2 and the decode is about 2000x1500. An 8000-pixel
                // side gives about 2.06, so sc = 4.
                sc = (int)Math.pow(2, (int)Math.round(Math.log(threshold / (double)Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
            }

            // Fresh options, because the first pass left inJustDecodeBounds set and would
            // otherwise decode no pixels again.
            opt = new BitmapFactory.Options();
            opt.inSampleSize = sc;
            // The pixel config depends on the SDK level; RGB_565 uses two bytes per pixel and
            // drops alpha, which halves memory against ARGB_8888.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
            }
            else {
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            opt.inPurgeable = true;

            // Create bitmap and rotate it.
            freader = new FileInputStream(file);
            try {
                decodedBitmap = BitmapFactory.decodeStream(freader, null, opt);
            } finally {
                freader.close();
            }

            // check orientation
            ExifInterface exif = new ExifInterface(file.getPath());
            String ort = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag is treated as 1 (normal), and a non-numeric tag throws
            // NumberFormatException into the generic catch below.
            int orient = 1;
            if (ort != null) {
                orient = Integer.parseInt(ort);
            }

            // Only the three pure rotations are mapped; the mirrored EXIF orientations fall
            // through with no rotation.
            int rot = 0;

            if (orient == ExifInterface.ORIENTATION_ROTATE_90) {
                rot = 90;
            } else if (orient == ExifInterface.ORIENTATION_ROTATE_180) {
                rot = 180;
            } else if (orient == ExifInterface.ORIENTATION_ROTATE_270) {
                rot = 270;
            }
            Matrix matrix = new Matrix();
            // Rotating about the centre, with createBitmap's bounds handling, swaps width and
            // height for 90 and 270 degrees, so a 2000x1500 decode becomes 1500x2000.
            matrix.setRotate(rot, decodedBitmap.getWidth() / 2.0f, decodedBitmap.getHeight() / 2.0f);
            return Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();
            Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading image.", e);
            setResult(RESULT_CANCELED);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
            Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
        }

        // Reached only after an error: the activity closes rather than showing an empty preview.
        finish();
        return decodedBitmap;
    }

    /**
     * Handles the AnnotateActivity result in marker mode and always ends the activity. A non-OK or
     * empty result cancels. Otherwise the photo lists are checked and forwarded with per-photo
     * sizes and file names.
     */
    private void onMultiPhotosPicked(int resultCode, Intent data) {
        if( resultCode != RESULT_OK || data == null ) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        java.util.ArrayList<String> paths = data.getStringArrayListExtra("paths");
        java.util.ArrayList<String> captions = data.getStringArrayListExtra("captions");
        // Fallback for a single-photo result: it builds one-element lists from "path" and
        // "caption", with a null caption turned into "" so the two lists stay the same length.
        if( paths == null || captions == null ) {
            paths = new java.util.ArrayList<String>();
            captions = new java.util.ArrayList<String>();
            paths.add(data.getStringExtra("path"));
            String caption = data.getStringExtra("caption");
            captions.add(caption == null ? "" : caption);
        }

        // Each path is given to this check, which accepts only an existing, readable, non-empty
        // regular file. If the validator reports false, the whole result is rejected rather than
        // trimmed.
        if( !PhotoListValidator.allMatch(paths, captions, new PhotoListValidator.StringCheck() {
            @Override
            public boolean test(String value) {
                File file = value == null ? null : new File(value);
                return file != null && file.isFile() && file.canRead() && file.length() > 0;
            }
        }) ) {
            Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The first entry fills the single-photo fields ("path", "size", "filename", "caption"),
        // so callers that only read those still get a photo.
        String path = paths.get(0);
        if( !FileChecks.isReadablePath(true, path) ) {
            Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        File file = new File(path);
        String caption = captions.get(0);

        // sizes and filenames line up with paths by index; for example, paths[1] pairs with
        // sizes[1] and filenames[1].
        long[] sizes = new long[paths.size()];
        java.util.ArrayList<String> filenames = new java.util.ArrayList<String>();
        for( int i = 0; i < paths.size(); i++ ) {
            File photo = new File(paths.get(i));
            sizes[i] = photo.length();
            filenames.add(photo.getName());
        }

        Intent intent = new Intent();
        intent.putExtra("path", file.getAbsolutePath());
        intent.putExtra("size", file.length());
        intent.putExtra("filename", file.getName());
        intent.putExtra("caption", caption);
        intent.putStringArrayListExtra("paths", paths);
        intent.putStringArrayListExtra("captions", captions);
        intent.putExtra("sizes", sizes);
        intent.putStringArrayListExtra("filenames", filenames);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Below KitKat the bitmap is set directly; later versions wrap it in a BitmapDrawable with the
     * app resources so it is scaled for screen density and drawn fully opaque.
     */
    private void showBitmap(Bitmap bitmap) {
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT ) {
            thumbnailView.setImageBitmap(bitmap);
        } else {
            android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(getResources(), bitmap);
            d.setAlpha(255);
            thumbnailView.setImageDrawable(d);
        }
    }

    /**
     * Recycles the previous bitmap only if it is a different object and still live. This keeps the
     * bitmap now on screen from being recycled and avoids a second recycle.
     */
    private void recycleOld(Bitmap oldBitmap, Bitmap newBitmap) {
        if( oldBitmap != null && oldBitmap != newBitmap && !oldBitmap.isRecycled() )
            oldBitmap.recycle();
    }

    /**
     * Builds a rounded rectangle with a fill and border, converting dp to pixels. At density 2.75
     * a radius of 8 dp becomes 22 px and the stroke round(2.75) = 3 px. Math.max keeps the stroke
     * at least 1 px on densities below 0.5.
     */
    private void applyRoundedBackground(View view, int fill, int stroke, float radiusDp) {
        if( view == null )
            return;
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(fill);
        background.setCornerRadius(radiusDp * density);
        background.setStroke(Math.max(1, Math.round(density)), stroke);
        view.setBackground(background);
    }

    /**
     * Puts the icon above the label; passing 0 for the other three sides clears any icon there.
     */
    private void setTopIcon(TextView button, int drawableId) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    /**
     * Applies one of three looks. A destructive button gets danger colours, an emphasized one gets
     * a solid accent fill, and the rest get a plain button fill with accent text. destructive wins
     * if both flags are set. Icons are tinted to the same ink as the text.
     */
    private void styleButton(TextView button, ThemeSettings style, boolean emphasized, boolean destructive) {
        if( button == null )
            return;
        int fill;
        int stroke;
        int ink;
        if( destructive ) {
            fill = style.dangerFillColor;
            stroke = style.dangerColor;
            ink = style.dangerColor;
        } else if( emphasized ) {
            fill = style.accentColor;
            stroke = style.accentColor;
            // On the solid accent fill the text is white, except in the monospace theme, which
            // uses the background colour instead.
            ink = style.isMonospaceTheme() ? style.backgroundColor : Color.WHITE;
        } else {
            fill = style.buttonColor;
            stroke = style.borderColor;
            ink = style.accentColor;
        }

        applyRoundedBackground(button, fill, stroke, style.controlCornerRadius);
        button.setTextColor(ink);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.buttonTextSize);
        button.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
        button.setAllCaps(style.isMonospaceTheme());
        int horizontalPadding = Math.round(4 * getResources().getDisplayMetrics().density);
        int verticalPadding = Math.round(5 * getResources().getDisplayMetrics().density);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        for( android.graphics.drawable.Drawable drawable : button.getCompoundDrawables() ) {
            if( drawable != null )
                drawable.mutate().setColorFilter(ink, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * In a light, non-monospace theme where the bar cannot switch to dark icons, the bar takes the
     * text colour so the default light icons stay readable. In every other case it matches the
     * background.
     */
    private int systemBarColor(ThemeSettings style, boolean wantDarkIcons) {
        boolean lightBackground = !style.isDarkTheme() && !style.isMonospaceTheme();
        return lightBackground && !wantDarkIcons ? style.textColor : style.backgroundColor;
    }

    private boolean isMarkerRequest(android.os.Bundle extras) {
        // Null-safe: with no extras or no destination key this is false, and the normal options
        // screen is shown.
        return extras != null && "MARKER_ATTACH".equals(extras.getString("photo_composer_destination"));
    }

    /**
     * Same sampling and EXIF rotation as loadRotatedBitmap, but without side effects. It returns
     * null on any failure instead of closing the activity, so an edit that fails to load keeps the
     * current photo.
     */
    private Bitmap decodeEditedPhoto(File file) {
        Bitmap decodedBitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            opt.inPurgeable = true;
            // try-with-resources closes the stream even if the bounds pass throws.
            try (FileInputStream freader = new FileInputStream(file)){
                BitmapFactory.decodeStream(freader, null, opt);
            }

            int threshold = Math.max(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
            int sc = 1;
            if ( (opt.outHeight > threshold) || (opt.outWidth > threshold)){
                sc = (int)Math.pow(2, (int)Math.round(Math.log(threshold / (double)Math.max(opt.outHeight, opt.outWidth)) / Math.log(0.5)));
            }

            opt = new BitmapFactory.Options();
            opt.inSampleSize = sc;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
            } else {
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            opt.inPurgeable = true;

            FileInputStream freader = new FileInputStream(file);
            try {
                decodedBitmap = BitmapFactory.decodeStream(freader, null, opt);
            } finally {
                freader.close();
            }
            // decodeStream returns null for data it cannot decode; returning here avoids calling
            // getWidth on null.
            if( decodedBitmap == null )
                return null;

            ExifInterface exif = new ExifInterface(file.getPath());
            String ort = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orient = 1;
            if( ort != null )
                orient = Integer.parseInt(ort);

            int rot = 0;
            if( orient == ExifInterface.ORIENTATION_ROTATE_90 ) {
                rot = 90;
            } else if( orient == ExifInterface.ORIENTATION_ROTATE_180 ) {
                rot = 180;
            } else if( orient == ExifInterface.ORIENTATION_ROTATE_270 ) {
                rot = 270;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rot, decodedBitmap.getWidth() / 2.0f, decodedBitmap.getHeight() / 2.0f);
            Bitmap rotated = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            // createBitmap can return its source unchanged when there is nothing to transform, for
            // example a zero rotation at full size. The source is recycled only when a new bitmap
            // was made, so the returned one is never recycled.
            if( rotated != decodedBitmap )
                decodedBitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            if( decodedBitmap != null && !decodedBitmap.isRecycled() )
                decodedBitmap.recycle();
            Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading edited image.", e);
            return null;
        } catch (Exception e) {
            if( decodedBitmap != null && !decodedBitmap.isRecycled() )
                decodedBitmap.recycle();
            Log.w(AppConstants.appTag, "PhotoActivity -- Failed to decode edited image.", e);
            return null;
        }
    }

    /**
     * Fills photoPath and photoFile from the extras, preferring "path" over "pathUri". Every
     * missing or blank value throws IOException, which onCreate turns into a toast and a cancelled
     * result.
     */
    private void resolvePhotoSource(android.os.Bundle extras) throws IOException {
        if( extras == null )
            throw new IOException("Missing photo extras");
        if( extras.containsKey("path") ) {
            photoPath = extras.getString("path");
            if( photoPath == null || photoPath.trim().length() == 0 )
                throw new IOException("Missing photo path");
            photoFile = new File(photoPath);
            // Clearing the URI marks that the photo came from a plain path.
            photoUri = null;
        } else {
            photoUri = (Uri) extras.getParcelable("pathUri");
            if( photoUri == null )
                throw new IOException("Missing photo URI");
            // The content URI is mapped to a file path because the rest of the activity works on
            // File objects.
            photoPath = app.queryFilePath(this, photoUri);
            if( photoPath == null || photoPath.trim().length() == 0 )
                throw new IOException("Unable to resolve photo URI");
            photoFile = new File(photoPath);
        }
    }

    /**
     * Sets the default labels and listeners, then adapts them by mode: 0 for gallery, 1 for
     * message, 2 for camera. In mode 2 the four views take new roles that onClick's camera branch
     * relies on: select cancels, annotate sends a message, remove attaches to a marker, and cancel
     * creates a marker.
     */
    private void configureButtons(int mode) {
        TextView select = (TextView) findViewById(R.id.photo_select_button);
        TextView edit = (TextView) findViewById(R.id.photo_annotate_button);
        TextView cancel = (TextView) findViewById(R.id.photo_cancel);
        TextView remove = (TextView) findViewById(R.id.photo_remove_button);

        select.setText("Accept");
        edit.setText("Annotate");
        cancel.setText(LifeRingApplication.getInstance().getResources().getString(R.string.cancel));
        remove.setText("Remove");

        select.setOnClickListener(this);
        edit.setOnClickListener(this);
        cancel.setOnClickListener(this);
        remove.setOnClickListener(this);

        switch( mode ) {
            // Message mode never offers removal.
            case 1:
                remove.setVisibility(View.GONE);
                break;
            case 2:
                setTopIcon(select, R.drawable.lr_lucide_x);
                select.setText(LifeRingApplication.getInstance().getResources().getString(R.string.cancel));
                setTopIcon(edit, R.drawable.lr_lucide_message_square);
                edit.setText("Send Message");
                setTopIcon(remove, R.drawable.lr_lucide_paperclip);
                remove.setText("Marker Attach");
                setTopIcon(cancel, R.drawable.lr_lucide_map_pin);
                cancel.setText("Create Marker");
                ((TextView) findViewById(R.id.photo_editor_title)).setText(R.string.photo_options_title);
                setTitle("Photo Options");
                // Marker Attach is hidden when there is no hook index (default -1) or the photo is
                // not the user's own.
                if( index < 0 || !ownPhoto )
                    remove.setVisibility(View.GONE);
                if( app.isMessagingDisabled() )
                    edit.setVisibility(View.GONE);
                break;
            case 0:
                // With no photoPath there is nothing to annotate or remove, so only Accept and
                // Cancel stay visible.
                if( photoPath == null || photoPath.length() <= 0 ) {
                    edit.setVisibility(View.GONE);
                    remove.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Restyles the screen from the current ThemeSettings; it runs from onCreate and again on every
     * resume. The root stays black whatever the theme, so the photo is framed on black.
     */
    private void applyTheme() {
        ThemeSettings style = ThemeSettings.from(this);
        View root = findViewById(R.id.photo_editor_root);
        View surface = findViewById(R.id.photo_editor_surface);
        View captionBox = findViewById(R.id.photo_caption_container);
        TextView title = (TextView) findViewById(R.id.photo_editor_title);
        TextView cancel = (TextView) findViewById(R.id.photo_cancel);
        TextView remove = (TextView) findViewById(R.id.photo_remove_button);
        TextView annotate = (TextView) findViewById(R.id.photo_annotate_button);
        TextView accept = (TextView) findViewById(R.id.photo_select_button);

        root.setBackgroundColor(Color.BLACK);
        applyRoundedBackground(surface, style.surfaceColor, style.borderColor, style.panelCornerRadius);
        applyRoundedBackground(captionBox, style.inputColor, style.borderColor, style.controlCornerRadius);

        title.setTextColor(style.textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.titleTextSize);
        title.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);

        captionEdit.setTextColor(style.textColor);
        captionEdit.setHintTextColor(style.hintColor);
        captionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.bodyTextSize);
        captionEdit.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT);
        findViewById(R.id.photo_caption_text_underline).setBackgroundColor(style.borderColor);

        // Button emphasis follows the mode: in camera mode Create Marker (photo_cancel) is the
        // primary action. Otherwise Accept is primary and Remove is shown as destructive.
        styleButton(cancel, style, cameraMode, false);
        styleButton(remove, style, false, !cameraMode);
        styleButton(annotate, style, false, false);
        styleButton(accept, style, !cameraMode, false);

        Window window = getWindow();
        // Light status-bar icons are available from API 23 and light navigation-bar icons from API
        // 26. These checks tell systemBarColor whether dark icons can be requested.
        window.setStatusBarColor(systemBarColor(style, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
        window.setNavigationBarColor(systemBarColor(style, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
        int flags = 0;
        if( !style.darkMode && !style.isMonospaceTheme() ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // Setting the flags unconditionally also clears the light-icon flags when the theme is
        // dark or monospace.
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Sends the photo to AnnotateActivity marked for marker attachment, and forwards any caption
     * from the launching intent. Its result returns under request 150 and is routed to
     * onMultiPhotosPicked because markerMode is set.
     */
    private void startMarkerComposer() {
        Intent intent = new Intent(this, AnnotateActivity.class);
        intent.putExtra("path", photoFile.getAbsolutePath());
        intent.putExtra("photo_composer_destination", "MARKER_ATTACH");
        String caption = getIntent().getStringExtra("caption");
        if( caption != null )
            intent.putExtra("caption", caption);
        startActivityForResult(intent, 150);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request codes: 127 for a gallery pick, 128 for a pick made for a message, 129 for a
        // camera capture, and 150 for an AnnotateActivity result. For 127–129, a result other than
        // OK or CANCELED is ignored without closing, while CANCELED closes the activity.
        switch(request) {
            case 127:
				/*
				* Photo picked from the gallery: load and show it.
				*/
                try {
                    if(result == RESULT_OK) {
                        photoUri = data.getData();
                        // The picked URI is turned into a File through the application's path
                        // lookup before decoding.
                        photoFile = new File(app.queryFilePath(this, photoUri));
                        photoBitmap = null;
                        photoBitmap = loadRotatedBitmap(photoFile);
                        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT )
                            thumbnailView.setImageBitmap(photoBitmap);
                        else {
                            android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(getResources(), photoBitmap);
                            d.setAlpha(255);
                            thumbnailView.setImageDrawable(d);
                        }
                        // A plain gallery pick leaves message mode, so a later back press reopens
                        // request 127.
                        messageMode = false;
                        return;
                    }
                    else if (result != RESULT_CANCELED)
                        return;
                    // If cancelled, terminate activity.
                    finish();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading image.", e);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
                    finish();
                }
                break;

            case 128:

				/*
				* Photo picked for a message: load and show it.
				*/
                try {
                    if (result == RESULT_OK){
                        photoUri = data.getData();
                        photoFile = new File(app.queryFilePath(this, photoUri));
                        photoBitmap = null;
                        photoBitmap = loadRotatedBitmap(photoFile);
                        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT )
                            thumbnailView.setImageBitmap(photoBitmap);
                        else {
                            android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(getResources(), photoBitmap);
                            d.setAlpha(255);
                            thumbnailView.setImageDrawable(d);
                        }
                        // Staying in message mode makes a later back press reopen the picker under
                        // request 128.
                        messageMode = true;
                        return;
                    }
                    else if (result != RESULT_CANCELED)
                        return;
                    // If cancelled, terminate activity.
                    finish();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading image.", e);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
                    finish();
                }
                break;

            case 129:
				/*
				* Photo taken with the camera: downscale it and show it.
				*/
                try {
                    if (result == RESULT_OK) {
                        // The capture is downscaled to screen size before the photo file is read
                        // back, so the preview decodes the reduced image.
                        app.downscalePhoto(true, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
                        // The thumbnail is refreshed only in camera mode; in other modes the
                        // capture result returns without updating the preview.
                        if (cameraMode) {
                            photoFile = app.getPhotoFile();
                            if (photoFile != null) {
                                photoBitmap = loadRotatedBitmap(photoFile);
                                if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT )
                                    thumbnailView.setImageBitmap(photoBitmap);
                                else {
                                    android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(getResources(), photoBitmap);
                                    d.setAlpha(255);
                                    thumbnailView.setImageDrawable(d);
                                }
                            }
                        }
                        return;
                    }
                    else if (result != RESULT_CANCELED)
                        return;
                    // If cancelled, terminate activity.
                    finish();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading image.", e);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
                    finish();
                }
                break;
            case 150:
                try {
                    // Marker mode has no layout, so the annotation result is forwarded to the
                    // caller instead of being shown.
                    if( markerMode ) {
                        onMultiPhotosPicked(result, data);
                        return;
                    }
                    // A cancelled edit keeps the current photo silently; an OK result with no path
                    // shows the "unable to open" toast.
                    if( result != RESULT_OK || data == null || data.getStringExtra("path") == null ) {
                        if( result == RESULT_OK )
                            Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String path = data.getStringExtra("path");
                    if( !FileChecks.isReadablePath(true, path) ) {
                        Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File editedFile = new File(path);
                    Bitmap decodedBitmap = decodeEditedPhoto(editedFile);
                    if( decodedBitmap == null ) {
                        Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Order matters: the new bitmap goes on screen first, then the fields are
                    // swapped, and only then is the old bitmap recycled. This keeps the view from
                    // ever drawing a recycled bitmap.
                    Bitmap oldBitmap = photoBitmap;
                    try {
                        showBitmap(decodedBitmap);
                    } catch (RuntimeException e) {
                        // If display fails, the new bitmap is dropped and photoFile, photoUri and
                        // photoBitmap still describe the old photo.
                        decodedBitmap.recycle();
                        Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
                        Log.w(AppConstants.appTag, "PhotoActivity -- Failed to display edited photo.", e);
                        return;
                    }
                    photoFile = editedFile;
                    photoUri = null;
                    photoBitmap = decodedBitmap;
                    recycleOld(oldBitmap, decodedBitmap);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(this, "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- OutOfMemory loading image.", e);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
                    Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Intent intent;
            int requestId;
            if(messageMode) {
				/*
				 * If user pressed back while selecting a photo to add to the message,
				 * reopen the gallery picker.
				 */
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra("msg", true);
                requestId = 128;
            }
            else if (cameraMode) {
				/*
				 * If user pressed back while taking a photo,
				 * relaunch the camera.
				 */
                if (photoPath != null && photoPath.length() > 0) {
                    // The storage directory is pointed at the current photo's location before
                    // asking the application for the file the camera should write to.
                    app.setStorageDir((new File(photoPath)));
                    File f = app.getPhotoFile();
                    try {
                        // The output file and its parent directories are created ahead of time so
                        // the camera app has an existing target; a failure is only printed and the
                        // launch goes ahead.
                        if (!f.getParentFile().exists()) {
                            f.getParentFile().mkdirs();
                        }
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, 129);
                }
                return;
            }
            else {
				/*
				* Otherwise reopen the gallery picker.
				*/
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                requestId = 127;
            }
            startActivityForResult(intent, requestId);
        } catch (Exception e){}
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Camera mode
        if( cameraMode ) {
            // In camera mode this view is Create Marker: it needs a non-directory photo of at most
            // 1,536,000 bytes (unless config allows large photos) and an active group.
            if( vId == R.id.photo_cancel ) {
                if( photoFile == null || photoFile.isDirectory() )
                    return;
                long photoLength = photoFile.length();
                if( photoLength > 1536000 && !LifeRingApplication.getInstance().getConfig().allowsLargePhotos() ) {
                    Toast.makeText(this, "Too large to xmit", Toast.LENGTH_LONG).show();
                    return;
                }

                if(!app.getGroupBook().isActive()) {
                    Toast.makeText(this, "You must be active in a group before you can create a marker", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("path", photoFile.getPath());
                intent.putExtra("size", photoLength);
                intent.putExtra("filename", photoFile.getName());
                // The clicked view id tells the caller which action produced this result.
                intent.putExtra("id", vId);
                setResult(RESULT_OK, intent);
            } else if( vId == R.id.photo_remove_button || vId == R.id.photo_annotate_button ) {
                if( photoFile == null || photoFile.isDirectory() || photoFile.length() <= 0 ) {
                    Toast.makeText(this, "Unable to attach photo", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("id", vId == R.id.photo_remove_button ? R.id.photo_remove_button : R.id.photo_annotate_button);
                intent.putExtra("path", photoFile.getPath());
                intent.putExtra("size", photoFile.length());
                setResult(RESULT_OK, intent);
            } else if( vId == R.id.photo_select_button ) {
                // In camera mode the select view is labelled Cancel.
                setResult(RESULT_CANCELED);
            } else {
                return;
            }
        // Photo selection / chat options mode
        } else {
            if( vId == R.id.photo_cancel ) {
                // just cancel
                setResult(RESULT_CANCELED);
            } else if( vId == R.id.photo_select_button || vId == R.id.photo_remove_button ) {
                if( photoFile == null || photoFile.isDirectory() )
                    return;
                if( photoFile.length() > 1536000 && vId == R.id.photo_select_button && !LifeRingApplication.getInstance().getConfig().allowsLargePhotos() ) {
                    Toast.makeText(this, "Too large to xmit", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent();
                if( vId == R.id.photo_select_button ) {
					/*
					* Downscale the photo and return the path to the cached image.
					*/
                    app.setStorageDir(photoFile);
                    app.downscalePhoto(false, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
                    intent.putExtra("path", app.getPhotoFile().getPath());
                    intent.putExtra("size", app.getPhotoFile().length());
                    intent.putExtra("filename", app.getPhotoFile().getName());
                    intent.putExtra("caption", captionEdit.getText().toString());
                }
                else {
                    // Removal is reported as RESULT_OK with an empty path, not as RESULT_CANCELED.
                    intent.putExtra("path", "");
                }
                setResult(RESULT_OK, intent);
            } else if( vId == R.id.photo_annotate_button ) {
                // Annotation opens AnnotateActivity under request 150 and returns without
                // finishing; the edited file then replaces the photo in onActivityResult.
                if( photoFile != null ) {
                    Intent composerIntent = new Intent(getApplicationContext(), AnnotateActivity.class);
                    composerIntent.putExtra("path", photoFile.getPath());
                    startActivityForResult(composerIntent, 150);
                    return;
                }
                Toast t = Toast.makeText(LifeRingApplication.getInstance(), "Please select a photo to annotate.", Toast.LENGTH_SHORT);
                t.show();
                return;
            }
            else {
                return;
            }
        }
        finish();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.os.Bundle extras = this.getIntent().getExtras();
        markerMode = isMarkerRequest(extras);
        if( markerMode ) {
            try {
                resolvePhotoSource(extras);
                // The file must exist as a readable regular file before the composer is launched;
                // any failure cancels the activity.
                if( photoFile == null || !photoFile.isFile() || !photoFile.canRead() )
                    throw new IOException("Marker photo is not readable");
                // On recreation the composer is already running with its result pending, so it is
                // not launched a second time.
                if( savedInstanceState == null )
                    startMarkerComposer();
            } catch (Exception e) {
                Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
                Log.w(AppConstants.appTag, "PhotoActivity -- Unable to open marker photo composer.", e);
                setResult(RESULT_CANCELED);
                finish();
            }
            // Marker mode stops here, so no views or theme are set up for it.
            return;
        }
        setContentView(R.layout.photo_options);
        if(getSupportActionBar() != null) {
            // The layout provides its own title view, so the action bar is hidden.
            getSupportActionBar().hide();
        }
        thumbnailView = (ImageView) findViewById(R.id.photo_thumbnail);
        captionEdit = (EditText) findViewById(R.id.photo_caption_text);
        messageMode = false;
        cameraMode = false;

        if(extras != null){
            try {
                messageMode = extras.getBoolean("msg", false);
                if(!messageMode)
                    findViewById(R.id.photo_caption_container).setVisibility(android.view.View.GONE);
                cameraMode = extras.getBoolean("camera", false);
                index = extras.getInt("hookIdx", -1);
                ownPhoto = extras.getBoolean("own", false);
                if(!extras.containsKey("path")) {
                    // The URI is resolved through app.queryFilePath. photoPath is left unset on this
                    // path.
                    photoFile = new File(app.queryFilePath(this, (Uri) extras.getParcelable("pathUri")));
                    photoUri = (Uri) extras.getParcelable("pathUri");
                }
                else{
                    photoPath = extras.getString("path");
                    photoFile = new File(photoPath);
                }
                // Glide loads the thumbnail asynchronously from the file, so photoBitmap stays
                // null until a later result decodes one here.
                Glide.with(this).load(photoFile).into(thumbnailView);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to get image from gallery.", Toast.LENGTH_SHORT).show();
                Log.w(AppConstants.appTag, "PhotoActivity -- Failed to get image from gallery.", e);
                finish();
            }
        }

        // Message mode wins over camera mode when both flags are set.
        int mode = 0;
        if( messageMode )
            mode = 1;
        else if( cameraMode )
            mode = 2;
        configureButtons(mode);
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        // Release the bitmap and view references.
        if(photoBitmap != null) {
            photoBitmap = null;
        }
        if(thumbnailView != null) {
            thumbnailView.setImageBitmap(null);
        }
        thumbnailView = null;
        photoFile = null;
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            applyTheme();
        } catch(Exception e) {
            // Ignored.
        }
    }

}
