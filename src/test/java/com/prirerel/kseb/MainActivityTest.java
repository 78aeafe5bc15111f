/*
 * Robolectric tests that drive MainActivity the way its page does, by calling the interface object
 * that onCreate registers on webView1 as "java2JSAgentVar". Each test gets a freshly set-up
 * activity from start(). Results are read back from three places: the last URL loaded into the
 * WebView (the javascript: calls the activity sends to the page), the latest dialog shown, and the
 * next intent started. Work that the interface posts to the main thread only runs when idle()
 * advances the main looper, so each call is followed by idle() before anything is asserted.
 */
package com.prirerel.kseb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each job as the page calls it: through the interface that onCreate registers on webView1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Asset page the activity loads first; it is also passed to onPageFinished, because only this
	 * URL triggers setInitialValues.
	 */
	private static final String PAGE = "file:///android_asset/index.html";

	private MainActivity activity;
	private WebView webView;
	/**
	 * Same instance the page would call; calls on it run on the test thread unless wrapped in
	 * fromPage.
	 */
	private MainActivity.MyJavaScriptInterface page;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the interface is registered and the page load
		// requested before the fields are read.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		page = (MainActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("java2JSAgentVar");
	}

	private static void idle() {
		// Runs main-looper tasks due within the next 200 ms, so loadUrl calls and dialogs the
		// activity posted have happened before asserting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private String lastUrl() {
		// The shadow records every loadUrl, so this is the latest javascript: call sent to the
		// page.
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static String today() {
		Calendar c = Calendar.getInstance();
		// Not zero-padded: 5 November 2026 gives "5/11/2026", the form expected for today's date
		// in setInitialValues.
		return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	private void finishPageLoad(WebView view) {
		// Robolectric never finishes loading the page, so the test fires onPageFinished itself;
		// the activity answers by loading setInitialValues.
		shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
		idle();
	}

	private static TextView message(AlertDialog dialog) {
		// The standard message view, whose text and typeface the dialog tests check.
		return dialog.findViewById(android.R.id.message);
	}

	/** Calls the page's interface as the WebView does: on its own thread, not the main one. */
	private static void fromPage(Runnable call) throws InterruptedException {
		// Joining before idle() guarantees that whatever the call posted is already queued when
		// the looper is advanced.
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
		idle();
	}

	private AlertDialog breakup(String phaseCode, String units) throws InterruptedException {
		fromPage(() -> page.ShowBreakup(phaseCode, units));
		// Read straight after the call, so the breakup dialog is the latest one shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startLoadsThePageAndFillsItWithDefaults() {
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(PAGE, lastUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		finishPageLoad(webView);
		// With nothing saved yet: Three phase, today for both dates, and blank readings.
		String initialValues = "javascript:setInitialValues('Three phase','" + today() + "','','" + today() + "','')";
		assertEquals(initialValues, lastUrl());
		assertTrue(shadow.getJavascriptInterface("java2JSAgentVar") instanceof MainActivity.MyJavaScriptInterface);

		// Only the start page gets the initial values.
		webView.loadUrl("about:blank");
		// A finished load of any other URL makes the activity load nothing, so the last URL stays
		// about:blank.
		shadow.getWebViewClient().onPageFinished(webView, "about:blank");
		idle();
		assertEquals("about:blank", lastUrl());
	}

	@Test
	public void calculateBillShowsResultsAndSavesTheInputs() {
		// Worked case: 1250 - 1000 = 250 units over the 35 days from 1 Oct to 5 Nov, which is 7.14
		// a day. The next bill falls 61 days after the last, on 1 Dec. The estimate is 250 / 35 x
		// 61 = 435.714 units.
		page.SubmitForm("Single phase", "01/10/2026", "1000", "05/11/2026", "1250");
		idle();
		assertEquals("javascript:setTableData('0','250.0','Rs.1142.00','35','7.14 units/day','01/12/2026','435.714','Rs.2459.00')",
				lastUrl());

		// A second activity reads the saved inputs back; the current date is replaced by today
		// while the submitted readings remain.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView restartedView = restarted.findViewById(R.id.webView1);
		finishPageLoad(restartedView);
		assertEquals("javascript:setInitialValues('Single phase','01/10/2026','1000','" + today() + "','1250')",
				shadowOf(restartedView).getLastLoadedUrl());
	}

	@Test
	public void calculateBillWithABlankLastReadingAndNoDaysGivesNoEstimate() {
		// A blank last reading counts as 0, giving 100 units. Equal dates give 0 days, so the
		// average and estimate are 0. The next bill date is 5 Nov + 61 days = 5 Jan.
		page.SubmitForm("Three phase", "05/11/2026", " ", "05/11/2026", "100");
		idle();
		assertEquals("javascript:setTableData('1','100.0','Rs.563.00','0','0.00 units/day','05/01/2027','0.000','Rs.0.00')",
				lastUrl());

		// Dates that do not parse count as no days, and the next bill date falls 61 days from now.
		page.SubmitForm("Three phase", "", " ", "", "100");
		idle();
		// Computed with the same 61-day offset, counted from today.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 61);
		// %td/%tm/%tY pads to two digits, unlike today().
		assertEquals(String.format("javascript:setTableData('1','100.0','Rs.563.00','0','0.00 units/day','%1$td/%1$tm/%1$tY','0.000','Rs.0.00')", next),
				lastUrl());
	}

	@Test
	public void calculateBillWithoutCurrentReadingAsksForIt() {
		// With an empty current reading, an alert is shown and nothing is sent to the page, so the
		// last URL is still the start page.
		page.SubmitForm("Single phase", "01/10/2026", "1000", "05/11/2026", "");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter meter reading", shadowOf(dialog).getTitle().toString());
		assertEquals("Please enter current meter reading", message(dialog).getText().toString());
		assertEquals(PAGE, lastUrl());
	}

	@Test
	public void breakupIsShownInAMonospaceFont() throws InterruptedException {
		AlertDialog dialog = breakup("0", "250.0");
		// Monospace keeps the space-padded label and amount columns aligned.
		assertEquals(Typeface.MONOSPACE, message(dialog).getTypeface());
		// 925 in slabs (100 x 3.15, 100 x 3.70, 50 x 4.80); 1141.78 rounded up to 1142.
		assertEquals("Energy charge:   925.22\n"
				+ "Duty         :    92.50\n"
				+ "Fixed Charge :   110.00\n"
				+ "Meter rent   :    14.28\n"
				+ "Total        :  1142.00\n", message(dialog).getText().toString());
	}

	@Test
	public void breakupFollowsEachTariffRule() throws InterruptedException {
		// Up to 80 units: EC subsidy 0.35 a unit and FC subsidy 40.
		assertEquals("Energy charge:   189.82\n"
				+ "Duty         :    18.90\n"
				+ "Fixed Charge :    70.00\n"
				+ "Meter rent   :    14.28\n"
				+ "EC Subsidy   :   -21.00\n"
				+ "FC Subsidy   :   -40.00\n"
				+ "Total        :   232.00\n", message(breakup("0", "60")).getText().toString());
		// 81 to 240 units: EC subsidy 28 plus 0.50 a unit over 80.
		assertEquals("Energy charge:   685.22\n"
				+ "Duty         :    68.50\n"
				+ "Fixed Charge :    90.00\n"
				+ "Meter rent   :    14.28\n"
				+ "EC Subsidy   :   -88.00\n"
				+ "FC Subsidy   :   -40.00\n"
				+ "Total        :   730.00\n", message(breakup("0", "200")).getText().toString());
		// Above 500: every unit at the rate of the highest threshold reached (601: 6.60).
		assertEquals("Energy charge:  4290.72\n"
				+ "Duty         :   429.00\n"
				+ "Fixed Charge :   220.00\n"
				+ "Meter rent   :    14.28\n"
				+ "Total        :  4954.00\n", message(breakup("0", "650")).getText().toString());
		// Three phase: its own fixed charge and meter rent, no subsidy.
		assertEquals("Energy charge:   685.80\n"
				+ "Duty         :    68.50\n"
				+ "Fixed Charge :   180.00\n"
				+ "Meter rent   :    35.70\n"
				+ "Total        :   970.00\n", message(breakup("1", "200")).getText().toString());
		// Amounts of nine characters or more stand on their own line.
		String large = message(breakup("0", "20000")).getText().toString();
		// "158000.72" has nine characters, so it drops to its own line indented by 14 spaces. The
		// eight-character "15800.00" stays on the label's line.
		assertTrue(large, large.startsWith("Energy charge:\n              158000.72\nDuty         : 15800.00\n"));
		assertTrue(large, large.endsWith("Total        :\n              174115.00\n"));
	}

	@Test
	public void choosePhase() {
		page.ShowPhaseSelector("Three phase");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select phase", shadowOf(dialog).getTitle().toString());
		// The preselected row follows the phase passed in: "Three phase" is row 1.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(0);
		idle();
		// Choosing row 0 sends its index back through setPhase and dismisses the dialog.
		assertEquals("javascript:setPhase(\"0\")", lastUrl());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void chooseADate() {
		page.openDatePickerDialog("lastBillDate", "05/11/2026");
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.getDatePicker();
		assertEquals(2026, picker.getYear());
		// DatePicker months are zero-based, so 10 is November from "05/11/2026".
		assertEquals(10, picker.getMonth());
		assertEquals(5, picker.getDayOfMonth());

		// Month 0 is January; the date comes back zero-padded as dd/MM/yyyy.
		dialog.updateDate(2027, 0, 9);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:callFromActivity_RetDate(\"lastBillDate\", \"09/01/2027\")", lastUrl());

		// An empty date opens the picker at today.
		page.openDatePickerDialog("currentDate", "");
		idle();
		picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(today(), picker.getDayOfMonth() + "/" + (picker.getMonth() + 1) + "/" + picker.getYear());
	}

	@Test
	public void helpDisclaimerAndAboutDialogs() throws InterruptedException {
		// ShowHelp is called from a separate thread like the page's calls. The other dialogs are
		// called on the test thread and read back without idling.
		fromPage(page::ShowHelp);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
		assertTrue(message(dialog).getText().toString().startsWith("This app calculates current bill amount"));
		assertNotEquals(Typeface.MONOSPACE, message(dialog).getTypeface());

		page.ShowHelpMal();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
		assertTrue(message(dialog).getText().toString().startsWith("ഈ അപ്ലിക്കേഷൻ"));

		page.ShowDisclaimer();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(dialog).getText().toString().startsWith("This app is developed by a consumer of KSEB"));

		page.ShowAbout();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		TextView about = message(dialog);
		// The About text must carry exactly one URLSpan. The text view also needs
		// LinkMovementMethod, or the link would not respond to taps.
		URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.getText().length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://www.meterwise.example", links[0].getURL());
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
		assertNotEquals(Typeface.MONOSPACE, about.getTypeface());
	}

	@Test
	public void rateOpensTheStoreOrElseItsWebPage() {
		// By default Robolectric records any started intent, so the store intent is taken.
		page.RateThisApp();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.prirerel.kseb"), store.getData());

		// No store app: only a browser handles the web page.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.prirerel.kseb"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// From here startActivity throws ActivityNotFoundException for intents nothing resolves.
		// The store intent then fails and the activity falls back to the web page, which the
		// registered browser resolves.
		shadowOf(activity.getApplication()).checkActivities(true);
		page.RateThisApp();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void shareOpensAChooserForPlainText() {
		page.ShareThisApp();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Android App to find KSEB bill amount"));
	}

	@Test
	public void webLinksOpenOutsideAndPagesStay() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Returning true keeps the WebView from loading the outside URL, which goes to a viewing
		// intent instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/tariff"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/tariff"), view.getData());

		// The asset page returns false and starts nothing, so it loads in the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
