/*
 * Opens the system chooser for one or more images as soon as it is created. Each picked image is
 * decoded shrunk toward MainActivity.screenWidth and appended to a shared static list that the
 * collage screen reads. Earlier bitmaps stay in the list, since nothing here clears it. The
 * activity finishes after any result and reports RESULT_OK only if every pick decoded.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.ralnezo.coolqiman.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 从系统相册选几张照片，放进 selectedBitmaps
 */
public class ImageGalleryActivity extends Activity {

    /**
     * Static so it outlives this activity; MainActivity checks it for emptiness to decide whether
     * to ask for photos.
     */
    public static ArrayList<Bitmap> selectedBitmaps = new ArrayList<>();

    private static final int PICK_IMAGES = 433;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGES && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            // A multiple pick arrives as ClipData and a single one may come only through
            // getData(); if neither is set, nothing is added.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // One failing image stops the loop: bitmaps decoded before it stay in the list, later
            // ones are skipped, and the result stays RESULT_CANCELED.
            try {
                for (Uri uri : uris) {
                    selectedBitmaps.add(ImageUtils.getResampleImageBitmap(uri, this, MainActivity.screenWidth));
                }
                setResult(RESULT_OK);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        finish();
    }
}
