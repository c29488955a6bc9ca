package com.torderen.tool.geometry;

public class Point {
	public final float posX, posY;
	
	public Point(float x, float y) {
		posX = x;
		posY = y;
	}
	public Point(double x, double y) {
		posX = (float)x;
		posY = (float)y;
	}

	@Override
	public int hashCode() {
		// The hash uses tenths truncated toward zero, so (1.23, 4.56) gives 5041*12 + 45.
		return 71*71*((int)(posX*10))+((int)(posY*10));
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
		// Coordinates are compared truncated to hundredths, so 1.234 and 1.239 are equal.
		if ((int)(posX*100)!=(int)(other.posX*100) || 
				(int)(posY*100)!=(int)(other.posY*100))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Prints one decimal digit, truncated, so 2.57 prints as "2.5".
		return "("+((int)posX)+"."+((int)(Math.abs(posX)*10)%10)+", "+((int)posY)+"."+((int)(Math.abs(posY)*10)%10)+")";
	}

}
