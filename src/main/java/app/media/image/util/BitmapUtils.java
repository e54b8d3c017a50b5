/*
 * Crops a bitmap into a circle framed by a coloured ring, drawing both onto a new square bitmap.
 */
package app.media.image.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtils {

    /**
     * The bitmap cut to a circle, with a ring of the given width and colour around it; null for
     * null.
     */
    public static Bitmap roundWithBorder(Bitmap source, int borderWidth, int borderColor) {
        if (source == null) {
            return null;
        }
        // The square takes the shorter side and the shader is not scaled, so a 200 by 100 source
        // gives a 100 by 100 circle cut from its left part.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float center = size / 2f;
        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, center - borderWidth, image);
        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(borderWidth);
        border.setColor(borderColor);
        // The stroke is centred halfway into the border, so with size 100 and width 4 the image
        // fills radius 46 and the ring covers 46 to 50, ending at the edge.
        canvas.drawCircle(center, center, center - borderWidth / 2f, border);
        return result;
    }
}
