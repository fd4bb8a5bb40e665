/*
 * Rotates a view about its Y axis in 3D while moving it along the camera's Z axis. The angle is
 * interpolated from the start to the end degrees around a fixed pivot. Without reverse the Z
 * offset shrinks from depth to 0; with reverse it grows from 0 to depth.
 */
package com.welvefen.adlib_android;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class FlipAnimation extends Animation
{
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private Camera camera;
    private final float depth;
    private final boolean reverse;

    public FlipAnimation(float startDegrees, float endDegrees, float pivotX, float pivotY, float depth, boolean reverse)
    {
        fromDegrees = startDegrees;
        toDegrees = endDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation depends on initialize having run
        // first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        final float fromDegrees = this.fromDegrees;
        // For 0 to 90 degrees at interpolatedTime 0.5, degrees is 45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float centerX = pivotX;
        float centerY = pivotY;
        Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();

        camera.save();
        if (reverse)
        {
            camera.translate(0.0F, 0.0F, depth * interpolatedTime);
        }
        else
        {
            camera.translate(0.0F, 0.0F, depth * (1.0F - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Shifting the pivot to the origin before the camera matrix and back after it makes the
        // rotation turn about (pivotX, pivotY) instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
