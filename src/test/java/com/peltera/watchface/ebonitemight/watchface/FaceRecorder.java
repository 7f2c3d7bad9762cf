/*
 * Records one frame of a real DrawWatchFace for tests. draw() puts a recorder built on the face's
 * own palletBitmap into the face's private canvas field and calls onDraw. Each overridden draw
 * call logs its text and paint colour, arc sweep or bitmap, then passes the call on, so the pixels
 * still reach palletBitmap. The recorder stays as the face's canvas afterwards, and each draw()
 * installs a new one with empty lists.
 */
package com.peltera.watchface.ebonitemight.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws one frame of a face onto a canvas that also records its texts, arcs and bitmaps.
 */
public class FaceRecorder extends Canvas {
    public final List<String> texts = new ArrayList<>();
    public final List<Integer> textColors = new ArrayList<>();
    public final List<Float> sweeps = new ArrayList<>();
    public final List<Bitmap> bitmaps = new ArrayList<>();

    private FaceRecorder(Bitmap bitmap) {
        super(bitmap);
    }

    public static FaceRecorder draw(DrawWatchFace face) throws ReflectiveOperationException {
        FaceRecorder recorder = new FaceRecorder((Bitmap) field(face, "palletBitmap"));
        Field canvas = DrawWatchFace.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(face, recorder);
        face.onDraw();
        return recorder;
    }

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at fields declared by the owner's runtime class, so an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public int colorOf(String text) {
        // Gives the colour of the first drawing of that text; a text never drawn gives index -1,
        // and get then throws IndexOutOfBoundsException.
        return textColors.get(texts.indexOf(text));
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        textColors.add(paint.getColor());
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        sweeps.add(sweepAngle);
        super.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        bitmaps.add(bitmap);
        super.drawBitmap(bitmap, left, top, paint);
    }
}
