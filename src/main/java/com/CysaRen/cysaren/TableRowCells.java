/*
 * Wraps one row's list of cells, treating a null list as empty and giving null for columns past
 * the end.
 */
package com.CysaRen.cysaren;

import java.util.List;

class TableRowCells  {
	private List<TableCell> cells;

	public TableRowCells(List<TableCell> cells) {
		this.cells = cells;
	}

	public int getSize() {
		return cells == null ? 0 : cells.size();
	}
	
	public TableCell getCell(int col) {
		return cells == null || col >= cells.size() ? null : cells.get(col);
	}
	
	
}
