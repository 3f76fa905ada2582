/*
 * Tests the banner on the main screen and the shared AdLoader behind it. The first test follows an
 * ad tap to its target and checks the click count on the backend. It then moves the main looper's
 * clock forward to bring in the next ad. The second stops ads in the middle of a reload and checks
 * that nothing stays scheduled, then starts them again.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyveto.ae.KhalidiyahMall.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Banner ads on the main screen: shown from the backend, a tap opens what the ad links to and is
 * counted, and the next ad is asked for with the shown one excluded.
 */
public class AdTest extends MallTestBase {

	@Test
	public void adShowsOpensItsTargetCountsTheClickAndRotates() throws Exception {
		TheMallActivity main = startMall();
		final View adButton = main.findViewById(R.id.adButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adButton.getVisibility() == View.VISIBLE;
			}
		});
		// A visible button with a background means the ad's image was applied.
		assertNotNull(adButton.getBackground());

		adButton.performClick();
		Intent offer = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
		// Tapping ad 1 opens offer 1.
		assertEquals(1L, offer.getLongExtra("offerDbid", 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(1).equals(backend.adClicks().get(1));
			}
		});

		// after its display time the next ad is fetched with ad 1 excluded: ad 2, for store 3
		final AdLoader loader = TheMallApplication.getInstance().adLoader;
		// Advancing the clock by 10 seconds runs the delayed work queued on the main looper. This
		// must be at least the ad's display time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loader.state == AdLoader.AdLoaderState.LOADED;
			}
		});
		adButton.performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(3L, store.getLongExtra("storeDbid", 0));
	}

	@Test
	public void adsStoppedDuringAReloadScheduleNoOtherUntilTheyStartAgain() throws Exception {
		TheMallActivity main = startMall();
		final AdLoader loader = TheMallApplication.getInstance().adLoader;
		waitFor(() -> loader.state == AdLoader.AdLoaderState.LOADED);
		loader.reload();
		// Ads are stopped right after the reload starts. Once that background work ends, no
		// message with what 0 may remain on the loader's handler.
		main.deactivateAds();
		finishBackgroundTasks();
		assertFalse(loader.handler.hasMessages(0));
		// Starting ads again must load an ad without any other prompt.
		main.activateAds();
		waitFor(() -> loader.state == AdLoader.AdLoaderState.LOADED);
	}
}
