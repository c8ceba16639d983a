/*
 * Draws a stroked line icon picked by name, scaled from a 24-by-24 unit grid to the view's size.
 * The paint and path are allocated once and the path is reset on every draw, so onDraw allocates
 * nothing. Unknown names fall back to a two-by-two grid of squares.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.solvilix.mobile.MainActivity;

public final class IconView extends View {
    public final String name;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public IconView(MainActivity activity, String name, int color) {
        super(activity);
        this.name = name;
        paint.setColor(color);
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore bracket the scale so that later drawing on this canvas is unaffected.
        canvas.save();
        // Icons are drawn on a 24x24 grid.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        path.reset();

        // Some cases draw circles or rounded rectangles straight to the canvas, using the same
        // scaled paint as the path. A null name throws NullPointerException in this switch.
        switch (name) {
            case "home":
                path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10);
                path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21); path.lineTo(10, 14);
                path.lineTo(14, 14); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 9);
                break;
            case "people":
                canvas.drawCircle(9, 7, 3, paint); canvas.drawCircle(18, 8, 2.5f, paint);
                path.moveTo(2, 21); path.lineTo(2, 18); path.cubicTo(2, 12, 16, 12, 16, 18); path.lineTo(16, 21);
                path.moveTo(18, 14); path.cubicTo(22, 14, 23, 17, 22, 21);
                break;
            case "wallet":
                canvas.drawRoundRect(3, 6, 21, 21, 3, 3, paint);
                path.moveTo(4, 6); path.lineTo(17, 3); path.lineTo(18, 6);
                path.moveTo(21, 11); path.lineTo(15, 11); path.lineTo(15, 16); path.lineTo(21, 16);
                canvas.drawCircle(17.5f, 13.5f, .7f, paint);
                break;
            case "book":
                path.moveTo(12, 6); path.cubicTo(9, 3, 4, 4, 3, 5); path.lineTo(3, 21);
                path.cubicTo(6, 19, 10, 19, 12, 21); path.cubicTo(15, 19, 19, 19, 21, 21);
                path.lineTo(21, 5); path.cubicTo(18, 4, 15, 3, 12, 6); path.lineTo(12, 21);
                break;
            case "cap":
                path.moveTo(2, 8); path.lineTo(12, 3); path.lineTo(22, 8); path.lineTo(12, 13); path.close();
                path.moveTo(6, 11); path.lineTo(6, 17); path.quadTo(12, 22, 18, 17); path.lineTo(18, 11);
                path.moveTo(22, 8); path.lineTo(22, 17);
                break;
            case "more":
                path.moveTo(3, 6); path.lineTo(21, 6); path.moveTo(3, 12); path.lineTo(21, 12); path.moveTo(3, 18); path.lineTo(21, 18);
                break;
            case "back":
                path.moveTo(15, 4); path.lineTo(7, 12); path.lineTo(15, 20);
                break;
            default:
                // x and y each take 4 and 13, giving four 5-unit squares at (4,4), (4,13), (13,4)
                // and (13,13).
                for(int x = 4; x < 20; x += 9) for(int y = 4; y < 20; y += 9) canvas.drawRoundRect(x, y, x + 5, y + 5, 1.0f, 1.0f, paint);
        }

        // The path is drawn even when a case added nothing to it, and an empty path draws nothing.
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
