/*
 * An immutable 2D float point whose equality tolerates tiny differences.
 */
package com.torderen.tool.geometry;

public class Point {
	public final float x, y;
	
	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
	public Point(double x, double y) {
		this.x = (float)x;
		this.y = (float)y;
	}

	@Override
	public int hashCode() {
		// The hash truncates to tenths, which is coarser than equality: (1.25, 2.0) hashes to
		// 71*71*12 + 20 = 60512.
		return 71*71*((int)(x*10))+((int)(y*10));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Point))
			return false;
		Point other = (Point) obj;
		// Coordinates are compared truncated to hundredths, so 1.234 and 1.239 are equal while
		// 1.23 and 1.24 are not.
		if ((int)(x*100)!=(int)(other.x*100) || 
				(int)(y*100)!=(int)(other.y*100))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Prints one decimal digit, truncated, so 2.57 prints as "2.5" and -0.57 as "-0.5".
		return "("+(x<0?"-":"")+((int)Math.abs(x))+"."+((int)(Math.abs(x)*10)%10)+", "+(y<0?"-":"")+((int)Math.abs(y))+"."+((int)(Math.abs(y)*10)%10)+")";
	}

}
