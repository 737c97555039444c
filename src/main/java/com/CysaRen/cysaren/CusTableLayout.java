/*
 * TableLayout that holds one TableChild and delegates table building and refreshing to it.
 * setChild ignores null and calls CreateTable on the new child at once; refresh does nothing until
 * a child has been set.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

//Table的容器 
public class CusTableLayout extends TableLayout {
	private TableChild  mTableChild;
	public CusTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CusTableLayout(Context context) {
		super(context);
	}
	public void setChild(TableChild c){
		if(c != null){
			mTableChild = c;
			mTableChild.CreateTable();
		}
	}
	public TableChild getChild(){
		return mTableChild;
	}
	public void refresh(){
		if(mTableChild != null)
			mTableChild.Refresh();
	}
}
