/*
 * List adapter that shows each SearchResultItem's text in a single-TextView row. It marks one row
 * as selected or, when nothing is selected, one row as highlighted. Rows are recycled through a
 * ViewHolder kept in the view's tag, and the title typeface is applied only when a row is first
 * inflated.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FontListAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private ArrayList<SearchResultItem> items;
	private Typeface textTypeface;
	private Typeface titleTypeface;
	/**
	 * -1 means no row. The selected row takes priority over the highlighted one.
	 */
	private int selectedPosition;
	private int highlightedPosition;
	
	public FontListAdapter(Context context, ArrayList<SearchResultItem> items, Typeface textTypeface, Typeface titleTypeface) {
    	inflater = LayoutInflater.from(context);
		this.items = items;
		this.textTypeface = textTypeface;
		this.titleTypeface = titleTypeface;
		selectedPosition = -1;
		highlightedPosition = -1;
    }
    
    public void setSelectedPosition(int pos) {
		selectedPosition = pos;
    }
    
    /**
     * Setting a highlight clears the selection, because getView draws the highlight only while
     * selectedPosition is -1.
     */
    public void setHighlightedPosition(int pos) {
		highlightedPosition = pos;
		selectedPosition = -1;
	}

    @Override
    public int getCount() {
    	return items.size();
    }
    
    @Override
    public Object getItem(int position) {
    	return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
    	// Ids are positions, so they do not follow items when the list changes.
    	return position;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
            // The typeface is set only on first inflation; recycled views keep it.
            convertView = inflater.inflate(R.layout.item_font, null);
            holder = new ViewHolder(this);
			holder.textView = (TextView) convertView.findViewById(R.id.item_text);
			holder.textView.setTypeface(titleTypeface);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every branch sets both the background and the text color, because a recycled view keeps
		// whatever state its previous row left.
		if (position == selectedPosition) {
            convertView.setBackgroundResource(R.drawable.list_selector);
            holder.textView.setTextColor(Color.WHITE);
        } else if (selectedPosition == -1 && highlightedPosition == position) {
			convertView.setBackgroundResource(R.drawable.list_highlighted);
			holder.textView.setTextColor(Color.BLACK);
		} else {
            // Resource 0 removes any background.
            convertView.setBackgroundResource(0);
            holder.textView.setTextColor(Color.BLACK);
        }
        SearchResultItem item = items.get(position);
        // The item text goes with textTypeface through CcStudentUtils.createSerifText, and that
        // result, not the raw string, is shown.
        holder.textView.setText(CcStudentUtils.createSerifText(item.text, textTypeface));
		return convertView;
	}

}
