/*
 * Builds a column of inflated buttons inside a given LinearLayout and keeps one of them
 * highlighted as selected. Clicks are routed through this object, which maps the clicked view to
 * its position, updates the highlight, then reports the position to the listener set with
 * setOnClickListener. That listener must be set before any button is clicked.
 */
package com.zensato.themall.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyveto.ae.KhalidiyahMall.R;

import java.util.ArrayList;

public class VerticalSegment implements View.OnClickListener {

	/**
	 * Starts at 0, but no button is highlighted until setSelectedIndex is called.
	 */
	int selectedIndex = 0;
	LinearLayout layout;
	Context context;
	ArrayList<Button> buttons;
	
	public VerticalSegment(Context ctx, LinearLayout container) {
		layout = container;
		context = ctx;
		buttons = new ArrayList<Button>();
	}
	
	public void addButton(String title) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its layout params come from p below rather than from the
		// layout's root.
		Button bt = (Button) inflater.inflate(R.layout.vsegbutton, null); 
		bt.setText(title);
		bt.setOnClickListener(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(5, 5, 5, 5);
		layout.addView(bt, p);
		buttons.add(bt);
	}
	
	@Override
	public void onClick(View v) {
		// The position follows the order of addButton calls, which matches the child order added
		// to the layout.
		int index = buttons.indexOf(v);
		setSelectedIndex(index);
		mOnClickListenerExternal.onClick(index);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * An index outside 0..size-1, such as -1, gives every button the normal background but is
	 * still stored. With three buttons and index 1, the second gets bg_button_small_alt and the
	 * others bg_button_small.
	 */
	public void setSelectedIndex(int newSelectedIndex) {
		int i = 0;
		for(Button bt : buttons) {
			if (i == newSelectedIndex) {
				bt.setBackgroundResource(R.drawable.bg_button_small_alt);
			} else {
				bt.setBackgroundResource(R.drawable.bg_button_small);
			}
			i++;
		}
		selectedIndex = newSelectedIndex;
	}
	
	public interface OnClickListenerVSegmented {
		public void onClick(int which);
	}
	
	public void setOnClickListener(OnClickListenerVSegmented l) {
		this.mOnClickListenerExternal = l;
	}

	private OnClickListenerVSegmented mOnClickListenerExternal;
}
