/*
 * Per-row cache of the TextView a FontListAdapter row shows, kept in the row view's tag.
 */
package com.dorlavio.dict.ccstudent;

import android.widget.TextView;

class ViewHolder {
	TextView textView;
	final FontListAdapter adapter;

	ViewHolder(FontListAdapter adapter) {
		this.adapter = adapter;
	}
}
