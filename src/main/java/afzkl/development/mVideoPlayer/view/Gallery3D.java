package afzkl.development.mVideoPlayer.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery whose items turn about their vertical axis as they move away from the centre, up to
 * the unselected angle one item width away; the selected item in the centre faces the viewer.
 */
public class Gallery3D extends Gallery {

	private final Camera mCamera = new Camera();

	private float mUnselectedRotate = 0;
	private int mItemWidth = 0;

	public Gallery3D(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public void setUnselectedRotate(float degrees) {
		mUnselectedRotate = degrees;
	}

	public void setItemWidth(int px) {
		mItemWidth = px;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int width = mItemWidth > 0 ? mItemWidth : child.getWidth();
		// -1 for an item a whole width or more to the left, 1 to the right.
		float offset = width > 0 ? Math.max(-1F, Math.min(1F, (childCenter - center) / (float) width)) : 0;

		mCamera.save();
		mCamera.rotateY(-offset * mUnselectedRotate);
		Matrix matrix = t.getMatrix();
		mCamera.getMatrix(matrix);
		mCamera.restore();

		matrix.preTranslate(-child.getWidth() / 2F, -child.getHeight() / 2F);
		matrix.postTranslate(child.getWidth() / 2F, child.getHeight() / 2F);
		return true;
	}
}
