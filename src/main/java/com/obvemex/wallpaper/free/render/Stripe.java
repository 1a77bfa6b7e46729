/*
 * Holds the state and randomisation for one moving stripe: position, direction, speed, scale,
 * angle and two gradient colors, all drawn from WallpaperSettings values. Subclasses supply
 * computeVertices and may override each randomize step; randomize calls those steps in a fixed
 * order. The palette array and tile size are read from WallpaperSettings when the stripe is built,
 * so cached colors must be set before construction, and resetColors picks up later palette
 * changes. toBundle and fromBundle carry the state across a restart.
 */
package com.obvemex.wallpaper.free.render;

import android.graphics.Color;
import android.os.Bundle;

public abstract class Stripe {

    protected float direction;
    protected float xPos;
    protected float yPos;
    protected float speed;
    protected float colorTop[] = new float[]{1f, 1f, 1f};
    protected float colorBottom[] = new float[]{1f, 1f, 1f};
    protected float angle;
    protected float angleDev;
    protected float scale;
    protected float shift;
    protected float aspect;
    protected float angleSpeed;
    protected float angleDir;
    protected float phase;
    /**
     * Set by computeRadius from zoom and scale; randomizeScale and fromBundle keep it in step with
     * scale.
     */
    protected float radius = 1f;
    protected float speedFactor = 1f;
    protected int angleMode;

    /**
     * Palette colors as ARGB ints. randomizeColor indexes this array, so it must not be empty.
     */
    private int colors[];

    protected float modelMatrix[] = new float[16];
    protected float mvpMatrix[] = new float[16];
    protected float projectionMatrix[];
    protected float viewMatrix[];
    protected float tempMatrix[] = new float[16];

    protected float tileSize;

    /**
     * Stripe constructor.
     *
     * @param angleMode        angle mode that randomizeAngle reads.
     */
    public Stripe(float[] projectionMatrix, float[] viewMatrix, int angleMode) {
        this.projectionMatrix = projectionMatrix;
        this.viewMatrix = viewMatrix;
        this.angleMode = angleMode;
        this.colors = WallpaperSettings.getCachedColors();
        this.tileSize = WallpaperSettings.getTileSize();
    }

    /**
     * Pack the parameters into a bundle, to save them on for later.
     *
     * @return Bundle containing stripe parameters, separated by their respective keys.
     */
    public Bundle toBundle() {
        // Phase, shift, speedFactor, radius and aspect are not saved. fromBundle recomputes the
        // radius from the scale.
        Bundle bundle = new Bundle();
        bundle.putFloat("direction", direction);
        bundle.putFloat("x_pos", xPos);
        bundle.putFloat("y_pos", yPos);
        bundle.putFloat("speed", speed);
        bundle.putFloat("c11", colorTop[0]);
        bundle.putFloat("c12", colorTop[1]);
        bundle.putFloat("c13", colorTop[2]);
        bundle.putFloat("c21", colorBottom[0]);
        bundle.putFloat("c22", colorBottom[1]);
        bundle.putFloat("c23", colorBottom[2]);
        bundle.putFloat("angle", angle);
        bundle.putFloat("angle_dev", angleDev);
        bundle.putFloat("scale", scale);
        bundle.putFloat("angle_speed", angleSpeed);
        bundle.putFloat("angle_dir", angleDir);
        return bundle;
    }

    /**
     * Load bundle with parameters into individual stripe.
     * <br>
     * Default values are stripe's defaults
     */
    public void fromBundle(Bundle source) {
        direction = source.getFloat("direction", 1f);
        // Keys missing from the bundle fall back to these defaults; for example, both gradient
        // colors become pure blue.
        xPos = source.getFloat("x_pos", 1f);
        yPos = source.getFloat("y_pos", 0f);
        speed = source.getFloat("speed", 0.0005f);
        colorTop[0] = source.getFloat("c11", 0);
        colorTop[1] = source.getFloat("c12", 0);
        colorTop[2] = source.getFloat("c13", 1f);
        colorBottom[0] = source.getFloat("c21", 0);
        colorBottom[1] = source.getFloat("c22", 0);
        colorBottom[2] = source.getFloat("c23", 1f);
        angle = source.getFloat("angle", 0);
        angleDev = source.getFloat("angle_dev", 0);
        scale = source.getFloat("scale", 1f);
        // Must come after the scale is read, since computeRadius uses the current scale.
        radius = computeRadius();
        angleSpeed = source.getFloat("angle_speed", 0);
        angleDir = source.getFloat("angle_dir", 1f);
    }

    /**
     * Randomizes all the stripe parameters.
     */
    public void randomize() {
        randomizePosition();
        randomizeYPosition();
        randomizeDirection();
        randomizeScale();
        randomizeAngle();
        randomizeSpeed();
        randomizeColor();
        // phase lies in [0, 1) and is the only value here that is not set by an overridable step.
        phase = WallpaperSettings.getRandom().nextFloat();
    }

    protected void randomizePosition() {
        // Uniform in [-1, 1).
        xPos = (WallpaperSettings.getRandom().nextFloat() - 0.5f) * 2f;
    }

    /**
     * Calling this before {@link #randomizeScale()} will randomize stripe Y position
     * using old scale.
     */
    protected void randomizeYPosition() {
        // The range widens with scale: with scale 0.75, the stripe center lies in [-1.375, 1.375).
        yPos = (WallpaperSettings.getRandom().nextFloat() - 0.5f) * (2f + scale);
    }

    protected void randomizeDirection() {
        direction = WallpaperSettings.getRandom().nextBoolean() ? 1f : -1f;
    }

    protected void randomizeScale() {
        // With the default scale of 0.75 and scaleDev of 5/11, the factor lies in [0.545, 1.455),
        // so scale ends up between about 0.41 and 1.09.
        scale = WallpaperSettings.getScale() *
                ((WallpaperSettings.getRandom().nextFloat() - 0.5f) * 2f * WallpaperSettings.getScaleDev() + 1.0f);
        radius = computeRadius();
    }

    public float getSpeed() {
        return speed;
    }

    public abstract float[] computeVertices(float delta, float aspect);

    public float computeRadius() {
        // Equals √2 · max(zoom, 1) + scale, where a zoom below 1 counts as 1. For example, zoom 1
        // and scale 0.75 give about 2.16.
        return (float) Math.sqrt(2 * Math.pow(Math.max(WallpaperSettings.getZoom(), 1f), 2)) + scale;
    }

    protected void randomizeAngle() {
        angle = WallpaperSettings.getAngle();
    }

    protected void randomizeSpeed() {
        // r · 1.98 − 1 lies in [-1, 0.98), so the factor spans 1 − speedDev up to 1 + 0.98 ·
        // speedDev. A speedDev of 4/11 gives about 0.636 to 1.356.
        speedFactor = (WallpaperSettings.getRandom().nextFloat() * 1.98f - 1) * WallpaperSettings.getSpeedDev() + 1.0f;
        speed = WallpaperSettings.getSpeed() * speedFactor;
    }

    protected void randomizeColor() {
        // nextInt throws IllegalArgumentException when colors is empty.
        int c1 = colors[WallpaperSettings.getRandom().nextInt(colors.length)];
        // Dividing by 255 maps 255 to 1.
        colorTop[0] = Color.red(c1) / 255f;
        colorTop[1] = Color.green(c1) / 255f;
        colorTop[2] = Color.blue(c1) / 255f;

        int c2;

        // Modes 1 and 2 fix the bottom color to black or white; any other value picks the bottom
        // color from the palette.
        switch (WallpaperSettings.getShadeSecondaryColor()) {
            case 1:
                c2 = Color.BLACK;
                break;
            case 2:
                c2 = Color.WHITE;
                break;
            default:
                // With two or fewer colors, or none that differs from the top, the bottom color
                // equals the top.
                boolean otherColor = false;
                for (int c : colors) {
                    otherColor |= c != c1;
                }
                // The do-while ends because otherColor guarantees at least one entry that differs
                // from c1. A palette of exactly two colors, such as {A, B}, fails the length test
                // and takes the else branch.
                if (colors.length > 2 && otherColor) {
                    do {
                        c2 = colors[WallpaperSettings.getRandom().nextInt(colors.length)];
                    }
                    while (c1 == c2);
                } else {
                    c2 = c1;
                }
                break;

        }

        colorBottom[0] = Color.red(c2) / 255f;
        colorBottom[1] = Color.green(c2) / 255f;
        colorBottom[2] = Color.blue(c2) / 255f;
    }

    /**
     * Reset the colors array and randomizes the colors.
     */
    protected void resetColors() {
        colors = WallpaperSettings.getCachedColors();
        randomizeColor();
    }

}
