package com.obvemex.wallpaper.free.render;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.widget.Scroller;

import com.obvemex.wallpaper.free.ObveMexApp;
import com.obvemex.wallpaper.free.R;
import com.obvemex.wallpaper.free.util.GlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class renders the wallpaper shapes and handles
 * starting and stopping the animation.
 *
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer {
	
	// Palette
	private int[] palette = new int[] {0,0,0,0,0};
	int colorIndex;
	boolean animating;
	boolean clearPending;
	int backgroundColor;
	private int textureId;
	protected int program;

	private float[] vertexData;
	private int[] vertexBuffers;
	private int floatsPerShape;
	private float viewWidth, viewHeight;
	
	// scroller travel since the last frame
	private float scrollOffset;
	private float lastScrollX;
	private boolean scrollActive;

	private Stripe shapes[];
	
	// OpenGL handles
	private int positionHandle;
	private int colorHandle;
	private int color2Handle;
	private int strengthHandle;
	private int uvHandle;
	private int textureHandle;

	private float[] projectionMatrix = new float[16];
	private float[] viewMatrix = new float[16];
	private Scroller scroller;
	private Context context;
	private boolean captureRequested = false;
	private BitmapCallback callback;

	public WallpaperRenderer(Context c, Scroller scroller) {
		this.context = c;
		this.scroller = scroller;
	}

	/**
	 * onSurfaceCreated is called when OpenGL is starting to use our surface.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// get colors
		palette = WallpaperSettings.getPaletteColors();
		
		// select a color from the palette to use as the background
		colorIndex = this.pickRandomIndex(palette.length);
		backgroundColor = palette[colorIndex];
		clearPending = true; // fill the screen with the background color at the next draw
		
		// remove the background color from the list that the shapes will use when
		// being colored
		WallpaperSettings.setCachedColors(withoutIndex(palette, colorIndex));
		
		// disable depth testing
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Use culling to remove back faces.
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // prepare the shapes and corresponding vertex data and buffers
        shapes = new Stripe[WallpaperSettings.getQuantity()];
        for (int i = 0; i < shapes.length; i++) {
        	shapes[i] = createShape(WallpaperSettings.getModelId());
        	shapes[i].randomize();
        }
		// Calling computeVertices here also advances shape 0 by one step; only the returned length
		// is kept. All shapes share one model id, so every shape yields the same count. A quantity
		// of 0 throws here.
		floatsPerShape =  shapes[0].computeVertices(0.0f, 0.0f).length;
		
		// include enough space for the vertex data of all shapes
		vertexData = new float[WallpaperSettings.getQuantity() * floatsPerShape];
        vertexBuffers = GlHelper.createBuffer(vertexData.length);
        
        program = createProgram();
		positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		colorHandle = GLES20.glGetAttribLocation(program, "vColor");
		color2Handle = GLES20.glGetAttribLocation(program, "vColor2");
		strengthHandle = GLES20.glGetUniformLocation(program, "strength");
		uvHandle = GLES20.glGetAttribLocation(program, "uvCoords");
		textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
		
		textureId = loadTexture(WallpaperSettings.getModelId());
		GLES20.glUseProgram(program);
		// Must run after the shapes exist, since it compares against shapes.length. A restored
		// background color still shows, because clearPending is already set.
		this.loadSavedState();
		
		// randomize state on launch if desired
		if (WallpaperSettings.isSurprise()) {
			int current = 0; // current week, day or hour
			// Only the number is compared with the last stored value, so with the day interval a
			// launch on the same day of a later month counts as unchanged.
			switch(WallpaperSettings.getSurpriseInterval()) {
			case 3: // weeks
				current = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);		
				break;
			case 5: // days
				current = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);	
				break;
			default: // hours by default
				current = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);	
			}

			if (current != WallpaperSettings.getLastSurprise()) { // randomize

				this.reshuffle();

				WallpaperSettings.setLastSurprise(context, current);
			}
		}
	}

	/**
	 * onSurfaceChanged is called whenever the surface has changed, in particular 
	 * the first time, and whenever the size, format, or content of the surface changes.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		viewWidth = width;
		viewHeight = height;
		// Zoom is the aspect ratio, so the ortho x range matches the screen width in y units. For
		// 1080x1920, z = 0.5625 and x runs from -0.5625 to 0.5625 while y runs from -1 to 1.
		WallpaperSettings.setZoom((float)width/height);
		float z = WallpaperSettings.getZoom();
		Matrix.orthoM(projectionMatrix, 0, -z, z, -1.0f, 1.0f, 1, 5);
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0f, 0f, 0f, 0f, 1f, 0f);
	}
	
	public void start() {
		this.animating = true;
		// Clears the stored position so the first scrolling frame does not measure travel from a
		// stale position.
		lastScrollX = 0;
	}
	
	public void stop() {
		this.animating = false;
	}
	
	public void reshuffle() {
		if (WallpaperSettings.hasRandomPathAngle()) {
			this.rerollAngle();
		}
		
		if (WallpaperSettings.selectRandomFavourite())  {
			// select a different palette
			this.setPalette(WallpaperSettings.getPaletteColors());
		}
	}
	
	public void rerollAngle() {
		// nextFloat in [0,1) maps to [-36,36), which is rounded and times 5, giving multiples of 5
		// in [-180,180]. For 0.8: 0.3*72 = 21.6, rounded 22, so 110 degrees.
		int degrees = Math.round((new Random().nextFloat()-0.5f) * 360 / 5f) * 5;
			
		WallpaperSettings.setAngle(degrees);

		// commit writes synchronously on the calling thread.
		WallpaperSettings.getPrefs(context).edit().putInt("angle", degrees).commit();
		
		// re-randomize the angle of each shape
		if (shapes != null) {
			for (Stripe s : shapes) {
				s.randomizeAngle();
			}
		}
	}
	
	/**
	 * This method is called for every frame.
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		// The clear color is persistent GL state, so it only needs setting when the background
		// changes; glClear below reuses it every frame.
		if (clearPending) {
			GLES20.glClearColor(Color.red(backgroundColor)/255.0f, Color.green(backgroundColor)/255.0f, Color.blue(backgroundColor)/255.0f, 1.0f);
			clearPending = false;
		}
		// render the shapes
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        WallpaperSettings.advanceAngle();
        
        // get the offset representing the amount the scroller has travelled
        try {
        	// If this throws, scrollActive keeps the previous frame's value.
        	scrollActive = scroller.computeScrollOffset();
        } catch (ArrayIndexOutOfBoundsException e) {
        	e.printStackTrace();
        }

        if (scrollActive) {
        	// keep the previous offset while there is no previous position
        	if (lastScrollX != 0) {
                scrollOffset = scroller.getCurrX() - lastScrollX;
        	}

            // if the offset is more than 3 times the previous position,
            // use the previous position instead
            if (scrollOffset > 3 * Math.abs(lastScrollX)) {
            	scrollOffset = lastScrollX;
            }
            lastScrollX = scroller.getCurrX();

        } else {
            // no need to hold these values when the scroller is inactive
        	scrollOffset = 0;
            lastScrollX = 0;
        }

        // Offset expressed in screen widths; for a width of 1080, 540 pixels of travel gives 0.5.
        float dx = scrollOffset / getWidth();
        float dy = 0;
        
		// while animating, the offset is scaled by the sensitivity zoom
		drawShapes((animating ? WallpaperSettings.getSensitivityZoom() : 1.0f) * dx, dy);
		
		// Runs after drawShapes so the capture holds this frame's shapes.
		if (captureRequested) {
			this.captureFrame();
			captureRequested = false;
		}
	}
	
	public void drawShapes(float dx, float dy) {
		for (int i = 0; i< shapes.length; i++) {
			float[] arr = shapes[i].computeVertices(dx, dy);
			// The copy is required because each shape reuses its own output array on every call.
			System.arraycopy(arr, 0, vertexData, i*floatsPerShape, floatsPerShape);
		}

		GLES20.glUniform1f(strengthHandle, WallpaperSettings.getShadeStrength());

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(textureHandle, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
		// 4 bytes per float.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 4*vertexData.length, GlHelper.fillBuffer(vertexData));
		// Each vertex is 16 floats (64 bytes): position at 0, top color at 16, bottom color at 32,
		// and texture coords plus the two scale values at 48. This layout must match
		// computeVertices.
		GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false, 4*16, 0);
		GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 4*16, 4*4);
		GLES20.glVertexAttribPointer(color2Handle, 4, GLES20.GL_FLOAT, false, 4*16, 4*8);
		GLES20.glVertexAttribPointer(uvHandle, 4, GLES20.GL_FLOAT, false, 4*16, 4*12);

		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glEnableVertexAttribArray(colorHandle);
		GLES20.glEnableVertexAttribArray(color2Handle);
		GLES20.glEnableVertexAttribArray(uvHandle);
		
		// Vertices per shape are floatsPerShape/16: 96/16 = 6 for a stripe and 48/16 = 3 for a
		// triangle.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, floatsPerShape/16 * shapes.length);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(colorHandle);
		GLES20.glDisableVertexAttribArray(color2Handle);
		GLES20.glDisableVertexAttribArray(uvHandle);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Requests a screen capture at the next frame.
	 */
	public void requestCapture() {
		this.captureRequested = true;
	}
	
	/**
	 * Capture the screen in a bitmap and pass it to the callback, if one is set.
	 */
	public void captureFrame() {
		BitmapCallback cb = getCallback();
		if (cb != null) {
			cb.onBitmap(GlHelper.captureScreen(0, 0, (int)this.getWidth(), (int)this.getHeight()));
		}
	}
	
	/**
	 * Save the background color and the shape states in the application.
	 */
	public void saveState() {
		// Cleared first so repeated saves do not append to earlier states.
		ObveMexApp.clearShapeStates();
		ObveMexApp.saveBackgroundColor(backgroundColor);
		if (shapes != null) {
			for (Stripe s : shapes) {
				if (s != null) {
					ObveMexApp.addShapeState(s.toBundle());
				}
			}
		}
	}
	
	/**
	 * Load the shape states and background color from the application, if a state
	 * is available for every shape.
	 */
	public void loadSavedState() {
		int size = ObveMexApp.getShapeStateCount();
		// States are restored only when the count matches, so a changed quantity keeps the fresh
		// random shapes.
		if (size == shapes.length) {
			for  (int i=0; i< shapes.length; i++) {
				shapes[i].fromBundle(ObveMexApp.getShapeState(i));
				backgroundColor = ObveMexApp.getSavedBackgroundColor();
			}
		}
	}
	
	/**
	 * Set the given palette and select a new background color from it.
	 * @param palette the palette colors
	 */
	public void setPalette(int[] palette) {
		this.palette = palette;
		
		// select a color from the palette to use as the background
		colorIndex = this.pickRandomIndex(this.palette.length);
		backgroundColor = this.palette[colorIndex];
		
		// remove the background color from the list that the shapes will use when
		// being colored
		WallpaperSettings.setCachedColors(withoutIndex(this.palette, colorIndex));
		// The new background is applied by the next onDrawFrame.
		clearPending = true;
		
		// repaint shape colors
		if (shapes != null) {
			for (Stripe s : shapes) {
				if (s != null) {
					s.resetColors();
				}
			}
		}
	}
	
	/**
	 * Choose the index of the background color in a palette of the given size,
	 * either the first one or a random one, depending on the background method.
	 * @param max the palette size
	 * @return the selected index
	 */
	public int pickRandomIndex(int max) {
		int idx;
		switch (WallpaperSettings.getBackgroundMethod()) {
			case 1:
				// use the first color in the palette
				idx = 0;
				break;
			default:
				// pick a color randomly
				idx = WallpaperSettings.getRandom().nextInt(max);
		}
		return idx;
	}
	
	/**
	 * Remove the selected color index from the given array and return the remaining
	 * colors.
	 * 
	 * @param array Integer array
	 * @param index Int: the index of the item which must be removed from the array
	 * @return Integer array containing only the desired contents
	 */
	public int[] withoutIndex(int[] array, int index) {
		// if the full palette must be used, or if only one color has been supplied
		// or the specified index is beyond the array bounds, return the unmodified array
		if (WallpaperSettings.hasBgShapes()) return array;
		// These early returns give back the same array, not a copy.
		if (array.length <= 1 || index >= array.length) return array;

		// Example: [a,b,c] with index 1 gives [a,c].
		int[] newArray = new int[array.length - 1];
		List<Integer> list = new ArrayList<Integer>(array.length - 1);
		for (int i=0; i< array.length; i++) {
			if (i != index) {
				list.add(array[i]);
			}
		}
		for (int i=0;i< list.size(); i++) {
			newArray[i] = list.get(i);
		}
		
		return newArray;
	}
	
	public Stripe createShape(int type) {
		switch(type) {
		case 4:
			return new TriangleShape(projectionMatrix, viewMatrix);
		// The last argument selects the angle mode in StripeShape.randomizeAngle.
		case 1:
			return new StripeShape(projectionMatrix, viewMatrix, 1);
		case 2:
			return new StripeShape(projectionMatrix, viewMatrix, 2);
		case 3:
			return new OrbitStripe(projectionMatrix, viewMatrix);
		default:
			return new StripeShape(projectionMatrix, viewMatrix, 0);
		}
	}
		
	public int loadTexture(int type) {
		switch (WallpaperSettings.getTextureMode()) {
		
			case 1:

				// select the gradient matching the shape type
				int id = R.drawable.gradient0;
				// Model ids 3 and 4 are the OrbitStripe and TriangleShape models in createShape.
				if (type == 3 || type == 4) {
					id = R.drawable.t_gradient;
				}
				
				return GlHelper.loadTexture(context,
						id, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);

			case 13:
				return GlHelper.loadTexture(context,
						R.drawable.stripes, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);
						
			case 12:
				return GlHelper.loadTexture(context,
						R.drawable.camo, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);
				
			case 11:
				return GlHelper.loadTexture(context,
						R.drawable.rectangles1, 
						GLES20.GL_NEAREST, GLES20.GL_NEAREST, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 10:
				return GlHelper.loadTexture(context,
						R.drawable.triangles, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 9:
				return GlHelper.loadTexture(context,
						R.drawable.circles, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 7:
				return GlHelper.loadTexture(context,
						R.drawable.hexagon1, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 8:
				return GlHelper.loadTexture(context,
						R.drawable.hexagon2, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 6:
				return GlHelper.loadTexture(context,
						R.drawable.mosaic0, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);
				
			case 5:
				return GlHelper.loadTexture(context,
						R.drawable.grungy0, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 4:
				return GlHelper.loadTexture(context,
						R.drawable.grid0, 
						GLES20.GL_NEAREST, GLES20.GL_NEAREST, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 3:
				return GlHelper.loadTexture(context,
						R.drawable.check2, 
						GLES20.GL_LINEAR, GLES20.GL_LINEAR, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);

			case 2:
				return GlHelper.loadTexture(context,
						R.drawable.check0, 
						GLES20.GL_NEAREST, GLES20.GL_NEAREST, 
						GLES20.GL_REPEAT, GLES20.GL_REPEAT);
		
			// Mode 0 and any unlisted mode bind texture name 0; mode 0 pairs with the flat program
			// in createProgram.
			default:
				return 0;
		}
	}
	
	public int createProgram() {
		switch (WallpaperSettings.getTextureMode()) {
		// Mode 1 pairs with the clamped gradient textures; modes other than 0 and 1 use the test
		// shaders with the repeating textures.
		case 1:
			return GlHelper.createProgram(context, R.raw.clamp_vert, R.raw.clamp_frag);
		case 0:
			return GlHelper.createProgram(context, R.raw.flat_vert, R.raw.flat_frag);
		default:
			return GlHelper.createProgram(context, R.raw.test_vert, R.raw.test_frag);
		}
	}

	public float getWidth() {
		return viewWidth;
	}
	
	public float getHeight() {
		return viewHeight;
	}

	public void setCallback(BitmapCallback cb) {
		this.callback = cb;
	}
	
	public BitmapCallback getCallback() {
		return this.callback;
	}
}
