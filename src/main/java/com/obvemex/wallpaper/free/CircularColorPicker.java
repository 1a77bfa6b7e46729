/*
 * Draws a hue ring as a square custom view and keeps the current color as an HSV triple.
 * onSizeChanged derives the stroke width, radius, center, the ring's sweep shader and the label
 * arc from the view size, then calls setHsv so the handle rectangle is placed for the new
 * geometry; onDraw only reads these values. A color arrives through setColor, which jumps straight
 * to it, or through setColorAnim, which starts a ColorAnimation timed by the HSV distance to
 * travel. Touches go to a gesture detector built on ColorTouchListener, and the
 * ColorChangeListener is told of setHsv calls made with animate set and of the end of each touch.
 */
package com.obvemex.wallpaper.free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

public class CircularColorPicker extends View {

    private GestureDetectorCompat gestureDetector;

	/**
	 * Hue in degrees, then saturation and value in 0..1, as Color.HSVToColor expects; init
	 * replaces the constructor's zeroed array with red at full saturation and value.
	 */
	float[] hsv;

	// Painters
	private Paint ringPaint;
	private Paint textPaint;
	private Paint indicatorPaint;

	// Styling
	final int[] gradientColors = {
			Color.RED, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA,
			Color.RED
	};

	// Positioning
	float strokeWidth;
	/**
	 * Distance from the center to the middle of the ring stroke; set only in onSizeChanged, so it
	 * is zero until the view has a size.
	 */
	float radius;
	int centerX;
	int centerY;
    private int textSize;

	// Handle
	PickerHandle handle;

	/**
	 * Square of half-width strokeWidth / 5 around the current hue position on the ring, rebuilt by
	 * every setHsv and drawn by onDraw as the color indicator.
	 */
	private RectF handleRect;

	// Gradient
	private SweepGradient sweepGradient;

	// Paths
	private Path textPath;

	// Listeners
	ColorChangeListener colorChangeListener;

	public CircularColorPicker(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

        hsv = new float[3];
		
		init();

		setTypeface(Typeface.SANS_SERIF);
	}

    private void init() {
		this.hsv = new float[] {0f, 1f, 1f};

        this.gestureDetector = new GestureDetectorCompat(getContext(), new ColorTouchListener(this));

        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);

		// Gradient
        sweepGradient = new SweepGradient(0, 0, gradientColors, null);

        // Create text painter and set paint attributes
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setLinearText(true);

		// Create indicator painter
		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(Color.WHITE);

		// Create handle objects
		handleRect = new RectF();
        handle = new PickerHandle(this, getResources());
		handle.setTextPaint(textPaint);
		handle.setIndicatorPaint(indicatorPaint);
	}

	/**
	 * Stores the array reference as given and places the indicator at the hue angle with cos/sin;
	 * screen y grows downward, so hue runs clockwise. With center (250, 250) and radius 220, hue 0
	 * gives (470, 250), to the right of center, and hue 90 gives (250, 470), below it, the same
	 * clockwise sweep from three o'clock that SweepGradient uses, so the indicator sits over its
	 * own hue.
	 */
	public void setHsv(float[] hsv, boolean animate) {
		this.hsv = hsv;
		
		// Calculate coordinates for drawing handle indicator
		int x = (int) (radius * Math.cos(this.hsv[0] * Math.PI / 180)) + centerX;
		int y = (int) (radius * Math.sin(this.hsv[0] * Math.PI / 180)) + centerY;
		handleRect.set(
				x - strokeWidth / 5, 
				y - strokeWidth / 5, 
				x + strokeWidth / 5, 
				y + strokeWidth / 5
		);
		
		// The listener is only told when animate is true; setColor and onSizeChanged both pass
		// true.
		if(colorChangeListener != null && animate) {
			colorChangeListener.onColorChanged();
		}

		handle.setHsv(hsv);
		
		// Both are needed because the handle and indicator positions change; requestLayout also
		// runs onMeasure again.
		invalidate();
		requestLayout();
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw color ring
		canvas.drawCircle(centerX, centerY, radius, ringPaint);

		// Draw "Hue" label
        canvas.save();

        canvas.rotate(-90f, centerX, centerY);
        canvas.translate(0, this.textSize / 3);
		canvas.drawTextOnPath(getResources().getString(R.string.hue), textPath, 0f, 0f, textPaint);

		canvas.restore();

		// Draw handle
		handle.draw(canvas);
		
		// Draw current color indicator
		canvas.save();
		
		// Turns the square about its own center by the hue plus 45 degrees, so its corners keep
		// the same attitude relative to the ring at every hue.
		canvas.rotate(hsv[0] + 45f, handleRect.centerX(), handleRect.centerY());
		canvas.drawRoundRect(handleRect, handleRect.width() * 0.3f, handleRect.width() * 0.3f, indicatorPaint);
		
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeaureSpec, int heightMeasureSpec) {
		// Each side is resolved against its spec and the smaller wins, so the view is always
		// square; in a 400 by 600 space it measures 400 by 400.
		int min = Math.min(
				resolveSize(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeaureSpec),
				resolveSize(getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop(), heightMeasureSpec)
		);

		setMeasuredDimension(min, min);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Calculate stroke width from view size
		strokeWidth = Math.min(w, h) * 0.12f;
		
		// Ring paint stroke width
		ringPaint.setStrokeWidth(strokeWidth);
		
		// Find smallest value, less stroke
		float horizontalPadding = getPaddingLeft() + getPaddingRight();
		float verticalPadding = getPaddingTop() + getPaddingBottom();
		radius = Math.min(w - horizontalPadding - strokeWidth, h - verticalPadding - strokeWidth) / 2;
		
		centerX = w / 2;
		centerY = h / 2;
		handle.setCenter(centerX, centerY);
		handle.setRadius(radius - strokeWidth / 2);
		handle.setSize((int) (strokeWidth / 5));
		
		// Create gradient and set it as ring paint shader
		sweepGradient = new SweepGradient(centerX, centerY, gradientColors, null);
		// Rebuilt here because the gradient is centered on centerX and centerY, which are only
		// known once the size is; red at both ends of gradientColors closes the ring without a
		// seam.
		ringPaint.setShader(sweepGradient);
		
		textSize = (int) textPaint.getTextSize();
		
		// Create Path rect for text to follow
		RectF textRect = new RectF(
				centerX - radius + textSize / 2, 
				centerY - radius + textSize / 2, 
				centerX + radius - textSize / 2, 
				centerY + radius - textSize / 2
		);
		// Arc inset by half the text size inside the ring radius; onDraw turns the canvas -90
		// degrees before drawing along it, moving the label from the upper-right quarter to the
		// upper-left.
		textPath = new Path();
		 // 270º = straight vertical up.
		textPath.addArc(textRect, 270f, 90f);

		// Recomputes the indicator rectangle from the new center and radius with the current hue.
		setHsv(hsv, true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the gesture detector first, and returning true keeps the rest of the
		// touch stream coming here.
		this.gestureDetector.onTouchEvent(event);

		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				colorChangeListener.onTouchFinished();
				break;

			case MotionEvent.ACTION_CANCEL:
				colorChangeListener.onTouchFinished();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				colorChangeListener.onTouchFinished();
				break;
		}
		return true;
	}
	
	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		setHsv(hsv, true);
	}
	
	/**
	 * Duration is the larger of hue distance times 1.5 and the saturation/value distance (scaled
	 * to 0..100) times 1.5, in milliseconds. Hue 0 to 120 with equal S and V gives 180; saturation
	 * 1 to 0.5 alone gives 75. Hue does not wrap, so 350 to 10 counts as 340, giving 510.
	 */
	public void setColorAnim(int color) {
		// Need to convert to HSV to find hue angle
		float[] target = new float[3]; 
		Color.colorToHSV(color, target);
		
		float[] current = new float[3];
		Color.colorToHSV(getColor(), current);
		
		// Calculate duration based on "size" of angle to travel
		long duration = Math.max(
				(long) (Math.abs(target[0] - current[0]) * 1.5),
				(long) (Math.sqrt(Math.pow((target[1] - current[1]) * 100, 2) + (Math.pow((target[2] - current[2]) * 100, 2))) * 1.5)
		);

		Animation animation = new ColorAnimation(this, target, current, this);
		animation.setDuration(duration);
		this.startAnimation(animation);
	}

	public void setOnColorChangeListener(ColorChangeListener listener) {
		this.colorChangeListener = listener;
	}

	public void setTypeface(Typeface tf) {
        this.textPaint.setTypeface(tf);
	}

}
