package com.obvemex.wallpaper.free.render;

import android.opengl.Matrix;

/**
 * Extends the base Stripe class and implements a single rectangular stripe
 * which moves across the screen.
 * 
 */
public class StripeShape extends Stripe {

	/**
	 * Both triangles wind counter-clockwise, which front-face culling in the renderer requires.
	 * The strip spans x 0..1 and y -2.5..2.5.
	 */
	private static final float[] quadVertices = new float[] {
	    0.0f, 2.5f, 0.0f, 1.0f, // triangle 1
		0.0f, -2.5f, 0f, 1.0f,
		1.0f, -2.5f, 0f, 1.0f, 
		1.0f, -2.5f, 0.0f, 1.0f, // triangle 2
		1.0f, 2.5f, 0f, 1.0f,
		0.0f, 2.5f, 0f, 1.0f
	};
	
	private static final float[] quadTexCoords = new float[] {
	    0.0f, 1.0f, // triangle 1
		0.0f, 0.0f,
		1.0f, 0.0f, 
		1.0f, 0.0f, // triangle 2
		1.0f, 1.0f,
		0.0f, 1.0f
	};

	/**
	 * 6 vertices times 16 floats gives 96.
	 */
	float[] vertexOut = new float[4*4*6]; // 16 floats per vertex, 6 vertices total

	public StripeShape(float[] projectionMatrix, float[] viewMatrix, int angleMode) {
		super(projectionMatrix, viewMatrix, angleMode);
	}
	
	@Override
	protected void randomizeAngle() {
		// Mode 1 gives 0 or 90 degrees. Mode 2 gives 36 to 360 degrees: nextFloat 0.5 gives
		// (0.45+0.1)*360 = 198.
		switch(angleMode) {
		case 1:
			// choose either horizontal or vertical (equal chance of each)
			angleDev = WallpaperSettings.getRandom().nextBoolean()?90:0; 
			angleDir = WallpaperSettings.getRandom().nextBoolean()?1:-1;
			break;
		case 2:
			// deviation is 10 to 100% of total
			angleDev = (WallpaperSettings.getRandom().nextFloat()*0.9f+0.1f) * 360;
			angleDir = WallpaperSettings.getRandom().nextBoolean()?1:-1;
			break;
		default:
			angleDev = 0;
		}
	}
	
	/**
	 * The y position of a stripe is kept fixed at 0.
	 */
	@Override
	protected void randomizeYPosition() {
		yPos = 0;
	}
	
	 @Override
    protected void randomizeScale() {
		// Base scale varies by plus or minus scaleDev. With scale 1, dev 0.2 and nextFloat 0.75,
		// the result is 1.1. A negative result would flip the winding and get the stripe culled.
		scale = WallpaperSettings.getScale() * ((WallpaperSettings.getRandom().nextFloat()-0.5f) * 2f * WallpaperSettings.getScaleDev() + 1f);
		// Radius depends on the new scale, so it must be recomputed after it.
		radius = computeRadius();
    }
	
    /**
     * Moves the shape and computes its model, view and projection matrices.
     * When the shape leaves the range given by its radius, it is re-randomized
     * and restarts on the opposite side.
     * 
     */
	public void advance() {
		if (shift != 0 && Math.abs(shift) > this.getSpeed()) { // scrolling exceeds animation speed
			// Faster stripes follow the scroll further. With speedFactor 1, a shift of 0.1 moves
			// 0.15.
			xPos += shift*direction*(this.speedFactor+0.5f);
		} else {
			xPos += getSpeed()*direction; // only move the shape in the current running direction
		}
	
		// apply global angle offset, adding the internal offset of this shape
		angle = WallpaperSettings.getAngle() + angleDev;
	
	    // randomizeScale runs before the reset, so the restart uses the new radius.
	    if (xPos > radius) {
	        randomizeColor();
	        randomizeSpeed();
	        randomizeScale();
	        this.randomizeAngle();
	        xPos = -radius;     // so that it start on the left
	    } else if (xPos < -radius) {
	        randomizeColor();
	        randomizeSpeed();
	        randomizeScale();
	        this.randomizeAngle();
	        xPos = radius;     // start on the right
	    }
	
	    // Scale applies first and translation second, so the stripe moves along its rotated x
	    // axis. Rotation is about -z, so positive angles turn clockwise.
	    Matrix.setRotateM(modelMatrix, 0, angle, 0.0f, 0.0f, -1.0f);
	    Matrix.translateM(modelMatrix, 0, xPos, 0.0f, 0.0f);
	    Matrix.scaleM(modelMatrix, 0, scale, 1f, 1f);
	    Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
	    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
	}
	
	/**
	 * This method computes the vertex data of the stripe, which is composed
	 * of 2 triangles (6 vertices).
	 * 
	 * Values for each vertex are: x,y,z,w, the top color (r,g,b,a), the bottom color (r,g,b,a),
	 * the texture coordinates, the scale and a global scale factor, for 16 values.
	 */
	@Override
	public float[] computeVertices(float delta, float heightFix) {
		// the scroll offset applied during this update
		shift = delta;
	
		// The renderer always passes 0 here.
		this.aspect = heightFix;
		advance(); // move the shape and compute its matrices
		
        for (int i = 0; i < 6; i++) {
        	Matrix.multiplyMV(vertexOut, i*16, mvpMatrix, 0, quadVertices, i*4);
        	vertexOut[i*16+4] = colorTop[0];
        	vertexOut[i*16+5] = colorTop[1];
        	vertexOut[i*16+6] = colorTop[2];
        	vertexOut[i*16+7] = 1f;

        	vertexOut[i*16+8] = colorBottom[0];
        	vertexOut[i*16+9] = colorBottom[1];
        	vertexOut[i*16+10] = colorBottom[2];
        	vertexOut[i*16+11] = 1f;

        	vertexOut[i*16+12] = quadTexCoords[i*2];
        	vertexOut[i*16+13] = quadTexCoords[i*2+1];
        	
        	// store the value to be used as a zoom modifier for the texture in the spare w float
        	vertexOut[i*16+14] = scale;
        	// we will also throw in a global scale factor
        	vertexOut[i*16+15] = 5f;
        }

        return vertexOut;
	}
}
