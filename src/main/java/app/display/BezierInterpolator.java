/*
 * Adapts a cubic Bezier timing curve to the Interpolator interface. All three constructors lead
 * into one BezierSolver, and each call maps the elapsed fraction to an output value through it.
 */
package app.display;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * Interpolator following a cubic Bezier curve from (0,0) to (1,1) with two control points.
 */
public class BezierInterpolator implements Interpolator {
	private BezierSolver solver;

	public BezierInterpolator(double p1x, double p1y, double p2x, double p2y) {
		this((float) p1x, (float) p1y, (float) p2x, (float) p2y);
	}

	public BezierInterpolator(float p1x, float p1y, float p2x, float p2y) {
		this(new PointF(p1x, p1y), new PointF(p2x, p2y));
	}

	public BezierInterpolator(PointF p1, PointF p2) {
		solver = new BezierSolver(p1.x, p1.y, p2.x, p2.y);
	}

	@Override
	public float getInterpolation(float time) {
		// Treats time as the curve's x and returns its y; 0.001 is the tolerance on x when
		// searching for the curve parameter.
		return solver.solve(time, 0.001f);
	}
}
