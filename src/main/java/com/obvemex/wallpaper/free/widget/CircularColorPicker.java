/*
 * Draws a color picker as a hue ring around a tilted square that sets saturation and brightness,
 * and turns touches into HSV updates. Touches go through a gesture detector whose listener decides
 * on touch-down whether the ring or the square was hit, then keeps feeding drag positions to
 * updateHue or updatePanel. Every change, whether from touch, setColor or the animation in
 * setColorAnim, ends in setHsv, which stores the array, moves the ring marker, tells the listener
 * when asked and hands the same array to SatValPanel to rebuild its gradients, rotation and
 * marker. Geometry is only known after onSizeChanged, which sizes the ring and panel and then
 * reapplies the current color so both markers land in place.
 */
package com.obvemex.wallpaper.free.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obvemex.wallpaper.free.R;

/**
 * Expects a square size: onMeasure forces one, and all geometry is derived from the shorter side.
 */
public class CircularColorPicker extends View {

    /**
     * Current color as hue in degrees 0–360, saturation 0–1 and value 0–1; setHsv replaces the
     * reference rather than copying it, and SatValPanel keeps the same array.
     */
    private float[] hsv = new float[3];

    private GestureDetectorCompat gestureDetector;

    private OnColorChangeListener colorChangeListener;

    private Paint ringPaint;

    private Paint indicatorPaint;

    private Paint textPaint;

    private RectF indicatorRect;

    private int centerX;

    private int centerY;

    /**
     * Distance from the center to the middle of the ring stroke; the hue marker sits on this
     * circle.
     */
    private float radius;

    /**
     * Stroke width of the ring, 12% of the shorter side; it also scales the hit band and both
     * markers.
     */
    private float ringWidth;

    private int textSize;

    /**
     * SweepGradient spreads the seven stops evenly from the positive x axis, so red sits at 0°
     * (pointing right) and again at 360° to close the loop, with yellow at 60° and green at 120°,
     * matching HSV hue running clockwise on screen.
     */
    final int[] hueColors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    /**
     * Quarter arc the hue label is laid along, inset from the ring by half the text size.
     */
    private Path huePath;

    private SatValPanel satValPanel;

    private SweepGradient hueGradient;

    /**
     * Routes one gesture to a single control: onDown picks the ring or the panel, and onScroll
     * only updates that one.
     */
    class PickerGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Which control the current gesture began on; both stay false when the touch-down missed
         * the ring and the panel.
         */
        private boolean onHueRing;
        private boolean onPanel;

        @Override
        public boolean onDown(MotionEvent e) {
            // Keeps a scrolling parent from taking over the drag once it has begun here.
            getParent().requestDisallowInterceptTouchEvent(true);
            onHueRing = false;
            onPanel = false;
            // The panel corners reach into the ring's hit band; a touch there lands on the panel
            // alone.
            if (isOnHueRing(e.getX(), e.getY()) && !satValPanel.containsPoint(e.getX(), e.getY())) {
                // A listener must be set before touches arrive, since onPickStart here and
                // onPickEnd in onTouchEvent call it directly.
                colorChangeListener.onPickStart();
                updateHue(e.getX(), e.getY());
                onHueRing = true;
                onPanel = false;
            }
            if (satValPanel.containsPoint(e.getX(), e.getY())) {
                colorChangeListener.onPickStart();
                updatePanel(e.getX(), e.getY());
                onHueRing = false;
                onPanel = true;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            // A ring drag stops updating while the finger is outside the hit band and resumes when
            // it returns.
            if (isOnHueRing(moveEvent.getX(), moveEvent.getY()) && onHueRing)
                updateHue(moveEvent.getX(), moveEvent.getY());
            // A panel drag updates in both branches, so wherever the finger goes; outside the
            // square pointToHsb clamps to the nearest edge value.
            if (satValPanel.containsPoint(moveEvent.getX(), moveEvent.getY()) && onPanel) {
                updatePanel(moveEvent.getX(), moveEvent.getY());
            } else if (!satValPanel.containsPoint(moveEvent.getX(), moveEvent.getY()) && onPanel) {
                updatePanel(moveEvent.getX(), moveEvent.getY());
            }
            return true;
        }

        boolean isOnHueRing(float x, float y) {
            final float xx = x - centerX;
            final float yy = y - centerY;

            final double centerDist = Math.sqrt(Math.pow(xx, 2) + Math.pow(yy, 2));

            // The hit band reaches 0.75 ring widths either side of the stroke's center line, half
            // again wider than the drawn ring (0.5 either side). With radius 220 and ringWidth 60,
            // distances between 175 and 265 count.
            return centerDist < radius + ringWidth * 0.75 && centerDist > radius - ringWidth * 0.75;
        }

        private void updateHue(float x, float y) {
            // 450 rather than 90 keeps the sum positive: atan2 spans −180..180, so the sum spans
            // 270..630 before % 360, where Java's % would otherwise keep a negative sign.
            final int hueOffset = 450;
            final float xx = x - centerX;
            final float yy = y - centerY;

            // atan2(-xx, yy) reads −90° for a touch right of center, 0° below, 90° left, so right
            // gives (−90 + 450) % 360 = 0, below 90, left 180 and above 270, matching the marker
            // placement in setHsv.
            final int hue = (int) (((float) Math.toDegrees(Math.atan2(-xx, yy)) + hueOffset) % 360);

            // A new array keeps saturation and brightness while swapping the hue, since setHsv
            // keeps the reference it is given.
            float[] updatedHSV = new float[3];
            updatedHSV[0] = hue;
            updatedHSV[1] = hsv[1];
            updatedHSV[2] = hsv[2];

            setHsv(updatedHSV, true);
        }

        private void updatePanel(float x, float y) {
            float[] updatedHSV = new float[3];
            updatedHSV[0] = hsv[0];

            // SB holds saturation then brightness, each clamped to 0–1.
            final float[] SB = satValPanel.pointToHsb(x, y);

            updatedHSV[1] = SB[0];
            updatedHSV[2] = SB[1];

            setHsv(updatedHSV, true);
        }
    }

    public CircularColorPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
        setTypeface(Typeface.SANS_SERIF);
    }

    private void init() {
        // Starts at pure red: hue 0, full saturation and brightness.
        hsv = new float[]{0.0f, 1.0f, 1.0f};
        gestureDetector = new GestureDetectorCompat(getContext(), new PickerGestureListener());
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Centered at the origin until onSizeChanged replaces it with one centered on the view.
        hueGradient = new SweepGradient(0, 0, hueColors, null);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLinearText(true);
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(Color.WHITE);
        indicatorRect = new RectF();
        // The panel shares this view's text and indicator paints, so setTypeface also changes the
        // panel labels.
        satValPanel = new SatValPanel(this.getResources());
        satValPanel.setTextPaint(textPaint);
        satValPanel.setIndicatorPaint(indicatorPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // For a 500×500 view with no padding: ringWidth 60 and radius (500 − 60) / 2 = 220, so the
        // stroke's outer edge at 250 just meets the view edge.
        ringWidth = Math.min(width, height) * 0.12f;
        ringPaint.setStrokeWidth(ringWidth);
        final float hPadding = getPaddingLeft() + getPaddingRight();
        final float vPadding = getPaddingTop() + getPaddingBottom();
        radius = (Math.min(width - hPadding - ringWidth, height - vPadding - ringWidth) / 2f);
        centerX = width / 2;
        centerY = height / 2;
        satValPanel.setCenter(centerX, centerY);
        // The panel gets the ring's inner edge, 220 − 30 = 190 in that example, and setRadius
        // turns it into a square whose corners touch that edge. setCenter runs first, but
        // setRadius recomputes the bounds, so both end up current.
        satValPanel.setRadius(radius - ringWidth / 2);
        // 12 in the example; the ring marker's half-size is ringWidth / 5 as well, computed in
        // setHsv.
        satValPanel.setIndicatorSize((int) (ringWidth / 5));
        hueGradient = new SweepGradient(centerX, centerY, hueColors, null);
        ringPaint.setShader(hueGradient);
        // The label's size, which insets and shifts the hue label.
        textSize = (int) textPaint.getTextSize();
        final RectF hueTextRect = new RectF(centerX - radius + textSize / 2, centerY - radius + textSize / 2, centerX + radius - textSize / 2, centerY + radius - textSize / 2);
        huePath = new Path();
        // Starts at 270° (straight up) and sweeps 90° clockwise; onDraw rotates the canvas by −90°
        // so the label ends up along the upper-left quarter.
        huePath.addArc(hueTextRect, 270, 90);
        // Re-runs the marker and panel math against the new geometry without notifying the
        // listener.
        setHsv(hsv, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int minh = getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight();

        int w = resolveSize(minw, widthMeasureSpec);
        int h = resolveSize(minh, heightMeasureSpec);

        // Forces a square using the smaller of the two resolved sizes.
        int finalSize = Math.min(w, h);
        setMeasuredDimension(finalSize, finalSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        canvas.save();
        canvas.rotate(-90, centerX, centerY);
        canvas.translate(0, textSize / 3);
        canvas.drawTextOnPath(getResources().getString(R.string.hue), huePath, 0, 0, textPaint);
        canvas.restore();

        // The panel is drawn after the ring and label and before the ring marker, so the marker
        // stays on top.
        satValPanel.drawPanel(canvas);

        canvas.save();
        // The marker is turned by hue + 45°, so one corner always points at the center whatever
        // the hue.
        canvas.rotate(hsv[0] + 45, indicatorRect.centerX(), indicatorRect.centerY());
        canvas.drawRoundRect(indicatorRect, indicatorRect.width() * .3f, indicatorRect.width() * .3f, indicatorPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector updates hue or panel first; the switch below only reports the end
        // of a pick.
        gestureDetector.onTouchEvent(event);

        // onPickEnd fires on every up, extra-finger up or cancel, including gestures that began
        // outside the ring and panel and so never got onPickStart.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                colorChangeListener.onPickEnd();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                colorChangeListener.onPickEnd();
                break;
            case MotionEvent.ACTION_CANCEL:
                colorChangeListener.onPickEnd();
                break;
            default:
                break;
        }

        return true;
    }

    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
    }

    public int getColor() {
        // Converts the stored HSV to an opaque ARGB int.
        return Color.HSVToColor(hsv);
    }

    public void setColor(int color) {
        // Notifies the listener; applyColor with false sets a color silently.
        applyColor(color, true);
    }

    public void applyColor(int color, boolean notifyListener) {
        float[] updatedHSV = new float[3];
        // Any alpha in color is dropped; only hue, saturation and value are kept.
        Color.colorToHSV(color, updatedHSV);
        setHsv(updatedHSV, notifyListener);
    }

    /**
     * Set color with animation
     *
     * @param color Color to change to
     */
    public void setColorAnim(int color) {
        final float[] targetHsv = new float[3];
        Color.colorToHSV(color, targetHsv);

        final float[] currentHsv = new float[3];
        // The start is read through getColor, so it is the current HSV after a round trip through
        // an int color.
        Color.colorToHSV(getColor(), currentHsv);

        // Hue distance is a plain difference, not the shorter way round the circle.
        final float hueDifference = Math.abs(targetHsv[0] - currentHsv[0]);
        final double sbDifference = Math.sqrt(Math.pow((targetHsv[1] - currentHsv[1]) * 100, 2) + Math.pow((targetHsv[2] - currentHsv[2]) * 100, 2));

        // Both parts cost 1.5 ms per unit and the longer one sets the duration. Red to blue: hue 0
        // → 240 gives 360 ms, unchanged saturation and brightness give 0, so 360 ms; for the same
        // color it is 0.
        final long hueDuration = (long) (hueDifference * 1.5);
        final long sbDuration = (long) (sbDifference * 1.5);

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float[] curHsv = new float[3];
                // Linear blend of each component; hue 350 to 10 therefore sweeps back through 180
                // rather than crossing 0.
                curHsv[0] = targetHsv[0] * interpolatedTime + currentHsv[0] * (1 - interpolatedTime);
                curHsv[1] = targetHsv[1] * interpolatedTime + currentHsv[1] * (1 - interpolatedTime);
                curHsv[2] = targetHsv[2] * interpolatedTime + currentHsv[2] * (1 - interpolatedTime);

                // Animated steps never notify the listener.
                setHsv(curHsv, false);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(Math.max(hueDuration, sbDuration));
        startAnimation(anim);
    }

    public void setHsv(float[] newHsv, boolean notifyListener) {
        // The array is kept, not copied, and passed on to SatValPanel, so callers pass a fresh
        // array as the code here does.
        hsv = newHsv;
        // Marker on the ring's center line at the hue angle, with 0° right and 90° below since
        // screen y grows downward. Hue 90 with radius 220 gives (centerX, centerY + 220).
        final int x = (int) (radius * Math.cos(hsv[0] * Math.PI / 180.0)) + centerX;
        final int y = (int) (radius * Math.sin(hsv[0] * Math.PI / 180.0)) + centerY;
        indicatorRect.set(x - ringWidth / 5f, y - ringWidth / 5f, x + ringWidth / 5f, y + ringWidth / 5f);
        if (colorChangeListener != null && notifyListener)
            colorChangeListener.onColorChanged();
        satValPanel.updateFromHsv(newHsv);
        invalidate();
        // requestLayout runs on every change, including each animation frame.
        requestLayout();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    // End public methods

    // SatValPanel can check for touches directly
    class SatValPanel {

        /**
         * The same array as the outer hsv after each updateFromHsv.
         */
        private float[] hsv = new float[3];

        // Drawing resources
        private Paint valuePaint;

        private Paint satPaint;

        private Paint textPaint;

        private Paint indicatorPaint;

        /**
         * Panel marker position in view coordinates, already rotated with the panel.
         */
        private Point indicatorPoint;

        private RectF indicatorRect;

        private int indicatorSize;

        // Calculation resources
        private Point center;

        private float radius;

        /**
         * The unrotated square: x runs brightness 0 → 1 left to right, y runs saturation 0 → 1 top
         * to bottom.
         */
        private RectF bounds;

        /**
         * Maps panel coordinates to view coordinates by hue − 45° about the center; inverseMatrix
         * undoes it for touches.
         */
        private Matrix rotateMatrix;

        private Matrix inverseMatrix;

        // Resources to store
        private LinearGradient valueGradient;

        private LinearGradient satGradient;

        private int color;

        /**
         * Six hex digits of the color without alpha, e.g. FF0000 for pure red.
         */
        private String hexString;

        private Resources resources;

        private float textSize;

        public SatValPanel(Resources resources) {
            this.resources = resources;
            bounds = new RectF();
            valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            indicatorPaint = new Paint();
            textPaint = new Paint();
            center = new Point();
            indicatorPoint = new Point();
            rotateMatrix = new Matrix();
            inverseMatrix = new Matrix();
            indicatorRect = new RectF();
        }

        // Updates color information
        public void updateFromHsv(float[] newHsv) {
            hsv = newHsv;
            color = Color.HSVToColor(hsv);
            hexString = String.format("%06X", 0xFFFFFF & color);
            // Snaps angle for EXACT HSB -> Pixel translation
            rotateMatrix.setRotate(hsv[0] - 45, center.x, center.y);
            inverseMatrix.setRotate(-(hsv[0] - 45), center.x, center.y);
            // The vertical fill from white at the top to the pure hue at the bottom shows
            // saturation; the horizontal overlay from black to transparent then darkens the left
            // side for brightness.
            valueGradient = new LinearGradient(bounds.right, bounds.top, bounds.right, bounds.bottom, Color.WHITE,
                    Color.HSVToColor(new float[]{newHsv[0], 1, 1}), Shader.TileMode.CLAMP);
            valuePaint.setShader(valueGradient);
            satGradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            satPaint.setShader(satGradient);
            // Replaced by a fresh Point each time; drawPanel uses it as the marker's rotation
            // pivot.
            indicatorPoint = hsbToPoint(hsv[1], hsv[2]);
            indicatorRect.set(indicatorPoint.x - indicatorSize, indicatorPoint.y - indicatorSize, indicatorPoint.x + indicatorSize, indicatorPoint.y + indicatorSize);
        }

        public Point hsbToPoint(float hsbS, float hsbB) {
            float[] point = new float[2];
            // Brightness picks x and saturation y, then the point is rotated into view
            // coordinates. With bounds 0..100 on both axes, S 0.5 and B 1 give (100, 50) before
            // rotation.
            point[0] = bounds.width() * hsbB + bounds.left;
            point[1] = bounds.height() * hsbS + bounds.top;
            rotateMatrix.mapPoints(point);
            return new Point((int) point[0], (int) point[1]);
        }

        protected boolean containsPoint(float x, float y) {
            float[] point = new float[2];
            point[0] = x;
            point[1] = y;
            // Undoes the hue rotation so an axis-aligned test against bounds works on the tilted
            // square.
            inverseMatrix.mapPoints(point);
            return bounds.contains(point[0], point[1]);
        }

        public float[] pointToHsb(float x, float y) {
            // Reverse rotate the point, then pull values
            float[] point = new float[2];
            point[0] = x;
            point[1] = y;
            inverseMatrix.mapPoints(point);
            float[] SB = new float[2];
            // The inverse of hsbToPoint: y gives saturation, x gives brightness.
            SB[0] = (point[1] - bounds.top) / bounds.height();
            SB[1] = (point[0] - bounds.left) / bounds.width();
            // Bound it
            SB[0] = (SB[0] < 0) ? 0 : SB[0];
            SB[0] = (SB[0] > 1) ? 1 : SB[0];
            SB[1] = (SB[1] < 0) ? 0 : SB[1];
            SB[1] = (SB[1] > 1) ? 1 : SB[1];
            return SB;
        }

        public void drawPanel(Canvas canvas) {
            // Rotate the canvas, draw, then rotate back
            canvas.save();

            // Draws in unrotated panel coordinates under the same rotation as rotateMatrix, so
            // drawing and hit tests agree.
            canvas.rotate(hsv[0] - 45, center.x, center.y);
            canvas.drawRect(bounds, valuePaint);
            canvas.drawRect(bounds, satPaint);

            canvas.save();
            // Each label is lifted half a text size off its edge; the hex value goes along the top
            // edge.
            canvas.translate(0, -textSize / 2);
            // Draw hex value
            canvas.drawText(String.format(resources.getString(R.string.hex_values), hexString),
                    bounds.centerX(), bounds.top, textPaint);
            canvas.restore();

            // Draw HSB Values
            canvas.save();
            // The HSB readout runs along the left edge, brightness along the bottom and saturation
            // along the right, each rotated about the midpoint of its edge.
            canvas.rotate(270, bounds.left, bounds.centerY());
            canvas.translate(0, -textSize / 2);
            canvas.drawText(String.format(resources.getString(R.string.hsb_values),
                            this.hsv[0], this.hsv[1] * 100, this.hsv[2] * 100),
                            bounds.left, bounds.centerY(), textPaint);
            canvas.restore();

            // Draw brightness label
            canvas.save();
            canvas.rotate(180, bounds.centerX(), bounds.bottom);
            canvas.translate(0, -textSize / 2);
            canvas.drawText(resources.getString(R.string.brightness),
                    bounds.centerX(), bounds.bottom, textPaint);
            canvas.restore();

            // Draw saturation label
            canvas.save();
            canvas.rotate(90, bounds.right, bounds.centerY());
            canvas.translate(0, -textSize / 2);
            canvas.drawText(resources.getString(R.string.saturation),
                    bounds.right, bounds.centerY(), textPaint);
            canvas.restore();

            canvas.restore();

            canvas.save();
            // indicatorPoint is already in view coordinates, so the marker is drawn after the
            // outer restore and only turned about its own center.
            canvas.rotate(hsv[0] + 45, indicatorPoint.x, indicatorPoint.y);
            canvas.drawRoundRect(indicatorRect, indicatorSize * 0.6f, indicatorSize * 0.6f, indicatorPaint);
            canvas.restore();
        }

        public void setCenter(int x, int y) {
            center.set(x, y);
            bounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        }

        public void setRadius(float radius) {
            // Calculations are edge-to-edge, radius is center-to-edge, so divide radius by root 2
            this.radius = radius / 1.4142f;
            // E.g. 190 gives a half-side of about 134.35, so the corners sit 190 from the center.
            bounds.set(center.x - this.radius, center.y - this.radius, center.x + this.radius, center.y + this.radius);
        }

        public void setTextPaint(Paint textPaint) {
            this.textPaint = textPaint;
            // The size is captured once; a later text size change on the paint does not move the
            // labels.
            textSize = this.textPaint.getTextSize();
        }

        public void setIndicatorSize(int indicatorSize) {
            this.indicatorSize = indicatorSize;
        }

        public void setIndicatorPaint(Paint indicatorPaint) {
            this.indicatorPaint = indicatorPaint;
        }

    }

    /**
     * onPickStart comes on a touch-down that hits the ring or panel, onColorChanged on each setHsv
     * call that asks to notify, and onPickEnd on every lifted or cancelled touch.
     */
    public interface OnColorChangeListener {

        void onPickStart();

        void onColorChanged();

        void onPickEnd();
    }
}
