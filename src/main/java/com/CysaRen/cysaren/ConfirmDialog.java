/*
 * Builds and shows the app's dialogs through one shared instance created on first use. One kind
 * shows a message under the app_notify title with optional positive and negative buttons. The
 * other lists strings and reports the tapped row to the caller's listener. Neither dismisses
 * itself on a tap: each method returns the shown Dialog so the listener can close it.
 * setListViewHeightBasedOnChildren sizes a list to fit its first rows.
 */
package com.CysaRen.cysaren;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ConfirmDialog {
    /**
     * Created lazily by getInstance; the class keeps no other state.
     */
    private static ConfirmDialog instance;

    private ConfirmDialog() {
    }

    public static ConfirmDialog getInstance() {
        if (instance == null) {
            instance = new ConfirmDialog();
        }
        return instance;
    }

    /**
     * Resolves the string resource ids; an id of zero or less leaves that text null, which hides
     * the matching button in the String overload.
     */
    public Dialog ShowDialog(Context context, int msg, int pStr, View.OnClickListener posListener, int nStr, View.OnClickListener negListener) {
        String message = null;
        String positive = null;
        String negative = null;

        if (msg > 0) {
            message = context.getString(msg);
        }
        if (pStr > 0) {
            positive = context.getString(pStr);
        }
        if (nStr > 0) {
            negative = context.getString(nStr);
        }
        return ShowDialog(context, message, positive, posListener, negative, negListener);
    }

    public Dialog ShowDialog(Context context, String msg, String pStr, View.OnClickListener posListener, String nStr, View.OnClickListener negListener) {
        View diaView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_2, null);
        Dialog zDialog = new Dialog(context, R.style.Dialog);
        ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zDialog.setCanceledOnTouchOutside(false);
        zDialog.addContentView(diaView, dialogParams);
        TextView diaTitle = (TextView) diaView.findViewById(R.id.title);
        TextView diaMsg = (TextView) diaView.findViewById(R.id.message);
        Button diaPosBtn = (Button) diaView.findViewById(R.id.positiveButton);
        Button diaNegBtn = (Button) diaView.findViewById(R.id.negativeButton);

        diaTitle.setText(R.string.app_notify);
        diaMsg.setText(msg);
        // A button is shown only when its label is non-null; otherwise it is set to GONE, so a
        // one-button dialog leaves no space for the other.
        if (pStr != null) {
            diaPosBtn.setVisibility(View.VISIBLE);
            diaPosBtn.setText(pStr);
            diaPosBtn.setOnClickListener(posListener);
        } else {
            diaPosBtn.setVisibility(View.GONE);
        }
        if (nStr != null) {
            diaNegBtn.setVisibility(View.VISIBLE);
            diaNegBtn.setText(nStr);
            diaNegBtn.setOnClickListener(negListener);
        } else {
            diaNegBtn.setVisibility(View.GONE);
        }

        zDialog.show();

        return zDialog;
    }

    /**
     * Shows a titled list of strings; the cancel listener runs when the dialog is cancelled, since
     * touches outside it are ignored.
     */
    public Dialog ShowTestConditionSelectDialog(Context context, int msg, List<String> list, AdapterView.OnItemClickListener itemClick, DialogInterface.OnCancelListener listener) {
        View diaView = LayoutInflater.from(context).inflate(R.layout.list_dialog, null);
        Dialog zDialog = new Dialog(context, R.style.Dialog);
        ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        zDialog.setCanceledOnTouchOutside(false);
        zDialog.addContentView(diaView, dialogParams);
        zDialog.setOnCancelListener(listener);
        TextView diaTitle = (TextView) diaView.findViewById(R.id.title);
        diaTitle.setText(msg);

        ListView listView = (ListView) diaView.findViewById(R.id.formcustomspinner_list);
        listView.setAdapter(new TestConditionListAdapter(context, list));
        listView.setOnItemClickListener(itemClick);

        zDialog.show();

        return zDialog;
    }

    /**
     * Same list dialog, with no cancel listener.
     */
    public Dialog ShowTestConditionSelectDialog(Context context, int msg, List<String> list, AdapterView.OnItemClickListener itemClick) {
        return ShowTestConditionSelectDialog(context, msg, list, itemClick, null);
    }

    /**
     * Sets a fixed list height that shows at most six whole rows plus half of the seventh, as a
     * hint that more rows follow. Ten rows of 40 pixels with 1-pixel dividers and no padding give
     * 6 × 40 + 20 + 6 × 1 = 266. Returns without any change when the list has no adapter.
     */
    public void setListViewHeightBasedOnChildren(ListView lv) {
        int totalitem, totalHeight = 0;
        BaseAdapter listAdapter = (BaseAdapter) lv.getAdapter();

        if (listAdapter == null) {
            return;
        }

        totalitem = listAdapter.getCount();
        for (int i = 0; i < totalitem && i < 6; i++) {
            // Passing a null convertView inflates a fresh row for each measurement; measure(0, 0)
            // asks for the row's unconstrained size.
            View listItem = listAdapter.getView(i, null, lv);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        if (totalitem > 6) {
            View listItem = listAdapter.getView(6, null, lv);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() / 2;
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Dividers sit between the counted rows, so there is one fewer divider than rows, with the
        // half row counted as a row.
        params.height = totalHeight + (lv.getDividerHeight() * (Math.min(totalitem, 7) - 1));
        params.height += lv.getPaddingTop() + lv.getPaddingBottom();
        lv.setLayoutParams(params);
    }

    /**
     * Adapter over the caller's list of strings, each shown in a testcondition_item row.
     */
    private class TestConditionListAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;
        private List<String> conditions;

        public TestConditionListAdapter(Context context, List<String> items) {
            mContext = context;
            conditions = items;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return conditions != null ? conditions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the string at position, or the Integer 0 when the list is null.
            return conditions != null ? conditions.get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            listHolder mListHolder = null;

            // Row views are recycled: a new row stores its holder in the view tag, so later reuse
            // skips the findViewById lookup.
            if (convertView == null) {
                mListHolder = new listHolder();
                convertView = mInflater.inflate(R.layout.testcondition_item, parent, false);
                mListHolder.body = (TextView) convertView.findViewById(R.id.textBody);
                convertView.setTag(mListHolder);
            } else {
                mListHolder = (listHolder) convertView.getTag();
            }
            mListHolder.body.setText(conditions.get(position));
            return convertView;
        }
    }

    /**
     * Caches a row's text view in that row's tag.
     */
    private class listHolder {
        public TextView body;
    }
}
