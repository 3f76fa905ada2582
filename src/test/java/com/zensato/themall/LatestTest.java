/*
 * Tests that walk from the main menu into the offer, event and contest lists and their detail
 * screens. They check the synced test data and the backend's counts of views, likes, shares and
 * contest answers. Helpers build the screen the app fired, lay out a list's rows by idling the
 * main looper before reading them, and poll until text or an image arrives from background work.
 * Login goes through the real login screen, after which screens that were already open act again
 * without being rebuilt.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Offers, events and contests from the main menu of a synced mall, with likes and sharing on
 * their screens.
 */
public class LatestTest extends MallTestBase {

	/** Builds the screen the activity started last, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Taps the view with that id and builds the screen the tap must have started.
	 */
	static <T extends Activity> T tap(Activity from, int button, Class<T> type) {
		from.findViewById(button).performClick();
		return next(from, type);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// Searches from the window's decor view, so title-bar views can be read as well as content
		// views.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The list's row as laid out on screen. */
	static View row(ListView list, int position) {
		// Idling lets layout create the rows. getChildAt counts only rows on screen, so position
		// must be within the visible ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(position);
	}

	static <T extends Activity> T open(ListView list, int position, Class<T> type) {
		// Lays the rows out first, so the item click has a child view to act on.
		row(list, position);
		shadowOf(list).performItemClick(position);
		// The list's context is the activity that holds it, and that activity is the one that
		// starts the next screen.
		return next((Activity) list.getContext(), type);
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.customList);
	}

	static void waitForText(final Activity screen, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isShown also needs every parent to be visible, so text inside a hidden section
				// does not end the wait.
				return text(screen, id).equals(text) && screen.findViewById(id).isShown();
			}
		});
	}

	static void waitForImage(final View parent, final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the image view holds a BitmapDrawable; any other drawable type, or
				// none, keeps the wait going.
				return ((ImageView) parent.findViewById(id)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void offersListByCategoryAndSearchOpenAnOffer() throws Exception {
		OfferListActivity offers = tap(startMall(), R.id.offers_button, OfferListActivity.class);
		ListView list = (ListView) offers.findViewById(R.id.offerList);
		// Four offers: row 0 is offer 4, and row 3 is offer 1.
		assertEquals(4, list.getCount());
		assertEquals(4, list.getItemIdAtPosition(0));
		assertEquals(1, list.getItemIdAtPosition(3));
		View first = row(list, 0);
		assertEquals("Headphones at half price", text(first, R.id.listItemTitle));
		assertEquals("Gadget Hub", text(first, R.id.listItemSubtitle));
		waitForImage(first, R.id.listItemImage);

		// By category: Dining, Electronics and Fashion have offers; Fashion has offer 1 only
		ViewGroup segments = (ViewGroup) offers.findViewById(R.id.offerSegmented);
		// Segment 1 switches the same list view to categories, and segment 0 switches it back to
		// all offers.
		segments.getChildAt(1).performClick();
		assertEquals(3, list.getCount());
		assertEquals("Fashion", text(row(list, 2), R.id.listItemText));
		FilteredOfferListActivity fashion = open(list, 2, FilteredOfferListActivity.class);
		assertEquals("Fashion", text(fashion, R.id.title_text));
		// The filtered screen lists only the chosen category's offers, here just offer 1.
		assertEquals(1, list(fashion).getCount());
		assertEquals(1, list(fashion).getItemIdAtPosition(0));
		segments.getChildAt(0).performClick();
		assertEquals(4, list.getCount());

		// search by tag, headline or store name as the user types, and back
		View search = offers.getWindow().findViewById(R.id.right_button);
		search.performClick();
		assertEquals(View.VISIBLE, offers.findViewById(R.id.offerSearchBox).getVisibility());
		assertEquals(View.GONE, offers.findViewById(R.id.offerSegmentBox).getVisibility());
		EditText box = (EditText) offers.findViewById(R.id.offerSearch);
		// The list filters on every change of text: "sale" matches two offers, and lowercase
		// "gadget" still finds the offer whose store is Gadget Hub.
		box.setText("sale");
		assertEquals(2, list.getCount());
		box.setText("coffee free");
		assertEquals(2, list.getItemIdAtPosition(0));
		box.setText("gadget");
		assertEquals(1, list.getCount());
		assertEquals(4, list.getItemIdAtPosition(0));
		// A second tap on the same button closes search and brings back the segments and the full
		// list.
		search.performClick();
		assertEquals(View.GONE, offers.findViewById(R.id.offerSearchBox).getVisibility());
		assertEquals(View.VISIBLE, offers.findViewById(R.id.offerSegmentBox).getVisibility());
		assertEquals(4, list.getCount());

		OfferActivity offer = open(list, 3, OfferActivity.class);
		assertEquals("20% off all dresses", text(offer, R.id.latestHeadline));
		assertEquals("On every dress in the store, while stocks last.", text(offer, R.id.latestDescription));
		assertEquals("Start Date:\n01 Jan 2024", text(offer, R.id.latestTimings));
		waitForImage(offer.getWindow().getDecorView(), R.id.latestImage);
		assertEquals(View.GONE, offer.findViewById(R.id.latestParticipate).getVisibility());
		// Go to store opens store 5, the store this offer belongs to.
		assertEquals(5, tap(offer, R.id.latestGotoStore, StoreActivity.class).mStore.dbid);
		// offer 3 has no store
		assertEquals(View.GONE, open(list, 1, OfferActivity.class).findViewById(R.id.latestGotoStore).getVisibility());
	}

	@Test
	public void eventsListWithOneDateOrARangeAndTheEventTiming() throws Exception {
		ListView list = list(tap(startMall(), R.id.events_button, EventListActivity.class));
		assertEquals(2, list.getCount());
		assertEquals("Summer Games Festival", text(row(list, 0), R.id.listItemTitle));
		// In the list, a date range is one line joined by " - ". On the detail screen it takes
		// three lines with "to" between the dates. A one-day event adds its time range on a second
		// line.
		assertEquals("01 Jun 2024 - 31 Aug 2030", text(row(list, 0), R.id.listItemSubtitle));
		assertEquals("15 May 2030", text(row(list, 1), R.id.listItemSubtitle));
		assertEquals("01 Jun 2024\nto\n31 Aug 2030", text(open(list, 0, EventActivity.class), R.id.latestTimings));
		EventActivity day = open(list, 1, EventActivity.class);
		assertEquals("Live Music Night", text(day, R.id.latestHeadline));
		assertEquals("15 May 2030\n7:00 PM - 11:00 PM", text(day, R.id.latestTimings));
	}

	/** Logs in through the login screen the activity started last, as a user would. */
	static void logIn(Activity from) throws Exception {
		LoginActivity login = next(from, LoginActivity.class);
		((EditText) login.findViewById(R.id.loginEmail)).setText("sara@example.com");
		((EditText) login.findViewById(R.id.loginPassword)).setText("sara1234");
		// Waits only for the session to exist, not for the login alert, which is left showing.
		login.findViewById(R.id.loginLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !TheMallApplication.isSessionExpired();
			}
		});
	}

	@Test
	public void contestsAnswerOnceLoggedInAndTheListTagsThem() throws Exception {
		TheMallActivity main = startMall();
		StoreActivity cinema = Robolectric.buildActivity(StoreActivity.class,
				new Intent().putExtra("storeDbid", 2L)).setup().get();
		// A store's contest list holds only that store's contests: one for store 2, out of the
		// mall's two.
		assertEquals(1, list(tap(cinema, R.id.storeContests, ContestListActivity.class)).getCount());
		ListView list = list(tap(main, R.id.contests_button, ContestListActivity.class));
		assertEquals(2, list.getCount());
		// The first contest has no tag because nobody has answered it yet.
		assertNull(((ImageView) row(list, 0).findViewById(R.id.listItemTag1)).getDrawable());
		ContestActivity contest = open(list, 0, ContestActivity.class);
		assertEquals("Win a night at the movies", text(contest, R.id.latestHeadline));
		MCQuestionActivity question = tap(contest, R.id.latestParticipate, MCQuestionActivity.class);
		// A second question screen from the same contest screen is kept open so it can try to
		// answer again later.
		MCQuestionActivity again = tap(contest, R.id.latestParticipate, MCQuestionActivity.class);
		assertEquals("Which planet is known as the Red Planet?", text(question, R.id.mcqQuestion));
		assertEquals("Venus", text(question, R.id.mcqChoice1));
		assertEquals("Saturn", text(question, R.id.mcqChoice4));

		question.findViewById(R.id.mcqChoice3).performClick();
		question.findViewById(R.id.mcqSubmit).performClick();
		// Submitting while logged out leads to login. Afterwards the same question screen submits
		// again, with choice 3 still selected.
		logIn(question);
		question.findViewById(R.id.mcqSubmit).performClick();
		waitForText(question, R.id.mcqSuccess, question.getString(R.string.participation_success));
		// participations() maps a contest to each user's chosen answer, stored as the choice's
		// text.
		assertEquals("Jupiter", backend.participations().get(1).get("sara@example.com"));
		// the second screen, opened before the answer, still offers Submit
		again.findViewById(R.id.mcqSubmit).performClick();
		// The backend refuses a second answer from the same user, and the screen that was still
		// open shows that refusal.
		waitForText(again, R.id.mcqSuccess, question.getString(R.string.already_participated));

		list = list(tap(main, R.id.contests_button, ContestListActivity.class));
		// The reopened list tags the answered contest and only that one.
		assertNotNull(((ImageView) row(list, 0).findViewById(R.id.listItemTag1)).getDrawable());
		assertNull(((ImageView) row(list, 1).findViewById(R.id.listItemTag1)).getDrawable());
	}

	@Test
	public void aRequestFailingWithoutAMessageEndsTheLikeAndTheAnswerWithAnError() throws Exception {
		startMall();
		final MCQuestionActivity question = Robolectric.buildActivity(MCQuestionActivity.class,
				new Intent().putExtra("contestDbid", 1L)).setup().get();
		question.findViewById(R.id.mcqSubmit).performClick();
		// Submitting without a session opens login, which logIn then completes.
		logIn(question);
		// From here on every request throws an IOException with no message before anything is
		// sent.
		TheMallApplication.getInstance().getHttpClient().addRequestInterceptor((request, context) -> {
			throw new IOException();
		});
		OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, new Intent().putExtra("offerDbid", 1L)).setup().get();
		// Loading the like state fails, so the like text shows the error string and the spinner is
		// hidden.
		waitForText(offer, R.id.likeText, offer.getString(R.string.error));
		assertEquals(View.INVISIBLE, offer.findViewById(R.id.likeLoader).getVisibility());
		question.findViewById(R.id.mcqSubmit).performClick();
		// With no message available, the answer screen shows the exception's string form.
		waitForText(question, R.id.mcqSuccess, "java.io.IOException");
		assertEquals(View.GONE, question.findViewById(R.id.mcqProgress).getVisibility());
	}

	@Test
	public void likesOnOfferEventContestAndStoreScreens() throws Exception {
		startMall();
		List<Class<? extends Activity>> types = List.of(OfferActivity.class, EventActivity.class,
				ContestActivity.class, StoreActivity.class);
		String[] extras = { "offerDbid", "eventDbid", "contestDbid", "storeDbid" };
		// Each id goes with the extra at the same index. keys holds the backend's name for each
		// item, used for both page views and likes.
		long[] ids = { 1, 2, 1, 3 };
		String[] keys = { "latest:offer:1", "latest:event:2", "contest:contest:1", "mall:store:3" };
		Activity[] screens = new Activity[4];
		for (int i = 0; i < 4; i++) {
			screens[i] = Robolectric.buildActivity(types.get(i), new Intent().putExtra(extras[i], ids[i])).setup().get();
			// Opening each screen counts exactly one page view for its key.
			waitForText(screens[i], R.id.likeText, screens[i].getString(R.string.first_to_like));
			assertEquals(Integer.valueOf(1), backend.pageViews().get(keys[i]));
			screens[i].findViewById(R.id.likeButton).performClick();
			// The first three screens start login when Like is tapped while logged out. The store
			// screen's login intent is left for logIn below.
			if (i < 3)
				next(screens[i], LoginActivity.class);
		}
		// One login serves all four open screens.
		logIn(screens[3]);
		for (int i = 0; i < 4; i++) {
			View like = screens[i].findViewById(R.id.likeButton);
			like.performClick();
			waitForText(screens[i], R.id.likeText, "1 people like this");
			// Once liked, the button is hidden and the count text reads one.
			assertEquals(View.INVISIBLE, like.getVisibility());
			assertEquals(Set.of("sara@example.com"), backend.likes().get(keys[i]));
		}
	}

	/** Shares the screen's item through other apps and returns the text handed to the chooser. */
	static String shareWithOtherApps(Activity screen) {
		screen.findViewById(R.id.latestShare).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is Facebook, and item 1 shares through other apps.
		assertEquals("Facebook", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(1);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, and its text is what the test returns.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareThroughFacebookOrOtherAppsIsCounted() throws Exception {
		startMall();
		OfferActivity offer = Robolectric.buildActivity(OfferActivity.class,
				new Intent().putExtra("offerDbid", 1L)).setup().get();
		// The share text is the store's name, a dash, then the description.
		assertEquals("Urban Threads - On every dress in the store, while stocks last.", shareWithOtherApps(offer));
		offer.findViewById(R.id.latestShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing Facebook leaves the session valid and opens no screen.
		assertTrue(offer.facebook.isSessionValid());
		assertNull(shadowOf(offer).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two shares are counted for this offer: one through other apps and one through
				// Facebook.
				return Integer.valueOf(2).equals(backend.shares().get("latest:offer:1"));
			}
		});
		// offer 3 has no store, so its text is the description alone
		OfferActivity noStore = Robolectric.buildActivity(OfferActivity.class,
				new Intent().putExtra("offerDbid", 3L)).setup().get();
		assertEquals("Buy a mall gift card of 500 and get 50 more at the service desk.", shareWithOtherApps(noStore));
	}
}
