/*
 * Converts an angle in degrees into a direction vector. A 90-entry lookup table covers one
 * quadrant and is mirrored into the other three, with linear interpolation for fractional degrees.
 * The vector can then be scaled into a point at a given distance, and the class also measures
 * straight-line distance between two points. The float getGradient reduces the angle, takes the
 * whole-degree vector and the next one from the int version, and blends them; getCoordinates
 * builds on that. Every call returns a new PointF, so callers may modify it.
 */
package com.pritario.smartwifi.radarview;

import android.graphics.PointF;

public final class MyMath {

	/**
	 * Ninety (x, y) pairs, one per whole degree from 0 to 89 within a quadrant; getGradient(int)
	 * reads entry degree % 90 and swaps or negates its parts by quadrant.
	 */
	public static PointF[] mGradient = {
			new PointF(0.00000f, 1.00000f),
			new PointF(0.01770f, 0.99980f),
			new PointF(0.03540f, 0.99940f),
			new PointF(0.05310f, 0.99860f),
			new PointF(0.06990f, 0.99760f),
			new PointF(0.08680f, 0.99630f),
			new PointF(0.10490f, 0.99450f),
			new PointF(0.12220f, 0.99250f),
			new PointF(0.13940f, 0.99020f),
			new PointF(0.15670f, 0.98760f),
			new PointF(0.17370f, 0.98450f),
			new PointF(0.19080f, 0.98160f),
			new PointF(0.20840f, 0.97800f),
			new PointF(0.22500f, 0.97440f),
			new PointF(0.24240f, 0.97020f),
			new PointF(0.25800f, 0.96600f),
			new PointF(0.27610f, 0.96110f),
			new PointF(0.29270f, 0.95620f),
			new PointF(0.30940f, 0.95090f),
			new PointF(0.32560f, 0.94550f),
			new PointF(0.34200f, 0.93970f),
			new PointF(0.35880f, 0.93340f),
			new PointF(0.37480f, 0.92710f),
			new PointF(0.39090f, 0.92040f),
			new PointF(0.40670f, 0.91360f),
			new PointF(0.42230f, 0.90640f),
			new PointF(0.43900f, 0.89850f),
			new PointF(0.45410f, 0.89100f),
			new PointF(0.46970f, 0.88280f),
			new PointF(0.48520f, 0.87440f),
			new PointF(0.49980f, 0.86610f),
			new PointF(0.51500f, 0.85720f),
			new PointF(0.52950f, 0.84830f),
			new PointF(0.54450f, 0.83880f),
			new PointF(0.55930f, 0.82900f),
			new PointF(0.57370f, 0.81910f),
			new PointF(0.58780f, 0.80900f),
			new PointF(0.60180f, 0.79870f),
			new PointF(0.61570f, 0.78800f),
			new PointF(0.62920f, 0.77720f),
			new PointF(0.64260f, 0.76620f),
			new PointF(0.65600f, 0.75480f),
			new PointF(0.66900f, 0.74330f),
			new PointF(0.68200f, 0.73140f),
			new PointF(0.69450f, 0.71950f),
			new PointF(0.70710f, 0.70710f),
			new PointF(0.71950f, 0.69450f),
			new PointF(0.73140f, 0.68200f),
			new PointF(0.74330f, 0.66900f),
			new PointF(0.75480f, 0.65600f),
			new PointF(0.76620f, 0.64260f),
			new PointF(0.77720f, 0.62920f),
			new PointF(0.78800f, 0.61570f),
			new PointF(0.79870f, 0.60180f),
			new PointF(0.80900f, 0.58780f),
			new PointF(0.81910f, 0.57370f),
			new PointF(0.82900f, 0.55930f),
			new PointF(0.83880f, 0.54450f),
			new PointF(0.84830f, 0.52950f),
			new PointF(0.85720f, 0.51500f),
			new PointF(0.86610f, 0.49980f),
			new PointF(0.87440f, 0.48520f),
			new PointF(0.88280f, 0.46970f),
			new PointF(0.89100f, 0.45410f),
			new PointF(0.89850f, 0.43900f),
			new PointF(0.90640f, 0.42230f),
			new PointF(0.91360f, 0.40670f),
			new PointF(0.92040f, 0.39090f),
			new PointF(0.92710f, 0.37480f),
			new PointF(0.93340f, 0.35880f),
			new PointF(0.93970f, 0.34200f),
			new PointF(0.94550f, 0.32560f),
			new PointF(0.95090f, 0.30940f),
			new PointF(0.95620f, 0.29270f),
			new PointF(0.96110f, 0.27610f),
			new PointF(0.96600f, 0.25800f),
			new PointF(0.97020f, 0.24240f),
			new PointF(0.97440f, 0.22500f),
			new PointF(0.97800f, 0.20840f),
			new PointF(0.98160f, 0.19080f),
			new PointF(0.98450f, 0.17370f),
			new PointF(0.98760f, 0.15670f),
			new PointF(0.99020f, 0.13940f),
			new PointF(0.99250f, 0.12220f),
			new PointF(0.99450f, 0.10490f),
			new PointF(0.99630f, 0.08680f),
			new PointF(0.99760f, 0.06990f),
			new PointF(0.99860f, 0.05310f),
			new PointF(0.99940f, 0.03540f),
			new PointF(0.99980f, 0.01770f) };

	/**
	 * Interpolates between whole degrees. For 45.5, degree 45 gives (0.7071, -0.7071) and degree
	 * 46 gives (0.7195, -0.6945), so the result is about (0.7133, -0.7008). At 359.5 the next
	 * degree is 360, which the int version wraps to 0.
	 */
	public static PointF getGradient(float degree) {
		degree = degree % 360.f;
		int idegree = (int) degree;
		PointF point = getGradient(idegree);

		float decimalPart = degree - idegree;
		// Whole angles skip the blend, and so do negative ones, which keep only their truncated
		// whole degree.
		if (decimalPart > 0.f) {
			PointF next = getGradient(idegree + 1);
			point.x = point.x + (next.x - point.x) * decimalPart;
			point.y = point.y + (next.y - point.y) * decimalPart;
		}

		return point;
	}

	/**
	 * 0 gives (0, -1), 90 gives (1, 0), 180 gives (0, 1) and 270 gives (-1, 0), so angles turn
	 * clockwise when y grows downward. A negative result of % 360 matches no branch and returns
	 * (0, 0).
	 */
	public static PointF getGradient(int degree) {
		PointF point = new PointF();
		int idegree = degree % 360;
		int pos = idegree % 90;
		
		if (idegree >= 0 && idegree < 90) {
			point.x = mGradient[pos].x;
			point.y = mGradient[pos].y * -1;
		} else if (idegree >= 90 && idegree < 180) {
			point.x = mGradient[pos].y;
			point.y = mGradient[pos].x;
		} else if (idegree >= 180 && idegree < 270) {
			point.x = mGradient[pos].x * -1;
			point.y = mGradient[pos].y;
		} else if (idegree >= 270 && idegree < 360) {
			point.x = mGradient[pos].y * -1;
			point.y = mGradient[pos].x * -1;
		}
		
		return point;
	}

	/**
	 * Scales the direction by length, so length 100 at 90 degrees gives (100, 0).
	 */
	public static PointF getCoordinates(float length, float degree) {
		PointF point = getGradient(degree);
		point.x *= length;
		point.y *= length;
		return point;
	}

	/**
	 * Straight-line distance; this overload does the arithmetic in float and casts the square root
	 * back to float.
	 */
	public static float calcDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}
	
	public static double calcDistance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}

}
