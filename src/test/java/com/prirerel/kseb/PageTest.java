/*
 * Loads the asset page in HtmlUnit and replaces java2JSAgentVar with a stub whose methods only
 * record each call as "name(arg|arg)". setInitialValues is then called as the activity does after
 * load, so every test starts from a filled form. Tests either click elements and compare the
 * recorded calls, or call the functions the activity sends and read the fields back. Together with
 * MainActivityTest, this covers both sides of each job across the interface.
 */
package com.prirerel.kseb;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The page's side of each job, in HtmlUnit, with a java2JSAgentVar that records what the page calls. */
public class PageTest {
	private WebClient client;
	private HtmlPage page;

	@Before
	public void load() throws Exception {
		client = new WebClient();
		// The path is relative to the working directory, so the tests must run from the module
		// directory.
		page = client.getPage(new File("src/main/assets/index.html").toURI().toURL());
		// The stub must list every method the page calls; a call to a missing one would be a
		// script error rather than a recorded call.
		page.executeJavaScript("var java2JSAgentVar = { calls: [] };"
				+ "['SubmitForm', 'ShowBreakup', 'ShowPhaseSelector', 'openDatePickerDialog', 'ShowHelp', 'ShowHelpMal',"
				+ " 'ShowDisclaimer', 'ShowAbout', 'RateThisApp', 'ShareThisApp'].forEach(function (name) {"
				+ "  java2JSAgentVar[name] = function () {"
				+ "    java2JSAgentVar.calls.push(name + '(' + Array.prototype.join.call(arguments, '|') + ')'); };"
				+ "});");
		// Same arguments as the restarted activity sends in MainActivityTest, so the form here
		// matches that case.
		page.executeJavaScript("setInitialValues('Single phase', '01/10/2026', '1000', '05/11/2026', '1250')");
	}

	@After
	public void close() {
		// Closing the client releases its windows and script engine between tests.
		client.close();
	}

	private String value(String id) {
		return ((HtmlInput) page.getElementById(id)).getValue();
	}

	private String text(String id) {
		return page.getElementById(id).getTextContent();
	}

	private String callsAfterClicking(String... ids) throws Exception {
		// Resets the record so only calls caused by the clicks below are returned.
		page.executeJavaScript("java2JSAgentVar.calls = []");
		for (String id : ids)
			page.getElementById(id).click();
		// Calls come out space-separated in click order.
		return page.executeJavaScript("java2JSAgentVar.calls.join(' ')").getJavaScriptResult().toString();
	}

	@Test
	public void initialValuesFillTheFormAndCalculateSendsThem() throws Exception {
		assertEquals("Single phase", value("phase"));
		assertEquals("01/10/2026", value("lastBillDate"));
		assertEquals("1000", value("lastMeterReading"));
		assertEquals("05/11/2026", value("currentDate"));
		assertEquals("1250", value("currentMeterReading"));
		assertEquals("SubmitForm(Single phase|01/10/2026|1000|05/11/2026|1250)", callsAfterClicking("calculate"));
	}

	@Test
	public void phaseAndDatesAreChosenThroughTheActivity() throws Exception {
		assertEquals("ShowPhaseSelector(Single phase) openDatePickerDialog(lastBillDate|01/10/2026)"
				+ " openDatePickerDialog(currentDate|05/11/2026)",
				callsAfterClicking("phase", "lastBillDate", "currentDate"));
		// The activity's index maps back to the phase label: '1' is Three phase.
		page.executeJavaScript("setPhase('1')");
		assertEquals("Three phase", value("phase"));
		page.executeJavaScript("setPhase('0')");
		assertEquals("Single phase", value("phase"));
		page.executeJavaScript("callFromActivity_RetDate('currentDate', '09/01/2027')");
		assertEquals("09/01/2027", value("currentDate"));
		// Only the field named in the call changes; the other date keeps its value.
		assertEquals("01/10/2026", value("lastBillDate"));
	}

	@Test
	public void resultsAndBreakupLinks() throws Exception {
		page.executeJavaScript("setTableData('0','250.0','Rs.1142.00','35','7.14 units/day','01/12/2026','435.714','Rs.2459.00')");
		assertEquals("250.0", text("units"));
		assertEquals("Rs.1142.00", text("amount"));
		assertEquals("35", text("days"));
		assertEquals("7.14 units/day", text("average"));
		assertEquals("01/12/2026", text("nextBillDate"));
		assertEquals("435.714", text("estimatedUnits"));
		assertEquals("Rs.2459.00", text("estimatedBill"));
		// Each breakup link sends the phase code and its own units, measured or estimated.
		assertEquals("ShowBreakup(0|250.0) ShowBreakup(0|435.714)", callsAfterClicking("breakup", "estimatedBreakup"));
	}

	@Test
	public void linksCallTheActivity() throws Exception {
		assertEquals("ShowHelp() ShowHelpMal() ShowDisclaimer() ShowAbout() RateThisApp() ShareThisApp()",
				callsAfterClicking("help", "helpMal", "disclaimer", "about", "rate", "share"));
	}
}
