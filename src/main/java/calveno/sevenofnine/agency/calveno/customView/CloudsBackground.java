/*
 * Scrolls a cloud bitmap leftward along the bottom edge of the view in an endless loop. Each
 * onDraw paints the bitmap twice, at x and one width to its left, then calls update to move x by
 * the time since the last frame, and calls invalidate to ask for the next frame. x keeps moving
 * even before setCloudsBitmap supplies a bitmap.
 */
package calveno.sevenofnine.agency.calveno.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import calveno.sevenofnine.agency.calveno.MeteoApp;

public class CloudsBackground
    extends View {

    private Bitmap cloudsBitmap;
    private long currentTime;
    private long lastUpdateTime = System.currentTimeMillis();
    private float x = 0;
    private final static float SPEED_CONST = 60f;
    private Context context;

    public CloudsBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CloudsBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CloudsBackground(Context context) {
        super(context);
        this.context = context;
    }

    public void update() {
        currentTime = System.currentTimeMillis();
        int delta = (int) (currentTime - lastUpdateTime);
        lastUpdateTime = currentTime;

        // Speed is one dip per 60 ms: if one dip is 2 px, a 30 ms frame moves x left by 2 * 30 /
        // 60 = 1 px.
        x -= MeteoApp.dipToPixels(getContext(), 1) * delta / SPEED_CONST;

        // Once the strip has moved a whole bitmap width it starts over; without a bitmap there is
        // nothing to wrap.
        if (cloudsBitmap != null && x < 0) {
            // Java's % keeps the sign, so with width 500 and x = -520 this gives -20 + 500 = 480,
            // keeping x within (0, width].
            x = x % cloudsBitmap.getWidth() + cloudsBitmap.getWidth();
        }
    }

    public void setCloudsBitmap(Bitmap bitmap) {
        cloudsBitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cloudsBitmap != null && !cloudsBitmap.isRecycled()) {
            canvas.drawBitmap(cloudsBitmap, x, getHeight() - cloudsBitmap.getHeight(), null);
            // The second copy starts one width to the left, so together the two copies span from x
            // - width to x + width and leave no gap at the left edge.
            canvas.drawBitmap(cloudsBitmap, x - cloudsBitmap.getWidth(), getHeight() - cloudsBitmap.getHeight(), null);
        }

        update();
        invalidate();
        super.onDraw(canvas);
    }


}
