package com.obvemex.wallpaper.free.render;

import android.opengl.Matrix;

/**
 * A single triangle which rotates around one of its vertices and is
 * positioned according to the camera offset.
 * 
 */
public class TriangleShape extends Stripe {
	/**
	 * Vertex 1 sits at the origin, so rotations pivot on that tip. The winding is
	 * counter-clockwise, as culling requires.
	 */
	private static final float[] triangleVertices = new float[] { 
		0.0f, 0.0f, 0.0f, 1.0f, // vertex 1
		0.5f, 6.0f, 0.0f, 1.0f, // vertex 2
		-0.5f, 6.0f, 0.0f, 1.0f  // vertex 3
	};
	private static final float[] triangleTexCoords = new float[] {
		0.5f, 0.0f,
		1.0f, 1.0f,
		0.0f, 1.0f
	};

	private float baseAngle;
	
	float[] vertexOut = new float[4*4*3]; // 16 floats per vertex, 3 vertices

	public TriangleShape(float[] projectionMatrix, float[] viewMatrix) {
		super(projectionMatrix, viewMatrix, 0);
	}

	@Override
	protected void randomizePosition() {
		radius = WallpaperSettings.getRandom().nextFloat()*360f + 360f;
		// The triangle stays centered; its x position is set from the camera offset in advance.
		xPos = 0;
	}
	
	@Override
	protected void randomizeYPosition() {
		yPos = 0;
	}
	
	/**
	 * Randomizes the speed factor and applies it to the base speed.
	 */
	@Override
	protected void randomizeSpeed() {
		// the speed deviation determines the possible range of values of the speedFactor
		// (percentage) in relation to the base speed
		speedFactor = (1f+((WallpaperSettings.getRandom().nextFloat() * 1.98f - 1)*WallpaperSettings.getSpeedDev()))*100;
		speed = WallpaperSettings.getSpeed() * speedFactor;
	}
	
    @Override
    protected void randomizeScale() {
		// Four times the stripe base scale; only the width scales, and the height stays 6.
		scale = 4f*WallpaperSettings.getScale() * ((WallpaperSettings.getRandom().nextFloat()-0.5f) * 2f * WallpaperSettings.getScaleDev() + 1f);
    }

	@Override
	protected void randomizeAngle() {
		angle = WallpaperSettings.getRandom().nextFloat() * 360;
	}
	
	/**
	 * Rotates the triangle and computes its model, view and projection matrices.
	 * 
	 */
	public void advance() {

		if (shift != 0 && Math.abs(shift) > this.getSpeed()) {
			// Only the increment is wrapped; angle itself keeps accumulating.
			angle += (shift*direction)%360; // increment wrapped to 360 degrees
		} else {
			// compute next angle
			angle += (this.getSpeed()*direction)%360;
		}
		
		baseAngle = WallpaperSettings.getAngle();
		// Position comes from the camera offset every frame, independent of shift.
		xPos = WallpaperSettings.getMovDistance()*WallpaperSettings.getZoom()*WallpaperSettings.getCameraOffset();
		
		Matrix.setRotateM(modelMatrix, 0, baseAngle, 0.0f, 0.0f, -1.0f);
		Matrix.translateM(modelMatrix, 0, xPos, yPos, 0); // move triangle to the right
		// Applied after the translation, so the triangle spins around its tip at the translated
		// point.
		Matrix.rotateM(modelMatrix, 0, angle, 0.0f, 0.0f, 1.0f); // rotate to correct angle
		Matrix.scaleM(modelMatrix, 0, scale, 1f, 1f);
		
		Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
	    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
	}

	
	/**
	 * This method computes the vertex data of the triangle.
	 * 
	 * Each of the 3 vertices is composed of 16 floats: x,y,z,w, the top color,
	 * the bottom color, the texture coordinates, the scale and a global scale factor.
	 */
	@Override
	public float[] computeVertices(float delta, float aspect) {
		// Unlike StripeShape, the scroll delta is scaled by the percentage speed factor before
		// being compared with the speed.
		shift = speedFactor*delta;
	
		this.aspect = aspect;
		advance(); // move the shape and compute its matrices
		
        for (int i = 0; i < 3; i++) {
        	Matrix.multiplyMV(vertexOut, i*16, mvpMatrix, 0, triangleVertices, i*4);
        	vertexOut[i*16+4] = colorTop[0];
        	vertexOut[i*16+5] = colorTop[1];
        	vertexOut[i*16+6] = colorTop[2];
        	vertexOut[i*16+7] = 1f;

        	vertexOut[i*16+8] = colorBottom[0];
        	vertexOut[i*16+9] = colorBottom[1];
        	vertexOut[i*16+10] = colorBottom[2];
        	vertexOut[i*16+11] = 1f;

        	vertexOut[i*16+12] = triangleTexCoords[i*2];
        	vertexOut[i*16+13] = triangleTexCoords[i*2+1];
        	
        	// store the value to be used as a zoom modifier for the texture in the spare w float
        	vertexOut[i*16+14] = scale;
        	// we will also throw in a global scale factor
        	vertexOut[i*16+15] = 6f;
        }
        
        return vertexOut;
    }
}
