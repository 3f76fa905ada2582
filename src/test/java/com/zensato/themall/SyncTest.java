/*
 * The tests check what the main screen's start leaves in the local mall database. After a first
 * start, every table holds the seeded row counts, and hidden or expired records are left out. A
 * first start with the backend stopped leaves no database and closes the main screen once its
 * error dialog is dismissed. A second start applies the changes made on the backend in between.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.cyveto.ae.KhalidiyahMall.R;
import com.zensato.themall.helpers.Store;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * First start and later start of the main screen: the database is built from the backend, then
 * kept up to date with ?updated=.
 */
public class SyncTest extends MallTestBase {

	/**
	 * The query must return at least one row. The first column of the first row is read without
	 * checking moveToFirst's result, so this suits select count(*).
	 */
	static int count(String query) {
		Cursor rows = TheMallApplication.getInstance().getCurrentMallDatabase().rawQuery(query, null);
		rows.moveToFirst();
		int n = rows.getInt(0);
		rows.close();
		return n;
	}

	@Test
	public void firstStartFillsEveryTableAndShowsTheMenu() throws Exception {
		TheMallActivity main = startMall();

		assertTrue(TheMallApplication.getInstance().isDatabaseExists(1));
		assertEquals(1, count("select count(*) from mall_mall where name='Palm Court Mall'"));
		assertEquals(2, count("select count(*) from mall_floor"));
		assertEquals(4, count("select count(*) from mall_category"));
		assertEquals(3, count("select count(*) from mall_brand"));
		assertEquals(3, count("select count(*) from mall_facilitytype"));
		assertEquals(4, count("select count(*) from mall_facility"));
		// hidden store 7, expired and hidden events, offers and contests are not kept
		assertEquals(6, count("select count(*) from mall_store"));
		assertEquals(0, count("select count(*) from mall_store where dbid=7"));
		assertEquals(2, count("select count(*) from latest_event"));
		assertEquals(4, count("select count(*) from latest_offer"));
		assertEquals(2, count("select count(*) from contest_contest"));
		assertEquals("Entertainment", Store.getCategories(1, TheMallApplication.getInstance().getCurrentMallDatabase()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.offers_button).getVisibility());
	}

	@Test
	public void firstStartWithTheBackendDownShowsTheErrorAndCloses() throws Exception {
		backend.stop();
		backend = null;
		final TheMallActivity main = Robolectric.buildActivity(TheMallActivity.class).setup().get();
		// The error dialog is not there when setup() returns, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.init_error), shadowOf(error).getMessage().toString());
		assertFalse(TheMallApplication.getInstance().isDatabaseExists(1));
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets the button's work run, so the screen is finishing before
		// isFinishing is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void laterStartAppliesChangesAndDropsHiddenOrExpiredRecords() throws Exception {
		// The first start builds the database, and finishing it lets the second startMall run as a
		// later start.
		startMall().finish();
		backend.update("stores", 6, "visible", false);
		backend.update("stores", 1, "name", "Fun Zone Plus");
		backend.update("offers", 1, "end_time", "2020-01-01 00:00:00");
		backend.update("events", 1, "visible", false);
		backend.update("contests", 1, "visible", false);

		startMall();

		SQLiteDatabase db = TheMallApplication.getInstance().getCurrentMallDatabase();
		assertNotNull(Store.getStoreFromDb(db, 5));
		// Store 6 was made invisible on the backend, so the later start deletes it, while store 5
		// is kept.
		assertEquals(null, Store.getStoreFromDb(db, 6));
		assertEquals("Fun Zone Plus", Store.getStoreFromDb(db, 1).name);
		assertEquals(0, count("select count(*) from latest_offer where dbid=1"));
		assertEquals(0, count("select count(*) from latest_event where dbid=1"));
		assertEquals(0, count("select count(*) from contest_contest where dbid=1"));
		// Four offers were kept before. Offer 1 now has an end time in the past, so 4 - 1 = 3
		// remain.
		assertEquals(3, count("select count(*) from latest_offer"));
	}
}
