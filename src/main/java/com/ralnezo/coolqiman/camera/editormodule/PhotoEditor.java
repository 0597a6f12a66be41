/*
 * Shows the bitmap placed in the static input field and rotates it 90 degrees clockwise on each
 * tap. On done it publishes the current bitmap through the static output field, sets RESULT_OK and
 * finishes. Callers must set the input before starting it.
 */
package com.ralnezo.coolqiman.camera.editormodule;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralnezo.coolqiman.R;

/**
 * 编辑一张照片：拿 bitmap 进来，按 90° 旋转，完成后把结果放在 resultBitmap
 */
public class PhotoEditor extends Activity {

    public static Bitmap bitmap;

    public static Bitmap resultBitmap;

    private Bitmap current;

    private ImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        photo = findViewById(R.id.editor_photo);
        current = bitmap;
        photo.setImageBitmap(current);
        findViewById(R.id.editor_rotate).setOnClickListener(v -> {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Each tap builds a new bitmap from the last one, swapping width and height, so four
            // taps return to the start orientation.
            current = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), matrix, true);
            photo.setImageBitmap(current);
        });
        findViewById(R.id.editor_done).setOnClickListener(v -> {
            resultBitmap = current;
            setResult(RESULT_OK);
            finish();
        });
    }
}
