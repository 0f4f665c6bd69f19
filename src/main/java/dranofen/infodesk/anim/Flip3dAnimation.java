package dranofen.infodesk.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view once around its vertical axis, through its centre, as a 3D flip.
 */
public class Flip3dAnimation extends Animation {
    private final View mView;
    private final Camera mCamera = new Camera();
    private float mCenterX;
    private float mCenterY;

    public Flip3dAnimation(View view) {
        this.mView = view;
    }

    /**
     * Takes the centre from the view's current size and sets a half-second flip.
     */
    public void applyPropertiesInRotation() {
        this.mCenterX = this.mView.getWidth() / 2.0F;
        this.mCenterY = this.mView.getHeight() / 2.0F;
        this.setDuration(500L);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        this.mCamera.save();
        this.mCamera.rotateY(360.0F * interpolatedTime);
        this.mCamera.getMatrix(matrix);
        this.mCamera.restore();
        matrix.preTranslate(-this.mCenterX, -this.mCenterY);
        matrix.postTranslate(this.mCenterX, this.mCenterY);
    }
}
