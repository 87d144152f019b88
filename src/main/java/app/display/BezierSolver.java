/*
 * Stores a cubic Bezier with endpoints (0,0) and (1,1) as polynomial coefficients. solve maps an x
 * to a y by first finding the parameter t whose x matches and then sampling y at that t.
 */
package app.display;

public class BezierSolver {
	private float ax;
	private float ay;
	private float bx;
	private float by;
	private float cx;
	private float cy;

	public BezierSolver(float p1x, float p1y, float p2x, float p2y) {
		this.setControlPoints(p1x, p1y, p2x, p2y);
	}

	private float sampleDerivativeX(float t) {
		return ((ax * 3f * t + bx * 2f) * t + cx);
	}

	private float sampleCurveX(float t) {
		return ((ax * t + bx) * t + cx) * t;
	}

	private float sampleCurveY(float t) {
		return ((ay * t + by) * t + cy) * t;
	}

	float solve(float x, float epsilon) {
		return sampleCurveY(solveCurveX(x, epsilon));
	}

	public void setControlPoints(float p1x, float p1y, float p2x, float p2y) {
		// The coefficients satisfy a + b + c = 1, so the curve reaches (1,1) at t = 1; for p1x
		// 0.25 and p2x 0.75, cx is 0.75, bx is 0.75 and ax is -0.5.
		cx = 3f * p1x;
		bx = 3f * (p2x - p1x) - cx;
		ax = 1f - cx - bx;
		cy = 3f * p1y;
		by = 3f * (p2y - p1y) - cy;
		ay = 1f - cy - by;
	}

	// Newton's method first, bisection as fallback
	float solveCurveX(float x, float epsilon) {
		float t0;
		float t1;
		float t2 = x;
		// Newton steps start at t = x and stop early once x(t) is within epsilon, or once the
		// slope is too flat to divide by.
		for (int i = 0; i < 8; i++) {
			t1 = sampleCurveX(t2) - x;
			if (Math.abs(t1) < epsilon)
				return t2;
			float d1 = sampleDerivativeX(t2);
			if (Math.abs(d1) < 1e-6)
				break;
			t2 = t2 - t1 / d1;
		}
		// Bisection over [0,1] clamps any x outside that range and moves toward the side where
		// x(t) falls short, which relies on x(t) rising with t.
		t0 = 0f;
		t1 = 1f;
		t2 = x;
		if (x < t0)
			return t0;
		if (x > t1)
			return t1;
		while (t0 < t1) {
			float x2 = sampleCurveX(t2);
			if (Math.abs(x2 - x) < epsilon)
				return t2;
			if (x > x2) {
				t0 = t2;
			} else {
				t1 = t2;
			}
			t2 = t0 + 0.5f * (t1 - t0);
		}
		return t2;
	}
}
