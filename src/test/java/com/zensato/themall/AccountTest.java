/*
 * Robolectric tests that drive the login, register and web screens through their views. Outcomes
 * are checked against the backend from MallTestBase. Helpers build the next screen from the intent
 * the previous one fired, type into fields, tap and wait for the alert that follows, dismiss it,
 * and open or like an offer. Requests finish in the background, so every check that depends on the
 * network polls with waitFor instead of asserting right after a click.
 */
package com.zensato.themall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveto.ae.KhalidiyahMall.R;
import com.zensato.themall.helpers.SessionStoreApp;

import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in (here from a Like), the session kept across a restart, resetting a password,
 * registering and the pages of the terms.
 */
public class AccountTest extends MallTestBase {

	/**
	 * Takes the intent the activity started most recently, checks which class it targets, and
	 * builds a running screen from it. If nothing was started the intent is null, and the test
	 * fails there.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button and waits for the alert it leads to; returns its message. */
	static String tapForAlert(Activity a, int button) throws Exception {
		// The alert showing before the tap is remembered, so an old dialog with a matching message
		// cannot end the wait.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is a kind of AlertDialog and carries a message too, so it is
				// excluded; otherwise the wait would stop at the spinner.
				return d != before && d.isShowing() && shadowOf(d).getMessage().length() > 0
						&& !(d instanceof android.app.ProgressDialog);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		// Presses the neutral button, then idles the main looper so the click's work runs, such as
		// the screen finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static OfferActivity offer(long dbid) throws Exception {
		final OfferActivity offer = Robolectric.buildActivity(OfferActivity.class,
				new Intent().putExtra("offerDbid", dbid)).setup().get();
		// Waits for the like button to show, which these tests treat as the offer being ready to
		// like.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return offer.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE;
			}
		});
		return offer;
	}

	static void like(final OfferActivity offer, final String key) throws Exception {
		offer.findViewById(R.id.likeButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// likes() maps an item key such as "latest:offer:1" to the set of users who liked
				// it. The set is null until the first like for that key arrives.
				Set<String> users = backend.likes().get(key);
				return users != null && users.contains("sara@example.com");
			}
		});
	}

	@Test
	public void loginFromALikeKeepsTheSessionAcrossARestart() throws Exception {
		startMall();
		OfferActivity offer = offer(1);
		// Tapping Like while logged out opens the login screen instead of liking.
		offer.findViewById(R.id.likeButton).performClick();
		LoginActivity login = next(offer, LoginActivity.class);
		type(login, R.id.loginEmail, "sara@example.com");
		type(login, R.id.loginPassword, "sara1234");
		assertEquals(login.getString(R.string.login_success), tapForAlert(login, R.id.loginLogin));
		ok();
		// OK on the success alert finishes the login screen, which brings the user back to the
		// offer.
		assertTrue(login.isFinishing());
		assertFalse(TheMallApplication.isSessionExpired());
		// The offer screen that was already open can now like without being rebuilt.
		like(offer, "latest:offer:1");

		// a restart: a fresh cookie store, filled from the saved session as the application does
		TheMallApplication.getInstance().getHttpClient().setCookieStore(new BasicCookieStore());
		// restore fills the new store from what the login saved, so offer 2 can be liked without
		// logging in again.
		SessionStoreApp.restore();
		assertFalse(TheMallApplication.isSessionExpired());
		like(offer(2), "latest:offer:2");
	}

	@Test
	public void aSessionWithoutCookieOrExpiryIsSavedAndEndsWithTheProcess() throws Exception {
		DefaultHttpClient client = TheMallApplication.getInstance().getHttpClient();
		// The store holds no cookie yet, so there is nothing to save and save reports false.
		assertFalse(SessionStoreApp.save());
		// This session cookie has no expiry date. Save succeeds, but after restore the session
		// counts as expired.
		BasicClientCookie session = new BasicClientCookie("sessionid", "abc");
		session.setDomain("127.0.0.1");
		session.setPath("/");
		client.getCookieStore().addCookie(session);
		assertTrue(SessionStoreApp.save());
		assertFalse(TheMallApplication.isSessionExpired());
		client.setCookieStore(new BasicCookieStore());
		SessionStoreApp.restore();
		assertTrue(TheMallApplication.isSessionExpired());
	}

	@Test
	public void loginChecksTheFormFirstAndShowsTheBackendsRefusals() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the backend would trim this e-mail and log in, so a saved cookie would tell of a post
		type(login, R.id.loginEmail, "sara@example.com ");
		type(login, R.id.loginPassword, "sara1234");
		assertEquals(login.getString(R.string.provide_email), tapForAlert(login, R.id.loginLogin));
		ok();
		type(login, R.id.loginEmail, "sara@example.com");
		type(login, R.id.loginPassword, "");
		// Each alert is dismissed with ok() before the next attempt, so every tapForAlert waits on
		// a new dialog.
		assertEquals(login.getString(R.string.empty_password), tapForAlert(login, R.id.loginLogin));
		ok();
		type(login, R.id.loginPassword, "wrong");
		// A known account with a wrong password gets the backend's invalid-login refusal.
		assertEquals(login.getString(R.string.invalid_login), tapForAlert(login, R.id.loginLogin));
		ok();
		type(login, R.id.loginEmail, "omar@example.com");
		type(login, R.id.loginPassword, "omar1234");
		// This account exists but is inactive, which produces a message different from a wrong
		// password.
		assertEquals(login.getString(R.string.account_inactive), tapForAlert(login, R.id.loginLogin));
		ok();
		assertFalse(login.isFinishing());
		assertTrue(TheMallApplication.isSessionExpired()); // no login went through
	}

	/**
	 * Opens the page behind the button and checks both the URL the WebView loaded and the
	 * title-bar text, which must come from the given string resource.
	 */
	static void assertWebPage(Activity from, int button, String url, int title) {
		from.findViewById(button).performClick();
		WebActivity web = next(from, WebActivity.class);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webWebview)).getLastLoadedUrl());
		assertEquals(from.getString(title),
				((TextView) web.getWindow().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void forgotPasswordOpensTheResetPage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The reset page is built from serverUrl, so it moves with any test that changes the
		// server.
		assertWebPage(login, R.id.loginForgetPassword, TheMallApplication.serverUrl + "accounts/password/reset/",
				R.string.reset_password);
	}

	@Test
	public void registerChecksEachFieldInOrderAndPostsTheForm() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginRegister).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		// The fields are checked in order, and checking stops at the first failing one. No ok() is
		// needed in between, because each tap raises a new dialog, and that is all tapForAlert
		// waits for.
		assertEquals(reg.getString(R.string.provide_name), tapForAlert(reg, R.id.registerRegister));
		type(reg, R.id.registerName, "Lina");
		assertEquals(reg.getString(R.string.provide_dob), tapForAlert(reg, R.id.registerRegister));
		reg.findViewById(R.id.registerDOBEdit).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 appears as 05 in the field.
		picker.updateDate(1990, 4, 7);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-07", ((EditText) reg.findViewById(R.id.registerDOBEdit)).getText().toString());
		// This address has no final dot and top-level part, so it is refused as an e-mail.
		type(reg, R.id.registerEmail, "sara@example");
		assertEquals(reg.getString(R.string.provide_email), tapForAlert(reg, R.id.registerRegister));
		type(reg, R.id.registerEmail, "sara@example.com");
		assertEquals(reg.getString(R.string.empty_password), tapForAlert(reg, R.id.registerRegister));
		type(reg, R.id.registerPassword, "lina1234");
		type(reg, R.id.registerConfirmPassword, "lina123");
		assertEquals(reg.getString(R.string.password_mismatch), tapForAlert(reg, R.id.registerRegister));
		type(reg, R.id.registerConfirmPassword, "lina1234");
		// Every field is valid, but the address is already registered, so the backend refuses and
		// the screen stays open.
		assertEquals(reg.getString(R.string.email_inuse), tapForAlert(reg, R.id.registerRegister));
		ok();
		assertFalse(reg.isFinishing());

		type(reg, R.id.registerEmail, "lina@example.com");
		assertEquals("Thank you for registering. We have sent an email to lina@example.com. "
				+ "Please open the link in it to activate your account.", tapForAlert(reg, R.id.registerRegister));
		ok();
		assertTrue(reg.isFinishing());
		// The newest backend user must hold exactly what was typed. Gender is the first option of
		// sex_array because the test never picks one.
		JSONObject user = backend.users().get(backend.users().size() - 1);
		assertEquals("lina@example.com lina1234 Lina 1990-05-07 " + reg.getResources().getStringArray(R.array.sex_array)[0],
				user.getString("username") + " " + user.getString("password") + " " + user.getString("name")
						+ " " + user.getString("birthday") + " " + user.getString("gender"));
	}

	@Test
	public void registeringGoesOnWhenTheScreenIsTurned() throws Exception {
		// The controller is kept so that this same activity can receive a configuration change.
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = screen.get();
		type(reg, R.id.registerName, "Lina");
		type(reg, R.id.registerDOBEdit, "1990-05-07");
		type(reg, R.id.registerEmail, "lina@example.com");
		type(reg, R.id.registerPassword, "lina1234");
		type(reg, R.id.registerConfirmPassword, "lina1234");
		reg.findViewById(R.id.registerRegister).performClick();
		Configuration turned = new Configuration(reg.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The screen is rotated while the registration request is still running.
		screen.configurationChange(turned);
		finishBackgroundTasks();
		// The assertion needs the very same instance, so the screen must handle the change itself
		// instead of being recreated. The result alert still appears once the background work
		// ends.
		assertEquals(reg, screen.get());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Thank you for registering."));
	}

	@Test
	public void termsOfUseAndPrivacyPolicyOpenTheirAssetPages() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertWebPage(reg, R.id.registerTermsOfUse, "file:///android_asset/terms_of_use.html", R.string.terms_of_use);
		assertWebPage(reg, R.id.registerPrivacyPolicy, "file:///android_asset/privacypolicy.html", R.string.privacy_policy);
		// AssetManager.open throws if the file is missing, so both pages must exist as well as be
		// named in the URLs.
		assertNotNull(reg.getAssets().open("terms_of_use.html"));
		assertNotNull(reg.getAssets().open("privacypolicy.html"));
	}
}
