/*
 * Drives the shopping list screen through its views. add types into the edit field and taps add.
 * rows reads every row as text, with checked rows prefixed by "-". menu long-presses a row and
 * picks a context menu entry by index. Reopening the screen at the end shows that the list
 * outlives the activity.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shopping list: adding, checking off, the context menu and the list kept in its own file.
 */
public class ShoppingListTest extends MallTestBase {

	static ShoppingListActivity open() {
		return Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
	}

	static void add(ShoppingListActivity list, String text) {
		((EditText) list.findViewById(R.id.shoppingEdit)).setText(text);
		list.findViewById(R.id.shoppingAdd).performClick();
	}

	static View row(ShoppingListActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.shoppingList);
		// Idling lets the ListView lay out rows after an adapter change. getChildAt counts only
		// the child views on screen, so a row index matches an adapter position only while all
		// rows fit.
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(position);
	}

	static String rows(ShoppingListActivity list) {
		String all = "";
		for (int i = 0; i < list.adaptor.getCount(); i++) {
			TextView t = (TextView) row(list, i).findViewById(R.id.listItemChecktext);
			boolean struck = (t.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
			// A row's strike-through must agree with its checkbox.
			assertEquals(struck, ((CheckBox) row(list, i).findViewById(R.id.listItemCheckbox)).isChecked());
			all += (struck ? "-" : "") + t.getText() + " ";
		}
		return all.trim();
	}

	/** Long-presses a row and picks an entry of the context menu the list shows. */
	static void menu(ShoppingListActivity list, int position, int entry) {
		ListView lv = (ListView) list.findViewById(R.id.shoppingList);
		assertTrue(lv.showContextMenuForChild(row(list, position)));
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itemsAreAddedCheckedOffDeletedAndKept() throws Exception {
		ShoppingListActivity list = open();
		// Empty text adds nothing.
		add(list, "");
		assertEquals(0, list.adaptor.getCount());
		add(list, "Milk");
		add(list, "Bread");
		add(list, "Eggs");
		add(list, "Tea");
		assertEquals("", list.editor.getText().toString());
		// New items go on top, so the last one added comes first, and the edit field is cleared
		// after each add.
		assertEquals("Tea Eggs Bread Milk", rows(list));

		ListView lv = (ListView) list.findViewById(R.id.shoppingList);
		// A newly checked item moves to the end. Tea goes first, giving "Eggs Bread Milk -Tea",
		// then Eggs, giving the line below.
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(0);
		assertEquals("Bread Milk -Tea -Eggs", rows(list));
		// Unchecking row 3, which holds -Eggs, moves it back to the top.
		shadowOf(lv).performItemClick(3);
		assertEquals("Eggs Bread Milk -Tea", rows(list));

		// Entry 0 deletes the pressed row, here Bread. Entry 1 on row 0 removes the checked Tea
		// and keeps the pressed Eggs, so it clears the checked items.
		menu(list, 1, 0);
		assertEquals("Eggs Milk -Tea", rows(list));
		menu(list, 0, 1);
		assertEquals("Eggs Milk", rows(list));

		// A newly opened screen shows the same items, so the list was stored outside the activity.
		assertEquals("Eggs Milk", rows(open()));
	}
}
