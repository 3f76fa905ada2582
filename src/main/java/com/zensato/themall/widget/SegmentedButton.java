/*
 * Shows a row of equally wide buttons, exactly one of which is drawn with the alternate
 * background. Every button click comes to this view. It finds the button's index, restyles the
 * row, and then passes the index to the outside listener. clearButtons leaves pushedIndex alone,
 * so a rebuilt row keeps the same position pushed.
 */
package com.zensato.themall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyveto.ae.KhalidiyahMall.R;

import java.util.ArrayList;

/**
 * Buttons side by side with one shown as pushed, as VerticalSegment does in a column. A button's
 * index is its position in the order of addButtons.
 */
public class SegmentedButton extends LinearLayout implements View.OnClickListener {

	/**
	 * Starts at 0, so the first button is pushed after the first addButtons. If it is past the
	 * last button, no button is drawn as pushed.
	 */
	int pushedIndex = 0;
	ArrayList<Button> buttons = new ArrayList<Button>();
	private OnClickListenerSegmentedButton mOnClickListenerExternal;

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void clearButtons() {
		removeAllViews();
		buttons.clear();
	}

	public void addButtons(String... titles) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (String title : titles) {
			Button bt = (Button) inflater.inflate(R.layout.vsegbutton, this, false);
			bt.setText(title);
			bt.setOnClickListener(this);
			// A width of 0 with weight 1 splits the row's width equally among all buttons.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			p.setMargins(5, 5, 5, 5);
			addView(bt, p);
			buttons.add(bt);
		}
		// Reapplies the pushed state so the new buttons get their backgrounds and the pushed one
		// stays marked.
		setPushedButtonIndex(pushedIndex);
	}

	@Override
	public void onClick(View v) {
		// The View.OnClickListener is set only on buttons created in addButtons, so indexOf always
		// finds v here.
		int index = buttons.indexOf(v);
		setPushedButtonIndex(index);
		// The row is restyled before the outside listener runs, so that listener already sees the
		// new pushed state.
		if (mOnClickListenerExternal != null)
			mOnClickListenerExternal.onClick(index);
	}

	public void setPushedButtonIndex(int index) {
		int i = 0;
		for (Button bt : buttons) {
			bt.setBackgroundResource(i == index ? R.drawable.bg_button_small_alt : R.drawable.bg_button_small);
			i++;
		}
		pushedIndex = index;
	}

	public interface OnClickListenerSegmentedButton {
		public void onClick(int index);
	}

	/**
	 * Takes the segment interface, not View.OnClickListener. Only one listener is held, and each
	 * call replaces it.
	 */
	public void setOnClickListener(OnClickListenerSegmentedButton l) {
		this.mOnClickListenerExternal = l;
	}
}
