/*
 * Tests for the mall info screen, its map screen and the main screen's right title button, run on
 * the synced test mall. Helpers tap a view and return the intent it fired, read a screen's title,
 * and read a view's visibility. Each screen is built from the intent the app fired, so the tests
 * also check the extras every screen passes on.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zensato.themall.helpers.Mall;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The mall screen from the main screen's info button, its location screen, and the main screen's
 * Facebook-then-refresh button.
 */
public class InfoTest extends MallTestBase {

	/** Taps the view and returns the screen it started. */
	static Intent tap(Activity from, View button) {
		// Returns null if the tap started no screen.
		button.performClick();
		return shadowOf(from).getNextStartedActivity();
	}

	static String title(Activity screen) {
		return ((TextView) screen.getWindow().findViewById(R.id.title_text)).getText().toString();
	}

	static int shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void infoButtonOpensTheMallWithItsContactsPagesFeedbackAndMaker() throws Exception {
		TheMallActivity main = startMall();
		// The main screen's left title button opens the mall info screen.
		Intent open = tap(main, main.getWindow().findViewById(R.id.left_button));
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();

		assertEquals("Palm Court Mall", title(info));
		assertTrue(((TextView) info.findViewById(R.id.infoDescription)).getText().toString().startsWith("A family mall by the sea"));
		assertEquals(R.drawable.mall_1, shadowOf(((ImageView) info.findViewById(R.id.infoImage)).getDrawable()).getCreatedFromResId());
		// The six address fields are joined with | so one assert compares them all.
		assertEquals("12 Harbour Road, Harbour District, Bayport|Harbour District|Bayport|Bay County|Exampleland|location.png",
				String.join("|", info.mMall.address, info.mMall.locality, info.mMall.city, info.mMall.state,
						info.mMall.country, info.mMall.location_image));
		// pinterest is empty: its button is hidden, google+ and youtube are parted by google+'s line
		assertEquals(View.GONE, shown(info, R.id.infoPinterest));
		assertEquals(View.VISIBLE, shown(info, R.id.infoYoutube));
		int[] lines = { R.id.infoCallSep, R.id.infoEmailSep, R.id.infoWebsiteSep, R.id.infoFacebookSep,
				R.id.infoTwitterSep, R.id.infoGooglePlusSep };
		for (int line : lines)
			assertEquals(View.VISIBLE, shown(info, line));
		assertEquals(View.GONE, shown(info, R.id.infoPinterestSep));

		WebActivity hours = Robolectric.buildActivity(WebActivity.class,
				tap(info, info.findViewById(R.id.infoOpeningHours))).setup().get();
		assertEquals("Opening hours", title(hours));
		// The opening hours arrive as HTML data, not as a URL, so getLastLoadData holds them.
		assertEquals("<p>Sat-Wed: 10:00 - 22:00<br/>Thu-Fri: 10:00 - 24:00</p>", shadowOf((WebView) hours.findViewById(R.id.webWebview)).getLastLoadData().data);
		WebActivity services = Robolectric.buildActivity(WebActivity.class,
				tap(info, info.findViewById(R.id.infoGuestServices))).setup().get();
		// The guest-services page must show exactly the mall's stored text.
		assertEquals(info.mMall.guest_services, shadowOf((WebView) services.findViewById(R.id.webWebview)).getLastLoadData().data);

		Intent mail = tap(info, info.findViewById(R.id.infoFeedback));
		// Feedback hands a mailto link with the mall's address to a mail app.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("feedback@palmcourt-mall.example", mail.getData().getSchemeSpecificPart());

		WebActivity maker = Robolectric.buildActivity(WebActivity.class,
				tap(info, info.findViewById(R.id.infoZensato))).setup().get();
		assertEquals("About the app maker", title(maker));
		assertEquals("http://www.appmaker.example", shadowOf((WebView) maker.findViewById(R.id.webWebview)).getLastLoadedUrl());
	}

	@Test
	public void aHiddenFirstOrLastContactLeavesNoLineAtTheEdge() throws Exception {
		// Both contacts are emptied on the backend before startMall, so the info screen is built
		// from data that lacks them.
		backend.update("mall", 1, "phone", "");
		backend.update("mall", 1, "youtube", "");
		startMall();
		// Built without extras; the screen still finds the mall by itself.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

		assertEquals(View.GONE, shown(info, R.id.infoCall));
		// A line sits below each shown contact except the last one. Hiding the call row removes
		// its line. With youtube hidden and pinterest empty, google+ becomes the last contact and
		// loses its line.
		assertEquals(View.GONE, shown(info, R.id.infoCallSep));
		assertEquals(View.VISIBLE, shown(info, R.id.infoEmailSep));
		assertEquals(View.VISIBLE, shown(info, R.id.infoTwitterSep));
		assertEquals(View.GONE, shown(info, R.id.infoGooglePlusSep));
		assertEquals(View.GONE, shown(info, R.id.infoYoutube));
	}

	@Test
	public void locationShowsTheMallOnTheMap() throws Exception {
		startMall();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		LocationActivity location = Robolectric.buildActivity(LocationActivity.class,
				tap(info, info.findViewById(R.id.infoLocation))).setup().get();

		assertEquals("Palm Court Mall", title(location));
		// These are the coordinates the test backend holds for the mall. Both the marker and the
		// camera target must equal them.
		LatLng mall = new LatLng(43.2951, 5.3741);
		assertEquals(mall, location.mMarker.getPosition());
		assertEquals(mall, ((MapFragment) location.getFragmentManager().findFragmentById(R.id.map))
				.getMap().getCameraPosition().target);
	}

	@Test
	public void rightButtonOpensFacebookOnceThenRefreshes() throws Exception {
		TheMallActivity main = startMall();
		// The first tap opens the mall's Facebook page and turns the button into a refresh icon.
		Intent facebook = tap(main, main.getWindow().findViewById(R.id.right_button));
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://www.facebook.com/palmcourtmall.example", facebook.getDataString());
		assertEquals(R.drawable.ic_refresh, shadowOf(main.getWindow().findViewById(R.id.right_button).getBackground()).getCreatedFromResId());
		main.finish();

		final TheMallActivity again = startMall();
		View refresh = again.getWindow().findViewById(R.id.right_button);
		// A new main screen still shows the refresh icon, so the first-tap state outlives the
		// activity.
		assertEquals(R.drawable.ic_refresh, shadowOf(refresh.getBackground()).getCreatedFromResId());
		// The name is changed on the backend so that a successful refresh shows up in the local
		// database.
		backend.update("mall", 1, "name", "Palm Court Mall Plus");
		refresh.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !again.updateRunning;
			}
		});
		// A refresh starts no screen.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		assertEquals("Palm Court Mall Plus",
				Mall.getMallFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), 1).name);
	}

	@Test
	public void aRefreshThatFailsToastsAndKeepsTheScreenAndData() throws Exception {
		final TheMallActivity main = startMall();
		View button = main.getWindow().findViewById(R.id.right_button);
		button.performClick();
		// The first tap used up the Facebook step. The second tap is a refresh, pointed at a
		// server that is not expected to answer.
		TheMallApplication.serverUrl = "http://127.0.0.1:1/";
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !main.updateRunning;
			}
		});
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// After the failure the content stays visible and the local data keeps the old name.
		assertEquals(View.VISIBLE, main.container.getVisibility());
		assertEquals("Palm Court Mall",
				Mall.getMallFromDb(TheMallApplication.getInstance().getCurrentMallDatabase(), 1).name);
	}
}
