/*
 * Builds a TableLayout from a list of rows of cells, turning each cell into a TextView, a Button
 * wrapped in a RelativeLayout, or an ImageView, and later updates those same views in place.
 * CreateTable must run first: it rebuilds the table and records each cell view, row by row, in
 * childViews. Refresh then reads childViews back by flat index to update text, colour, visibility
 * and images without recreating views. Each button carries a "row-col" tag and uses this object as
 * its click listener, which routes a click to the listener stored on the matching cell; bColor
 * paints the rows and fColor the cells.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TableChild implements View.OnClickListener {
	
	private Context context;
	private TableLayout table;
	private List<TableRowCells> tableContents;
	/**
	 * Cell views in creation order, row by row; for a button the Button itself is stored rather
	 * than its RelativeLayout wrapper, so Refresh can cast it back to Button.
	 */
	private List<View> childViews;
	private int fColor,bColor;
	
	public TableChild(Context mContext, TableLayout layout,
			List<TableRowCells> contents,int bColor,int fColor) {
		context = mContext;
		table = layout;
		tableContents = contents;
		this.bColor = bColor;
		this.fColor = fColor;
	}

	public void CreateTable() {
		if(context == null || table == null || tableContents == null) {
			return;
		}
		// Clearing both the table and childViews lets CreateTable be called again to rebuild from
		// scratch while keeping childViews indexes aligned with the new views.
		table.removeAllViews();
		if(childViews == null) {
			childViews = new ArrayList<View>();
		}
		childViews.clear();
		LayoutParams talbeRowLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRowCells mCells;
		TableCell mCell;
		int n = tableContents.size();
		for (int i = 0; i < n; i++) {
			mCells = tableContents.get(i);
			TableRow tableRow = new TableRow(context);
			tableRow.setLayoutParams(talbeRowLayoutParams);
			tableRow.setGravity(Gravity.CENTER);
			tableRow.setBackgroundColor(bColor);
			int m = mCells.getSize();
			for (int j = 0; j < m; j++) {
				mCell = mCells.getCell(j);
				// cell types: 0 text, 1 button, 2 image
				switch(mCell.cellType) {
				case TableCell.STRING:
					TextView mTextView = getTextView(mCell.getString(context), mCell.textColor, i, j);
					tableRow.addView(mTextView);
					childViews.add(mTextView);
					break;
				case TableCell.BUTTON:
					Button mButton = getButtonLayout(mCell.getString(context), mCell.textColor, i, j);
					// The row receives the button's RelativeLayout parent, set up in
					// getButtonLayout, so the wrapper supplies the cell background, margins and
					// minimum size.
					tableRow.addView((RelativeLayout)mButton.getParent());
					childViews.add(mButton);
					break;
				case TableCell.IMAGE:
					ImageView mImageView = getImageView(mCell.resId, i, j);
					tableRow.addView(mImageView);
					childViews.add(mImageView);
					break;
				}
			}
			table.addView(tableRow);
		}
		
	}
	
	/**
	 * Requires an earlier CreateTable (childViews non-null) and a row and cell layout unchanged
	 * since then, so each saved view still lines up with its cell; a saved view whose class does
	 * not match the cell type is left alone.
	 */
	public void Refresh() {
		if(context == null || table == null || tableContents == null || childViews == null) {
			return;
		}
		TableRowCells mCells;
		TableCell mCell;
		int n = tableContents.size();
		for (int i = 0; i < n; i++) {
			mCells = tableContents.get(i);
			int m = mCells.getSize();
			for (int j = 0; j < m; j++) {
				mCell = mCells.getCell(j);
				// The flat index i*m+j matches creation order only when every row holds m cells;
				// e.g. with 3 cells per row, row 1 column 2 reads entry 5.
				View savedView = childViews.get(i*m+j);
				switch(mCell.cellType) {
				case TableCell.STRING:
					if(savedView instanceof TextView) {
						TextView mTextView = (TextView)savedView;
						mTextView.setText(mCell.getString(context));
						mTextView.setTextColor(mCell.textColor);
					}
					break;
				case TableCell.BUTTON:
					if(savedView instanceof Button) {
						Button mButton = (Button)savedView;
						String btnStr = mCell.getString(context);
						mButton.setText(btnStr);
						mButton.setTextColor(mCell.textColor);
						
						if(btnStr.equals("")) {
							mButton.setVisibility(View.INVISIBLE);
						}else {
							mButton.setVisibility(View.VISIBLE);
						}
						// The label length may have changed, so the wrapper's minimum size is
						// recomputed; an empty label shrinks it to the margins alone.
						setBtnParentMinRect(mButton);
					}
					break;
				case TableCell.IMAGE:
					if(savedView instanceof ImageView) {
						ImageView mImageView = (ImageView)savedView;
						mImageView.setImageResource(mCell.resId);
					}
					break;
				}
			}
		}
	}
	
	private TextView getTextView(String content,int textColor,int row,int col) {
        TextView  text = new TextView(context);
        // A null content string is shown as an empty cell.
        text.setText(content == null ? "":content);
        text.setTextSize(18);
        text.setPadding(10, 10, 10, 10);
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(getContentLayoutParams(row, col));
        text.setTextColor(textColor);
        text.setBackgroundColor(fColor);
        return text;
	}
	
	private Button getButtonLayout(String text,int textColor,int row,int col) {
		// The RelativeLayout is the actual table cell with fColor background and cell margins; the
		// button fills its width minus 5-pixel margins and is centred inside it.
		RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(getContentLayoutParams(row, col));
        rl.setBackgroundColor(fColor);
        Button bt = new Button(context);
        if(text == null) {
        	text = "";
        }
        bt.setText(text);
        // An empty label makes the button invisible while its wrapper stays in the row, keeping
        // the cell in place.
        if(text.equals("")) {
        	bt.setVisibility(View.INVISIBLE);
        }else {
        	bt.setVisibility(View.VISIBLE);
        }
        bt.setTextSize(18);
        bt.setBackgroundResource(R.drawable.btn_bg_a);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        bt.setSingleLine();
        bt.setLayoutParams(params);
        bt.setGravity(Gravity.CENTER);
        bt.setTextColor(textColor);
        bt.setPadding(8, 8, 8, 8);
        bt.setOnClickListener(this);
        // tag "row-col" is parsed back in onClick
        bt.setTag(row+"-"+col);
        rl.addView(bt);
        // Must follow rl.addView, because setBtnParentMinRect reads the button's parent.
        setBtnParentMinRect(bt);
        return bt;
	}
	
	/**
	 * The minimum size is the label's pixel bounds plus the button's paddings, or 0 by 0 for an
	 * empty label; e.g. text 40 pixels wide with 8-pixel side paddings gives 56.
	 */
	private CellBtnLayoutRect getBtnMinRect(Button bt) {
		Rect rect = new Rect();
		int paddingsH = bt.getPaddingLeft()+bt.getPaddingRight();
		int paddingsV = bt.getPaddingTop()+bt.getPaddingBottom();
		
		CellBtnLayoutRect minRect;
		String text = bt.getText().toString();
		if(text == null) {
			text = "";
		}
		if(text.equals("")) {
			minRect = new CellBtnLayoutRect();
		}else {
			
			bt.getPaint().getTextBounds(text, 0, text.length(), rect);
			minRect = new CellBtnLayoutRect(rect.width()+paddingsH, rect.height()+paddingsV);
		}
		return minRect;
	}
	
	/**
	 * Sets the wrapper's minimum size to the button's minimum plus its margins, e.g. 56 + 5 + 5 =
	 * 66 wide; relies on the RelativeLayout parent and RelativeLayout.LayoutParams set up in
	 * getButtonLayout.
	 */
	private void setBtnParentMinRect(Button bt) {
		RelativeLayout rl = (RelativeLayout)bt.getParent();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bt.getLayoutParams();
		int marginH = params.leftMargin+params.rightMargin;
		int marginV = params.topMargin+params.bottomMargin;
		CellBtnLayoutRect rect = getBtnMinRect(bt);
		rl.setMinimumWidth(rect.getWidth()+marginH);
		rl.setMinimumHeight(rect.getHeight()+marginV);
	}
	
	private ImageView getImageView(int id,int row,int col) {
        ImageView  image = new ImageView(context);
        image.setImageResource(id);
        image.setPadding(10, 0, 10, 0);
        image.setLayoutParams(getContentLayoutParams(row, col));
        image.setBackgroundColor(fColor);
        return image;
	}
	
	private android.widget.TableRow.LayoutParams getContentLayoutParams(int row,int col) {
		android.widget.TableRow.LayoutParams tp = new android.widget.TableRow.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Every cell has 1-pixel right and bottom margins, and only the first column or first row
        // adds a left or top one, so the row's bColor shows through as single one-pixel lines
        // around and between cells.
        tp.setMargins(col==0?1:0, row==0?1:0, 1, 1);
        return tp;
	}
	
	/**
	 * Returns null when there is no content list or the row is past the end.
	 */
	public TableRowCells getTalbleRowCells(int row) {
		if(tableContents == null || row >= tableContents.size()) {
			return null;
		}
		return tableContents.get(row);
	}
	
	/**
	 * Null when the row or cell is missing or the cell has no listener.
	 */
	private OnTableCellClickListener getOnTableCellClickListener(int row,int col) {
		TableRowCells cells = getTalbleRowCells(row);
		OnTableCellClickListener l = null;
		if(cells != null) {
			TableCell cell = cells.getCell(col);
			if(cell != null) {
				l = cell.onclick;
			}
		}
		return l;
	}

	@Override
	public void onClick(View v) {
		// Buttons built in getButtonLayout are the only views this class registers with, each
		// tagged "row-col"; e.g. "2-0" parses to row 2, column 0.
		String row_col = (String)v.getTag();
		int indexSpac = row_col.indexOf('-');
		int row = Integer.parseInt(row_col.substring(0,indexSpac));
		int col = Integer.parseInt(row_col.substring(indexSpac+1,row_col.length()));
		OnTableCellClickListener l = getOnTableCellClickListener(row, col);
		if(l != null) {
			l.onClick(v, row, col);
		}
	}
	
	/**
	 * Width and height pair returned by getBtnMinRect; the no-argument form means 0 by 0 for an
	 * empty label.
	 */
	private class CellBtnLayoutRect {
		private int width,height;
		
		public CellBtnLayoutRect(int w,int h) {
			width = w;
			height = h;
		}
		
		public CellBtnLayoutRect() {
			this(0,0);
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
	}
}
