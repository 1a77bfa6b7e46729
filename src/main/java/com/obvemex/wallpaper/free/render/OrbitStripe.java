/*
 * Draws one stripe as a thin triangle that turns about a pivot point, sweeping across the view
 * rather than sliding like the base Stripe. Each computeVertices call advances the angle, rebuilds
 * the model-view-projection matrix and writes three vertices into a reused buffer. When the angle
 * leaves the range from -70 to 70 degrees, the stripe restarts at the opposite edge with a new
 * color, speed and scale.
 */
package com.obvemex.wallpaper.free.render;

import android.opengl.Matrix;

/**
 * OrbitStripe class.
 * <p>
 * The stripe is drawn as a single triangle whose angle advances between
 * -70 and 70 degrees.
 *
 */
public class OrbitStripe extends Stripe {

    private static final float[] VERTICES = {
            0, 0, 0, 1,
            0.5f, 6, 0, 1,
            -0.5f, 6, 0, 1
    };

    private static final float[] TEX_COORDS = {
            0.5f, 0f,
            1f, 1f,
            0f, 1f
    };

    /**
     * Holds three vertices of 16 floats each: clip position xyzw, top color RGBA, bottom color
     * RGBA, UV, the stripe scale and the triangle length of 6. The same array is returned and
     * overwritten on every call.
     */
    float[] vertexBuffer = new float[48];
    private float rotation;

    public OrbitStripe(float[] projectionMatrix, float[] viewMatrix) {
        super(projectionMatrix, viewMatrix, 0);
    }

    @Override
    protected void randomizePosition() {
        xPos = 0;
    }

    @Override
    protected void randomizeYPosition() {
        // With zoom 1 and the default mov_distance of 5, this gives -√2 − 1 ≈ -2.41. It is
        // recomputed every frame, so the pivot follows zoom changes.
        yPos = -WallpaperSettings.getZoomHypot() - 2f * WallpaperSettings.getMovDistance();
    }

    @Override
    protected void randomizeSpeed() {
        // speed is added to the angle in degrees. With base speed 0.00075 and speedDev 4/11, the
        // result lies between about 0.0095 and 0.0203. speedFactor also scales the scroll shift in
        // computeVertices.
        speedFactor = 20f * ((WallpaperSettings.getRandom().nextFloat() * 1.98f - 1) * WallpaperSettings.getSpeedDev() + 1.0f);
        speed = WallpaperSettings.getSpeed() * speedFactor;
    }

    @Override
    protected void randomizeScale() {
        scale = 1.5f *
                WallpaperSettings.getScale() *
                ((WallpaperSettings.getRandom().nextFloat() - 0.5f) * 2f * WallpaperSettings.getScaleDev() + 1.0f);
    }

    @Override
    protected void randomizeAngle() {
        angleDev = 0f;
        angle = (WallpaperSettings.getRandom().nextFloat() - 0.5f) * 90f;
    }

    /**
     * Updates the stripe's state before computing its vertices.
     */
    public void updateMatrices() {
        //Advance its angle
        if (shift != 0f && Math.abs(shift) > getSpeed()) {
            // A scroll that moves further than one frame's speed replaces the steady step. The
            // sign of shift times direction decides which way the stripe turns.
            angle += (shift * direction) % 360f;
        } else {
            angle += (getSpeed() * direction) % 360f;
        }

        randomizeYPosition();
        rotation = -WallpaperSettings.getAngle();

        //Out of the cartesian cone
        if (angle > 70) {
            randomizeColor();
            randomizeSpeed();
            randomizeScale();
            angle = -70f;
        } else if (angle < -70) {
            randomizeColor();
            randomizeSpeed();
            randomizeScale();
            angle = 70f;
        }

        //Model matrix
        Matrix.setRotateM(modelMatrix, 0, rotation, 0f, 0f, -1f);
        Matrix.translateM(modelMatrix, 0, 0f, yPos, 0f);
        Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, scale, 1f, 1f);

        // The combined matrix is projection · view · model.
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
    }

    @Override
    public float[] computeVertices(float delta, float aspect) {
        // The per-frame shift scales with the scroll delta and this stripe's speed factor.
        this.shift = speedFactor * delta;
        this.aspect = aspect;
        updateMatrices();

        for (int i = 0; i < 3; i++) {
            Matrix.multiplyMV(vertexBuffer, i * 16, mvpMatrix, 0, VERTICES, i * 4);
            vertexBuffer[4 + i * 16] = colorTop[0];    //R
            vertexBuffer[5 + i * 16] = colorTop[1];    //G
            vertexBuffer[6 + i * 16] = colorTop[2];    //B
            vertexBuffer[7 + i * 16] = 1.0f;           //A

            vertexBuffer[8 + i * 16] = colorBottom[0];     //R
            vertexBuffer[9 + i * 16] = colorBottom[1];     //G
            vertexBuffer[10 + i * 16] = colorBottom[2];    //B
            vertexBuffer[11 + i * 16] = 1.0f;              //A

            vertexBuffer[12 + i * 16] = TEX_COORDS[i * 2];     //U
            vertexBuffer[13 + i * 16] = TEX_COORDS[i * 2 + 1]; //V
            vertexBuffer[14 + i * 16] = scale;
            vertexBuffer[15 + i * 16] = 6f;
        }
        return vertexBuffer;
    }

}
