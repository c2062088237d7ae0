/*
 * Picasso transformation that returns a copy of the image with rounded corners and an optional
 * stroked outline. It recycles the source and returns the new bitmap, as Picasso requires when a
 * different bitmap is produced. key() includes all three settings, so cached results for different
 * settings stay apart.
 */
package kr.solderia.app.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounds the corners by radius px and draws a border of width px in
 * color along the rounded edge (no border when width is 0).
 */
public class BitmapBorder2Trans implements Transformation {

    private final int borderWidth;
    private final int radius;
    private final int color;

    public BitmapBorder2Trans(int borderWidth, int radius, int color) {
        this.borderWidth = borderWidth;
        this.radius = radius;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source pixels only inside the rounded rectangle, so the cut-off
        // corners stay transparent in the ARGB_8888 output.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(color);
            // A stroke is centred on its path, so the rectangle is inset by half the width to keep
            // the whole border inside the bitmap; e.g. width 4 insets it by 2 px on each side.
            float half = borderWidth / 2f;
            canvas.drawRoundRect(new RectF(half, half, width - half, height - half), radius, radius, border);
        }

        // Recycled only after both draws, because the shader reads from source until then.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "border(" + borderWidth + "," + radius + "," + color + ")";
    }
}
