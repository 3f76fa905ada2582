/*
 * Turns each cursor row into a plain list item that shows its name column. newView only inflates
 * an empty row, and bindView fills in the text every time CursorAdapter hands that row a cursor
 * position, so recycled rows always show current data.
 */
package com.zensato.themall;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;

/**
 * Category rows; the cursor must contain _id and name columns.
 */
public class CategoryListAdaptor extends CursorAdapter {
	private final LayoutInflater mInflater;

	public CategoryListAdaptor(Context context, Cursor c) {
		// Passing true makes CursorAdapter requery on its own when the cursor reports that its
		// content changed.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(R.id.listItemText);
		text.setText(cursor.getString(cursor.getColumnIndex("name")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.simple_list_item, parent, false);
	}
}
