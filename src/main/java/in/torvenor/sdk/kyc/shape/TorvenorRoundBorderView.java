package in.torvenor.sdk.kyc.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Mask laid over the camera preview: the mask colour everywhere except a hole of {@code radius}
 * in the middle, round or (with drawRectangle) a rectangle, framed in the frame colour.
 */
public class TorvenorRoundBorderView extends View {
    private static final float FRAME_WIDTH = 8f;

    public int radius;
    public int maskColor = Color.TRANSPARENT;
    public boolean drawRectangle;
    private int frameColor = Color.WHITE;

    private final ShapeListener shapeListener;
    private final RectF hole = new RectF();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    public TorvenorRoundBorderView(Context context, ShapeListener shapeListener) {
        super(context);
        this.shapeListener = shapeListener;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(FRAME_WIDTH);
    }

    public int getFrameColor() {
        return frameColor;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        invalidate();
    }

    /**
     * Centres the hole in the view (its laid-out size, or the size its layout params pin before
     * layout), redraws and reports the hole's bounds.
     */
    public void turnRound() {
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getWidth() > 0 || params == null ? getWidth() : params.width;
        int height = getHeight() > 0 || params == null ? getHeight() : params.height;
        hole.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius);
        invalidate();
        shapeListener.onShapeCreated(new RectF(hole));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (drawRectangle) {
            maskPath.addRect(hole, Path.Direction.CW);
        } else {
            maskPath.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
        }
        maskPaint.setColor(maskColor);
        canvas.drawPath(maskPath, maskPaint);
        framePaint.setColor(frameColor);
        if (drawRectangle) {
            canvas.drawRect(hole, framePaint);
        } else {
            canvas.drawCircle(hole.centerX(), hole.centerY(), radius, framePaint);
        }
    }

    public interface ShapeListener {
        void onShapeCreated(RectF rect);
    }
}
