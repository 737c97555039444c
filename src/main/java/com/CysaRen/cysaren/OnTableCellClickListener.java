/*
 * Reports a clicked table cell view with its row and column.
 */
package com.CysaRen.cysaren;

import android.view.View;

interface OnTableCellClickListener {
	public void onClick(View cell, int row, int col);
}
