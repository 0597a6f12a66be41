/*
 * Bitmap and view helpers for the collage screen: a blink animation, dp-to-pixel conversion, a
 * bounded image decode, an aspect-keeping fit and placement of views in fractions of the collage
 * side. getResampleImageBitmap reads only the bounds first, picks a power-of-two sample size and
 * decodes. It then scales exactly with getResizeDim when the sampled bitmap is still too large.
 */
package com.ralnezo.coolqiman.camera.CollageMaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ralnezo.coolqiman.camera.CollageMaker.fragments.Dimensions;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * 闪烁几下，提示可以拖动的分隔线
     */
    public static void blinkMe(Context context, View view) {
        // Four passes of 300 ms, alternating direction, between 20% and full opacity.
        Animation blink = new AlphaAnimation(0.2f, 1.0f);
        blink.setDuration(300);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(3);
        view.startAnimation(blink);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * 读取图片，缩小到最长边不超过 maxSize
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image size; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // When BitmapFactory can't read the stream it leaves outWidth and outHeight at -1, so
        // non-images are rejected before the full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + uri);
        }
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still stays at or above maxSize, so the
        // decoded bitmap is never below maxSize. E.g. longest 4000, maxSize 1080: 4000/2 = 2000 ≥
        // 1080 gives 2, then 4000/4 = 1000 < 1080 stops, decoding about 2000 px. A maxSize of 0 or
        // less skips sampling and the later scaling.
        while (maxSize > 0 && longest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        // The sampled bitmap can still exceed maxSize, so it is scaled down exactly: 2000x1500
        // with maxSize 1080 becomes 1080x810.
        if (maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            int[] size = getResizeDim(bitmap.getWidth(), bitmap.getHeight(), maxSize, maxSize);
            bitmap = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        }
        return bitmap;
    }

    /**
     * 保持宽高比，放进 maxWidth x maxHeight 的最大尺寸
     */
    public static int[] getResizeDim(int width, int height, int maxWidth, int maxHeight) {
        // The smaller ratio keeps both sides inside the box, and each side is at least 1 px. E.g.
        // 300x100 into 150x150 gives scale 0.5, so 150x50.
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /**
     * 按拼图边长 MainActivity.screenWidth 的比例摆放 view：x、y 是在父布局里的位置，w、h 是大小（MATCH_PARENT 充满父布局）
     */
    public static void optimizeView(View view, float x, float y, float w, float h) {
        // Positions and sizes are fractions of screenWidth, which stays 0 until
        // MainActivity.onCreate sets it, making everything 0 before then.
        int side = MainActivity.screenWidth;
        view.setX(x * side);
        view.setY(y * side);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // MATCH_PARENT (-1) passes through unchanged; any other value is a fraction, e.g.
        // Dimensions.S_2P on a 1080 px screen gives 540 px.
        params.width = w == Dimensions.MATCH_PARENT ? Dimensions.MATCH_PARENT : (int) (w * side);
        params.height = h == Dimensions.MATCH_PARENT ? Dimensions.MATCH_PARENT : (int) (h * side);
        view.setLayoutParams(params);
    }
}
