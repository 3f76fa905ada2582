/*
 * These tests drive the mall app's store screens the way a user would. Each test starts the main
 * menu with startMall() and taps through to a screen. The static helpers then read back what each
 * screen shows: next() takes the screen the last tap started, texts() reads the rows of a list,
 * and click() and tap() stand in for the user's touches. Screens that load over the network are
 * waited on with waitFor, and results are checked against the seeded backend data, such as stores
 * by name and dbid, and reviews.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;
import com.zensato.themall.helpers.Store;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stores, the store screen, reviews, dining, entertainment and the floor map, from the main menu.
 */
public class StoresTest extends MallTestBase {

	/** Builds the screen the activity started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the oldest start from Robolectric's queue and gives null
		// when nothing was started, which makes the next line throw. So each call checks one
		// start, and tests must call next in the order the screens were opened.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so the returned
		// screen has its views inflated and ready to be looked up.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text of view id in each row of the list (header and footer rows left out). */
	static List<String> texts(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		// Indices in the result are shifted by the header count. For example, with 1 header, 10
		// rows and 1 footer, the adapter holds 12 items and positions 1 to 10 are read, so result
		// index 0 is adapter position 1.
		for (int i = lv.getHeaderViewsCount(); i < a.getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) a.getView(i, null, lv).findViewById(id)).getText().toString());
		return out;
	}

	static void click(ListView lv, int position) {
		// A real row view and the adapter's item id are passed, so the OnItemClickListener gets
		// the same arguments as a tap. The position counts header rows.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
	}

	static void tap(Activity a, int id) {
		// performClick runs the view's listener at once. An id that is not in the current layout
		// throws NullPointerException.
		a.findViewById(id).performClick();
	}

	@Test
	public void storeListByNameByCategoryAndSearchAsTheUserTypes() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.stores_button);
		StoreListActivity list = next(main, StoreListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.storeList);
		// Store rows come in name order, and all six kept stores are listed.
		assertEquals("[Café Aroma, Fun Zone, Gadget Hub, Spice Garden, Star Cinema, Urban Threads]",
				texts(lv, R.id.listItemTitle).toString());
		assertEquals("Dining", texts(lv, R.id.listItemSubtitle).get(0));
		View row = lv.getAdapter().getView(0, null, lv);
		// Row 0 (Café Aroma) carries a tag image and row 1 (Fun Zone) has none, so the tag is set
		// per store and not for every row.
		assertNotNull(((ImageView) row.findViewById(R.id.listItemTag1)).getDrawable());
		row = lv.getAdapter().getView(1, null, lv);
		assertNull(((ImageView) row.findViewById(R.id.listItemTag1)).getDrawable());

		ViewGroup segments = (ViewGroup) list.findViewById(R.id.storeSegmented);
		// Segment 1 fills the same ListView with category rows. Those rows put their text in
		// listItemText, not listItemTitle.
		segments.getChildAt(1).performClick();
		assertEquals("[Dining, Electronics, Entertainment, Fashion]", texts(lv, R.id.listItemText).toString());
		click(lv, 0);
		FilteredStoreListActivity dining = next(list, FilteredStoreListActivity.class);
		assertEquals("Dining", ((TextView) dining.getWindow().findViewById(R.id.title_text)).getText().toString());
		assertEquals("[Café Aroma, Spice Garden]",
				texts((ListView) dining.findViewById(R.id.customList), R.id.listItemTitle).toString());

		// Once search is opened, the rows are stores again, not categories, and the list is
		// filtered each time the text changes.
		list.getWindow().findViewById(R.id.right_button).performClick();
		EditText search = (EditText) list.findViewById(R.id.storeSearch);
		// "coffee" and "nova" find stores whose titles lack those words, so the filter matches
		// more than the name.
		String[][] cases = { { "zone", "[Fun Zone]" }, { "coffee", "[Café Aroma]" },
				{ "fashion", "[Urban Threads]" }, { "nova", "[Gadget Hub]" } };
		for (String[] c : cases) {
			search.setText(c[0]);
			// c[0] is the assertion message, so a failure names the query that went wrong.
			assertEquals(c[0], c[1], texts(lv, R.id.listItemTitle).toString());
		}
		click(lv, 0);
		// The last query, "nova", leaves Gadget Hub in row 0, and its storeDbid is 6.
		// getLongExtra's default of 0 would show that the extra is missing.
		assertEquals(6L, shadowOf(list).getNextStartedActivity().getLongExtra("storeDbid", 0));
	}

	/** Lays out the screen, as Android does after each switch. */
	static void draw() {
		// The paused main looper's clock moves 100 ms forward, which runs posted layout passes and
		// any delayed tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void storeListSwitchesListsWithMoreRowsThanTheScreenHolds() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.stores_button);
		StoreListActivity list = next(main, StoreListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.storeList);
		draw();
		String all = texts(lv, R.id.listItemTitle).toString();
		// A last visible position below the last index proves that at least one row is off screen.
		assertTrue(lv.getLastVisiblePosition() < lv.getCount() - 1);
		ViewGroup segments = (ViewGroup) list.findViewById(R.id.storeSegmented);
		// The loop switches to segments 1 and 2 and back to 0, drawing after each, and the titles
		// must then match the first reading.
		for (int segment : new int[] { 1, 2, 0 }) {
			segments.getChildAt(segment).performClick();
			draw();
		}
		assertEquals(all, texts(lv, R.id.listItemTitle).toString());

		// The steps are: open search, filter to "zone", close search, switch to segment 1, then
		// toggle search again. The assertion at the end expects the full, unfiltered store list.
		View searchButton = list.getWindow().findViewById(R.id.right_button);
		searchButton.performClick();
		draw();
		((EditText) list.findViewById(R.id.storeSearch)).setText("zone");
		draw();
		searchButton.performClick();
		draw();
		segments.getChildAt(1).performClick();
		draw();
		searchButton.performClick();
		draw();
		assertEquals(all, texts(lv, R.id.listItemTitle).toString());
	}

	static int visible(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void storeScreenShowsDetailsRatingButtonsOffersAndNewArrivals() throws Exception {
		TheMallActivity main = startMall();
		// Review 16 is moved to store 5 before any list opens. Store 5 is Urban Threads, row 5 in
		// name order, and its rating of 4 is then fetched.
		backend.update("reviews", 16, "store_id", 5);
		tap(main, R.id.stores_button);
		StoreListActivity list = next(main, StoreListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.storeList);
		click(lv, 5);
		final StoreActivity store = next(list, StoreActivity.class);
		assertEquals("Urban Threads", ((TextView) store.getWindow().findViewById(R.id.title_text)).getText().toString());
		String description = ((TextView) store.findViewById(R.id.storeDescription)).getText().toString();
		// The opening hours follow the description after a blank line.
		assertTrue(description, description.endsWith("\n\nOpening Hours:\n10:00 - 22:00"));
		// The rating and the picture both arrive asynchronously, so the test polls until the
		// rating is 4 and the loading spinner is gone.
		waitFor(() -> ((RatingBar) store.findViewById(R.id.storeRating)).getRating() == 4
				&& visible(store, R.id.storeImageLoading) == View.GONE);
		ImageView image = (ImageView) store.findViewById(R.id.storeImage);
		// The drawable no longer comes from stub_image, so a downloaded picture replaced the
		// placeholder.
		assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.stub_image);
		// The fetched rating is also written back into store 5's database record.
		assertEquals(4, Store.getStoreFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), 5).rating);
		assertEquals(Integer.valueOf(1), backend.pageViews().get("mall:store:5"));

		int[] shown = { R.id.storeCall, R.id.storeCallSep, R.id.storeEmail, R.id.storeEmailSep, R.id.storeWebsite,
				R.id.storeWebsiteSep, R.id.storeFacebook, R.id.storeFacebookSep, R.id.storeTwitter, R.id.storeTwitterSep,
				R.id.storePinterest, R.id.storeOffers };
		for (int id : shown)
			assertEquals(store.getResources().getResourceEntryName(id), View.VISIBLE, visible(store, id));
		int[] hidden = { R.id.storeGooglePlus, R.id.storeGooglePlusSep, R.id.storePinterestSep, R.id.storeYoutube };
		for (int id : hidden)
			assertEquals(store.getResources().getResourceEntryName(id), View.GONE, visible(store, id));
		// INVISIBLE, unlike GONE, keeps the contests button's space in the layout.
		assertEquals(View.INVISIBLE, visible(store, R.id.storeContests));

		tap(store, R.id.storeOffers);
		FilteredOfferListActivity offers = next(store, FilteredOfferListActivity.class);
		assertEquals(1, ((ListView) offers.findViewById(R.id.customList)).getAdapter().getCount());

		tap(store, R.id.storeWhatsNew);
		final NewArrivalListActivity arrivals = next(store, NewArrivalListActivity.class);
		assertEquals("New Arrivals", ((TextView) arrivals.getWindow().findViewById(R.id.title_text)).getText().toString());
		final ListView al = (ListView) arrivals.findViewById(R.id.customList);
		// The arrivals adapter is set only after loading ends, so the test waits for it before
		// reading rows.
		waitFor(() -> al.getAdapter() != null);
		assertEquals("[Linen shirts, Leather sandals]", texts(al, R.id.listItemTitle).toString());
	}

	@Test
	public void entertainmentStoreWithoutReviewsOrArrivalsHeadingAndFavorites() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.entertain_button);
		FilteredStoreListActivity fun = next(main, FilteredStoreListActivity.class);
		ListView lv = (ListView) fun.findViewById(R.id.customList);
		assertEquals("[Fun Zone, Star Cinema]", texts(lv, R.id.listItemTitle).toString());
		// Row 1 is Star Cinema, whose storeDbid is 2 (see below).
		click(lv, 1);
		StoreActivity store = next(fun, StoreActivity.class);
		assertEquals(View.INVISIBLE, visible(store, R.id.storeOffers));

		tap(store, R.id.storeReviews);
		assertEquals(store.getString(R.string.message_no_reviews),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Null here proves that the no-reviews dialog took the place of opening ReviewsActivity.
		assertNull(shadowOf(store).getNextStartedActivity());

		tap(store, R.id.storeContests);
		ContestListActivity contests = next(store, ContestListActivity.class);
		assertEquals(1, ((ListView) contests.findViewById(R.id.customList)).getAdapter().getCount());
		tap(store, R.id.storeWhatsNew);
		NewArrivalListActivity arrivals = next(store, NewArrivalListActivity.class);
		assertEquals(store.getString(R.string.whats_new), ((TextView) arrivals.getWindow().findViewById(R.id.title_text)).getText().toString());

		// The store's right title-bar button toggles it as a favorite. It is kept so it can be
		// clicked again after other screens have opened.
		View favorite = store.getWindow().findViewById(R.id.right_button);
		favorite.performClick();
		tap(main, R.id.stores_button);
		StoreListActivity list = next(main, StoreListActivity.class);
		lv = (ListView) list.findViewById(R.id.storeList);
		((ViewGroup) list.findViewById(R.id.storeSegmented)).getChildAt(2).performClick();
		assertEquals("[Star Cinema]", texts(lv, R.id.listItemTitle).toString());
		click(lv, 0);
		assertEquals(2L, shadowOf(list).getNextStartedActivity().getLongExtra("storeDbid", 0));
		// The second click removes the favorite. The segment is clicked again so the list is read
		// afresh before counting.
		favorite.performClick();
		((ViewGroup) list.findViewById(R.id.storeSegmented)).getChildAt(2).performClick();
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void reviewsPageNewestFirstAndPostAfterLogin() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.stores_button);
		StoreListActivity list = next(main, StoreListActivity.class);
		// Row 3 is Spice Garden, storeDbid 3.
		click((ListView) list.findViewById(R.id.storeList), 3);
		StoreActivity store = next(list, StoreActivity.class);
		tap(store, R.id.storeReviews);
		final ReviewsActivity reviews = next(store, ReviewsActivity.class);
		final ListView lv = (ListView) reviews.findViewById(R.id.reviewsListView);
		// Reviews load off the main thread, so the test polls mReviews until the first page is in.
		waitFor(() -> reviews.mReviews.size() > 0);
		List<String> comments = texts(lv, R.id.reviewListItemCommentText);
		// The first page holds 10 reviews, newest first.
		assertEquals(10, comments.size());
		assertEquals("Good vegetarian choices.", comments.get(0));
		assertEquals("The mango lassi is great.", comments.get(9));
		// A visible footer offers the next page.
		assertEquals(View.VISIBLE, reviews.mFooter.getVisibility());
		reviews.mFooter.performClick();
		waitFor(() -> reviews.mReviews.size() > 10);
		comments = texts(lv, R.id.reviewListItemCommentText);
		// The second page adds 7 rows, 17 in all. Replies appear as rows of their own, for example
		// row 13, whose byline reads "Spice Garden's Reply:".
		assertEquals("[Good, but too spicy for me., Nice family place., Tasty food, a little slow on Fridays., "
				+ "Sorry for the wait; we added two cooks for the weekend., Good to hear, thanks., Best biryani in town., "
				+ "Thank you, Sara! See you again soon.]", comments.subList(10, 17).toString());
		assertEquals("Spice Garden's Reply:", texts(lv, R.id.reviewListItemByText).get(13));
		// After a page of 7, fewer than 10, the footer is expected to be GONE.
		assertEquals(View.GONE, reviews.mFooter.getVisibility());

		tap(reviews, R.id.reviewUserPostButton);
		// Posting while logged out opens the login screen instead.
		LoginActivity login = next(reviews, LoginActivity.class);
		((EditText) login.findViewById(R.id.loginEmail)).setText("sara@example.com");
		((EditText) login.findViewById(R.id.loginPassword)).setText("sara1234");
		tap(login, R.id.loginLogin);
		// Logging in is asynchronous, so the test polls until a session exists.
		waitFor(() -> !TheMallApplication.isSessionExpired());

		tap(reviews, R.id.reviewUserPostButton);
		// A post without a rating is stopped with a dialog.
		assertEquals(reviews.getString(R.string.no_rating),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((RatingBar) reviews.findViewById(R.id.reviewUserGiveRatingBar)).setRating(4);
		EditText comment = (EditText) reviews.findViewById(R.id.reviewUserComment);
		// A comment of only spaces counts as empty: it is not posted, and the field's hint becomes
		// post_empty.
		comment.setText("   ");
		tap(reviews, R.id.reviewUserPostButton);
		assertEquals(reviews.getString(R.string.post_empty), comment.getHint().toString());
		comment.setText("Great curry.");
		tap(reviews, R.id.reviewUserPostButton);
		// The 17 loaded reviews plus the new post make 18.
		waitFor(() -> reviews.mReviews.size() == 18);
		// The new review sits in row 0 because the list runs newest first.
		assertEquals("Great curry.", texts(lv, R.id.reviewListItemCommentText).get(0));
		assertTrue(texts(lv, R.id.reviewListItemByText).get(0).startsWith("by Sara Ahmed on "));
	}

	@Test
	public void reviewsThatFailToLoadOrPostKeepTheOffsetAndTheComment() throws Exception {
		startMall();
		// The screen is built directly with store 3's extras, skipping the menus.
		final ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class,
				new Intent().putExtra("storeDbid", 3).putExtra("storeName", "Spice Garden")).setup().get();
		ListView lv = (ListView) reviews.findViewById(R.id.reviewsListView);
		waitFor(() -> reviews.mReviews.size() == 10);
		String server = TheMallApplication.serverUrl;
		// Nothing listens on port 1 of the loopback address, so each request fails at once.
		TheMallApplication.serverUrl = "http://127.0.0.1:1/";
		reviews.mFooter.performClick();
		waitFor(() -> !reviews.mProgressDialog.isShowing());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// The footer stays, so the failed page can be asked for again.
		assertEquals(View.VISIBLE, reviews.mFooter.getVisibility());
		TheMallApplication.serverUrl = server;
		reviews.mFooter.performClick();
		waitFor(() -> reviews.mReviews.size() > 10);
		// Row 10 is the first comment of page 2, as in the test above, so the failed load did not
		// move the offset.
		assertEquals("Good, but too spicy for me.", texts(lv, R.id.reviewListItemCommentText).get(10));

		tap(reviews, R.id.reviewUserPostButton);
		LatestTest.logIn(reviews);
		((RatingBar) reviews.findViewById(R.id.reviewUserGiveRatingBar)).setRating(4);
		EditText comment = (EditText) reviews.findViewById(R.id.reviewUserComment);
		comment.setText("Great curry.");
		// The paging offset is read before the failing post so it can be compared afterwards.
		int offset = reviews.mLastQueriedCount;
		// Clearing the toasts makes the check below refer to this post's failure only.
		ShadowToast.reset();
		TheMallApplication.serverUrl = "http://127.0.0.1:1/";
		tap(reviews, R.id.reviewUserPostButton);
		waitFor(() -> !reviews.mProgressDialog.isShowing());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals("Great curry.", comment.getText().toString());
		// A failed post keeps the typed comment and leaves the paging offset as it was.
		assertEquals(offset, reviews.mLastQueriedCount);
	}

	@Test
	public void diningListsFoodDealsAndDiningOptions() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.dining_button);
		DiningActivity dining = next(main, DiningActivity.class);
		ListView lv = (ListView) dining.findViewById(R.id.diningList);
		// One food deal is listed, and tapping it opens offer 2.
		assertEquals(1, lv.getAdapter().getCount());
		click(lv, 0);
		assertEquals(2L, shadowOf(dining).getNextStartedActivity().getLongExtra("offerDbid", 0));
		((ViewGroup) dining.findViewById(R.id.diningSegmented)).getChildAt(1).performClick();
		assertEquals("[Café Aroma, Spice Garden]", texts(lv, R.id.listItemTitle).toString());
		click(lv, 1);
		assertEquals(3L, shadowOf(dining).getNextStartedActivity().getLongExtra("storeDbid", 0));
	}

	@Test
	public void floorMapSwitchesFloorsMarksTheStoreAndOpensTappedStores() throws Exception {
		TheMallActivity main = startMall();
		tap(main, R.id.map_button);
		MapActivity map = next(main, MapActivity.class);
		WebView web = (WebView) map.findViewById(R.id.mapWebview);
		ShadowWebView sweb = shadowOf(web);
		// The map is loaded as HTML with loadDataWithBaseURL, and floor 0 is shown first.
		assertTrue(sweb.getLastLoadDataWithBaseURL().data.contains("<h1>Floor 0</h1>"));
		ViewGroup floors = (ViewGroup) map.findViewById(R.id.mapVSegmentBox);
		floors.getChildAt(1).performClick();
		// The floor 1 page draws a store at 220,120.
		assertTrue(sweb.getLastLoadDataWithBaseURL().data.contains("showStore('220,120')"));
		// The object the page reaches as WebViewJSInterface is called directly, as the page's
		// script would call it.
		MapActivity.MJSInterface js = (MapActivity.MJSInterface) sweb.getJavascriptInterface("WebViewJSInterface");
		js.showStore("60,70");
		// Coordinates that match no store open nothing.
		assertNull(shadowOf(map).getNextStartedActivity());
		js.showStore("220,120");
		StoreActivity store = next(map, StoreActivity.class);
		assertEquals("Gadget Hub", store.mStore.name);

		// The store's map button opens the floor map on floor 1, Gadget Hub's floor.
		tap(store, R.id.storeShowMap);
		map = next(store, MapActivity.class);
		web = (WebView) map.findViewById(R.id.mapWebview);
		sweb = shadowOf(web);
		assertTrue(sweb.getLastLoadDataWithBaseURL().data.contains("<h1>Floor 1</h1>"));
		// When the page finishes loading, a javascript: URL marks the store with its coordinates
		// and name.
		sweb.getWebViewClient().onPageFinished(web, "file:///android_asset/map/");
		assertEquals("javascript:mapClicked(220,120,'Gadget Hub');", sweb.getLastLoadedUrl());
	}
}
