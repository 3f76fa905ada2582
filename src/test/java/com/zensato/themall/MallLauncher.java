/*
 * Runs the whole app once and prints its main screen to standard output. MallTestBase has already
 * started the backend before launch, and startMall waits until the content is shown. The title,
 * each visible button and whether the ad banner shows are then printed.
 */
package com.zensato.themall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;

import org.junit.Test;

/**
 * Starts the app: the backend stand-in on server_url's port, then the main screen under
 * Robolectric, and prints what the main screen shows once its database is synced. Run it with
 * README's start command; surefire's default test patterns skip it.
 */
public class MallLauncher extends MallTestBase {

	@Test
	public void launch() throws Exception {
		System.out.println("Backend stand-in on " + TheMallApplication.serverUrl);
		TheMallActivity main = startMall();
		System.out.println("== " + ((TextView) main.getWindow().findViewById(R.id.title_text)).getText() + " ==");
		printButtons(main.container);
		View ad = main.findViewById(R.id.adButton);
		System.out.println("Ad banner: " + (ad.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}

	/**
	 * Walks the view tree depth first and prints buttons in layout order. Only the button's own
	 * visibility is checked, so a visible button inside a hidden group is still printed.
	 */
	static void printButtons(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE)
			System.out.println("[ " + ((Button) view).getText() + " ]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}
}
