package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.photoeditor.AnnotatedFileNamer;
import com.lornevex.android.apps.lifering.photoeditor.CaptionThumbnailAdapter;
import com.lornevex.android.apps.lifering.photoeditor.EmojiPickerDialog;
import com.lornevex.android.apps.lifering.photoeditor.FileChecks;
import com.lornevex.android.apps.lifering.photoeditor.ImageEditor;
import com.lornevex.android.apps.lifering.photoeditor.PhotoBatch;
import com.lornevex.android.apps.lifering.photoeditor.PhotoEditorView;
import com.lornevex.android.apps.lifering.photoeditor.PhotoFileCopier;
import com.lornevex.android.apps.lifering.photoeditor.PhotoGalleryDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo annotation screen that PhotoActivity starts for request 150 with the extras "path",
 * optionally "caption", and "photo_composer_destination" ("MARKER_ATTACH" for a marker's photos).
 * The photo is drawn on, labelled, given emoji and cropped in a PhotoEditorView. Done writes the
 * result next to the source as a JPEG and returns RESULT_OK with "path" and "caption"; for a
 * marker, the photos picked from the gallery follow under "paths" and "captions", the edited photo
 * first. A photo that cannot be read returns RESULT_CANCELED.
 */
public class AnnotateActivity extends Activity {

    static final String MARKER_DESTINATION = "MARKER_ATTACH";

    private PhotoEditorView editorView;
    private EditText captionEdit;
    private File sourceFile;
    private boolean markerMode;
    private PhotoBatch batch;
    private CaptionThumbnailAdapter thumbnails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        Bitmap bitmap = FileChecks.isReadablePath(true, path) ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            Toast.makeText(this, R.string.annotate_unable_to_open, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        sourceFile = new File(path);
        markerMode = MARKER_DESTINATION.equals(intent.getStringExtra("photo_composer_destination"));
        String caption = intent.getStringExtra("caption");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tools = new LinearLayout(this);
        HorizontalScrollView toolScroll = new HorizontalScrollView(this);
        toolScroll.addView(tools);
        root.addView(toolScroll);

        editorView = new PhotoEditorView(this);
        editorView.setSourceBitmap(bitmap);
        editorView.setDocument(new ImageEditor(bitmap.getWidth(), bitmap.getHeight()));
        editorView.setTool(ImageEditor.EditorTool.SELECT);
        editorView.setBrush(Color.RED, 0.01f);
        root.addView(editorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (markerMode) {
            batch = new PhotoBatch(path, path, caption);
            RecyclerView strip = new RecyclerView(this);
            strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            thumbnails = new CaptionThumbnailAdapter(this, batch, 0, new CaptionThumbnailAdapter.Callback() {
                @Override
                public void onRemovePhoto(int position) {
                    batch.removePhoto(batch.getPhoto(position).source);
                    thumbnails.setBatch(batch, batch.getActiveIndex());
                }

                @Override
                public void onSelectPhoto(int position) {
                    batch.setActiveIndex(position);
                    thumbnails.setBatch(batch, position);
                }
            });
            strip.setAdapter(thumbnails);
            root.addView(strip);
        }

        captionEdit = new EditText(this);
        captionEdit.setHint("Caption");
        if (caption != null) {
            captionEdit.setText(caption);
        }
        root.addView(captionEdit);

        addTool(tools, "Draw", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorView.setTool(ImageEditor.EditorTool.DRAW);
            }
        });
        addTool(tools, "Text", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askText();
            }
        });
        addTool(tools, "Emoji", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmojiPickerDialog.display(AnnotateActivity.this, new EmojiPickerDialog.Listener() {
                    @Override
                    public void onEmojiSelected(String emoji) {
                        editorView.setTool(ImageEditor.EditorTool.SELECT);
                        editorView.addOverlay(ImageEditor.OverlayType.EMOJI, emoji, Color.WHITE,
                                ImageEditor.TextAlign.CENTER, ImageEditor.TextStyle.PLAIN);
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
            }
        });
        addTool(tools, "Crop", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap opens the crop frame, a second applies it.
                if (editorView.getCropAspect() == null) {
                    editorView.startCrop();
                } else {
                    editorView.applyCrop();
                }
            }
        });
        addTool(tools, "Rotate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editorView.getCropAspect() == null) {
                    editorView.startCrop();
                }
                editorView.rotateCrop();
            }
        });
        addTool(tools, "Undo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorView.undo();
            }
        });
        if (markerMode) {
            addTool(tools, "Photos", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoGalleryDialog.showGallery(AnnotateActivity.this, batch, new PhotoGalleryDialog.Callback() {
                        @Override
                        public void onSelected(List<PhotoBatch.Selection> photos) {
                            batch.applySelections(photos);
                            thumbnails.setBatch(batch, batch.getActiveIndex());
                        }

                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            });
        }
        addTool(tools, "Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        setContentView(root);
    }

    private void addTool(LinearLayout tools, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        tools.addView(button);
    }

    private void askText() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle("Text").setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.length() > 0) {
                            editorView.setTool(ImageEditor.EditorTool.SELECT);
                            editorView.addOverlay(ImageEditor.OverlayType.TEXT, text, Color.WHITE,
                                    ImageEditor.TextAlign.CENTER, ImageEditor.TextStyle.CONTRAST);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Writes the edited photo and returns it; a failed write returns RESULT_OK without a path, which
     * PhotoActivity reports as a photo it could not open.
     */
    void finishWithResult() {
        Intent data = new Intent();
        String caption = captionEdit.getText().toString().trim();
        try {
            File output = AnnotatedFileNamer.annotatedFileFor(sourceFile);
            Bitmap edited = editorView.renderBitmap();
            OutputStream out = new FileOutputStream(output);
            try {
                edited.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            data.putExtra("path", output.getPath());
            data.putExtra("caption", caption);
            if (markerMode) {
                ArrayList<String> paths = new ArrayList<String>();
                ArrayList<String> captions = new ArrayList<String>();
                paths.add(output.getPath());
                captions.add(caption);
                File dir = PhotoFileCopier.getAttachmentDir(this);
                for (int i = 1; i < batch.getCount(); i++) {
                    PhotoBatch.Photo photo = batch.getPhoto(i);
                    File copy = PhotoFileCopier.materialize(getContentResolver(), Uri.parse(photo.source), dir, photo.fileName);
                    paths.add(copy.getPath());
                    captions.add(photo.caption);
                }
                data.putStringArrayListExtra("paths", paths);
                data.putStringArrayListExtra("captions", captions);
            }
        } catch (IOException | RuntimeException e) {
            data.removeExtra("path");
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
