/*
 * A row and column pair used as a hash key; either value may be null.
 */
package com.torderen.tool.geometry;

import java.util.Objects;

public class Cell {
	public Cell(Integer row, Integer col) {
		super();
		this.row = row;
		this.col = col;
	}

	public Integer row;
	public Integer col;

	@Override
	public int hashCode() {
		int f = (row == null) ? 0 : row;
		int s = (col == null) ? 0 : col;
		// Null counts as 0, so (1, 2) hashes to 5043. Cell(null, 0) and Cell(0, 0) share a hash
		// but are not equal.
		return f * 71 * 71 + s;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Cell && Objects.equals(row, ((Cell) other).row) && Objects.equals(col, ((Cell) other).col);
	}
	
	@Override
	public String toString() {
		return "PairInt(" + row + "," + col + ")";
	}

}
