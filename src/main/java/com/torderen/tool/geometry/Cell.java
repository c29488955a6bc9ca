package com.torderen.tool.geometry;

public class Cell {
	public Cell(Integer first, Integer second) {
		super();
		this.first = first;
		this.second = second;
	}

	public Integer first;
	public Integer second;

	@Override
	public int hashCode() {
		// A null coordinate hashes as 0, so (null, 5) and (0, 5) collide.
		int f = (first == null) ? 0 : first;
		int s = (second == null) ? 0 : second;
		// 71*71 is 5041, so (1, 2) hashes to 5043.
		return f * 71 * 71 + s;
	}
	
	@Override
	public String toString() {
		return "PairInt(" + first + "," + second + ")";
	}

}
