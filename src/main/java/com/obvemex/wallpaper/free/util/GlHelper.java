/*
 * Wraps GLES20 calls for shaders, programs, textures, framebuffer capture and vertex buffers, and
 * so must run on a thread with a current GL context. createProgram compiles two raw shader
 * resources through compileShader and links them. createBuffer makes a GL array buffer plus a
 * host-side float buffer kept in a static field, which fillBuffer refills, so fillBuffer needs a
 * prior createBuffer and always works on the most recent one.
 */
package com.obvemex.wallpaper.free.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.obvemex.wallpaper.free.QrUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GlHelper {

    private static FloatBuffer floatBuffer;

    public static int compileShader(int shaderType, String shaderSource) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);
        // Returns the handle right after glCompileShader; compile status and logs are not queried
        // here.
        return shader;
    }

    public static int loadTexture(Context context, int resId, int minificationFilter,
                                  int magnificationFilter, int wrapS, int wrapT) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the image at its stored pixel size instead of scaling it for screen
        // density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

        int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minificationFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magnificationFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D copies the pixels into GL, so the bitmap can be freed straight away.
        bitmap.recycle();
        // Leaves no texture bound; callers rebind using the returned handle.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureHandles[0];
    }

    public static int createProgram(Context context, int vertexShaderRes, int fragmentShaderRes) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
                QrUtils.readRawResource(context, vertexShaderRes));
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
                QrUtils.readRawResource(context, fragmentShaderRes));

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        return program;
    }

    public static Bitmap captureScreen(int left, int top, int width, int height) {
        // Rows are read from 0 up to top+height, so the array holds that many rows; width 10, top
        // 100 and height 200 give 3000 ints, of which rows 100 to 299 are used.
        int[] pixels = new int[width * (top + height)];
        int[] output = new int[width * height];

        IntBuffer buffer = IntBuffer.wrap(pixels);
        ((Buffer) buffer).position(0);
        // glReadPixels counts rows from the bottom of the framebuffer, so rows 0 to top+height are
        // read, and rows top to top+height are copied.
        GLES20.glReadPixels(left, 0, width, top + height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // Swap red and blue channels and flip the image vertically
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++) {
                int pix = pixels[(top + i) * width + j];
                // Alpha and green stay, and the lowest byte swaps with the third; 0xAABBCCDD
                // becomes 0xAADDCCBB.
                pix = (pix&0xff00ff00) | ((pix&0x00ff0000)>>16) | ((pix&0x000000ff)<<16);
                // Row i of the region lands at row height-1-i, so the first row read, the bottom
                // of the region, becomes the last bitmap row.
                output[(height - i - 1) * width + j] = pix;
            }

        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);
    }

    public static int[] createBuffer(int floatCount) {
        // Each float takes 4 bytes. GL needs native byte order here.
        ByteBuffer bb = ByteBuffer.allocateDirect(floatCount * 4);
        bb.order(ByteOrder.nativeOrder());
        // Kept in the static field so fillBuffer can reuse this host memory without reallocating.
        floatBuffer = bb.asFloatBuffer();
        ((Buffer) floatBuffer).position(0);

        int buffer[] = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        // GL storage is floatCount*4 bytes, initialised from floatBuffer, which is still all
        // zeros; GL_STREAM_DRAW hints that the contents will be replaced often.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatCount * 4, floatBuffer, GLES20.GL_STREAM_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // The one-element array holds the generated buffer name.
        return buffer;
    }

    /**
     * Call createBuffer first, and keep data within its floatCount floats. Only host memory is
     * filled; uploading to GL is left to the caller.
     */
    public static FloatBuffer fillBuffer(float[] data) {
        ((Buffer) floatBuffer).rewind();
        // put throws BufferOverflowException if data holds more floats than the floatCount given
        // to createBuffer.
        floatBuffer.put(data);
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }

}
