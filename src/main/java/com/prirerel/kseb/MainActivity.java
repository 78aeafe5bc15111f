/*
 * Runs a bundled HTML page in a WebView as a domestic electricity bill calculator. The page calls
 * the JavaScript bridge object, and the activity answers by running JavaScript calls back into the
 * page. Bridge calls do not run on the UI thread, so they either post a numbered message to
 * messageHandler or pass the dialog to runOnUiThread. calculateBill turns a phase and a unit count
 * into a rounded total and fills breakupText. submitBillForm saves the form to shared preferences,
 * works out units, a per-day average and a 61-day estimate, and sends them to the page, which
 * loadInitialValues refills from those preferences after each load.
 */
package com.prirerel.kseb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public  class MainActivity extends Activity {
	
	/**
	 * Holds a "javascript:" URL that message 1 loads into webView. It is read only when the
	 * message runs, so a value written before then replaces one still waiting.
	 */
	String pendingScript;
	WebView webView;
	/**
	 * Field name and value from the page, kept here until message 2 or 3 runs on the main thread,
	 * because the bridge methods that set them run on another thread.
	 */
	public String pendingTarget;
	public String pendingValue;	
	/**
	 * Rebuilt by every calculateBill call. ShowBreakup reads it right after its own call.
	 */
	public String breakupText;
	
	/**
	 * Created with the activity on the main thread, so this no-argument Handler handles its
	 * messages on the main looper, where WebView and dialog calls must run. Code 1 loads
	 * pendingScript, code 2 opens the date picker and code 3 opens the phase chooser.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				webView.loadUrl(pendingScript);
			}
			else if (msg.what == 2){
				showDatePicker(pendingTarget,pendingValue);
			}
			else if (msg.what == 3){
				showPhaseDialog(pendingTarget);
			}
		}
	};
		
	public class MyJavaScriptInterface	{
	    /**
	     * The context argument is not kept; members use the enclosing activity directly.
	     */
	    MyJavaScriptInterface(Context c) {     }
	
	    @SuppressLint("SimpleDateFormat")
		@JavascriptInterface
		public void openDatePickerDialog(String who,String value){	
			pendingTarget = who;
			pendingValue = value;
			
			messageHandler.sendEmptyMessageDelayed(2, 100);			
		}
	
	    @SuppressLint("SimpleDateFormat")
		@JavascriptInterface
	    public void ShowPhaseSelector(String who){	   
			pendingTarget = who;
			
			messageHandler.sendEmptyMessageDelayed(3, 100);			
	    }
		  
		@JavascriptInterface
		public void RateThisApp()
		{
			rateApp();
		}
		
		@JavascriptInterface
		public void ShareThisApp()
		{
			shareApp();
		}
		
		@JavascriptInterface
		public void ShowHelp()
		{
			showMessageDialog("Help","This app calculates current bill amount for KSEB domestic consumers using your meter reading. Based on average usage per day, estimated bill amount for next bill date is also calculated.\n\n"+
				"Following fields are to be entered to find your bill amount.\n\n"+
				"- Phase : Select Three phase or single phase. you can find it in your last kseb bill.\n\n"+
				"- Last bill meter reading : Meter reading recorded in your last KSEB bill."+"\n\n"+
				"- Last bill date : Date on which you got your last KSEB bill. This is required to calculate next bill date."+"\n\n"+
				"- Current meter reading : Meter reading shown in your KSEB meter. "+"\n\n"+
				"- Current date \n"
				+"\nAfter entering the above fields, click the calculate bill button to show the following details\n\n"+
				"- Units Used : units used till now. Last bill meter reading to current meter reading."+"\n\n"+
				"- Bill Amount : Bill Amount calculated as of current date according to units used. "+"\n\n"+
				"- No of days after previous bill "+"\n\n"+
				"- Average usage : This is average units used per day. That is 'units used' divided by 'No of days after next bill'"+"\n\n"+
				"- Estimated usage : This section shows estimated bill on next billing date"+"\n\n"+
				"- Next bill date : This is calculated by adding 61 days to last bill date."+"\n\n"+
				"- Estimated units : This is average usage till now multiplied by 61. "+"\n\n"+
				"- Estimated bill : This is the bill amount calculated for estimated units."+"\n\n"+
				"Note : Next bill date is calcuated 61 days from last bill date. This may vary few days and the actual bill may differ accordingly."+
				"\n\n",false,false);
		}
		
		@JavascriptInterface
		public void ShowHelpMal()
		{
			showMessageDialog("Help", 
			"ഈ അപ്ലിക്കേഷൻ ഉപയോഗിച്ച് നിങ്ങളുടെ ഇപ്പോഴത്തെ കെ.എസ്.ഇ.ബി ഗാർഹിക ബില്ല് തുക കണ്ട് പിടിക്കാം. നിങ്ങളുടെ ശരാശരി ഉപയോഗം പ്രകാരം അടുത്ത ബില്ലിംഗ് തിയതിയിൽ നിങ്ങളുടെ ബിൽ  ഏകദേശം എത്ര വരും എന്നും അറിയാം.\n\n"+
			"നിങ്ങളുടെ ബിൽ തുക അറിയാൻ ഈ വിവരങ്ങൾ കൊടുക്കുക\n\n"+
			"- Phase : ത്രീ ഫേസ്(Three phase)ആണോ സിംഗിൾ ഫേസ് (single phase) ആണോ എന്ന് തിരഞ്ഞെടുക്കൂ.\n\n"+
			"- Last bill meter reading : അവസാനം നിങ്ങൾക്ക് ലഭിച്ച കെ.എസ്.ഇ.ബി ബില്ലിൽ രേഖ പെടുത്തിയ മീറ്റർ റീഡിംഗ്\n\n"+
			"- Last bill date : അവസാനം ലഭിച്ച ബില്ലിന്റെ തിയതി\n\n"+
			"- Current meter reading : ഇപ്പോൾ നിങ്ങളുടെ മീറ്ററിൽ കാണിക്കുന്ന റീഡിംഗ്.\n\n"+
			"- Current date : ഇന്നത്തെ തിയതി.\n\n"+
			"മുകളിൽ കൊടുത്ത കാര്യങ്ങൾ കൊടുത്ത ശേഷം , 'Calculate bill' എന്ന ബട്ടൺ അമർത്തുക. അപ്പോൾ താഴെ കൊടുത്ത വിവരങ്ങൾ  അറിയാം.\n\n"+
			"- Units Used : കഴിഞ്ഞ ബില്ലിന് ശേഷം എത്ര യൂണിറ്റ് ഉപയോഗിച്ചു. അതായത് അവസാന ബില്ലിലെ റീഡിംഗ് മുതൽ ഇപ്പോഴത്തെ മീറ്റർ റീഡിംഗം വരെ.\n\n"+
			"- Bill Amount : ഇത് വരെ ഉപയോഗിച്ച യൂണിറ്റുകൾക്കുള്ള ബിൽ തുക \n\n"+
			"- No of days after previous bill : കഴിഞ്ഞ ബില്ല് വന്നതിന് ശേഷം എത്ര ദിവസമായി\n\n"+
			"- Average usage : ഒരു ദിവസം എത്ര യൂണിറ്റ് ശരാശരി ഉപയോഗിക്കുന്നു. ഇത് വരെ ഉപയോഗിച്ച യൂണിറ്റിനെ കഴിഞ്ഞ ബില്ലിന് ശേഷം ഉള്ള ദിവസങ്ങൾ കൊണ്ട് ഹരിക്കുന്നു.\n\n"+
			"- Estimated usage : ഇവിടെ അടുത്ത ബില്ലിൽ കണക്കാക്കുന്ന വിവരങ്ങൾ അറിയാം\n\n"+
			"- Next bill date : അടുത്ത ബില്ല് വരുന്ന തിയതി. കഴിഞ്ഞ ബിൽ തിയതിയുടെ കൂടെ 61 ദിവസം കൂട്ടി അടുത്ത ബിൽ തിയതിയാണ് ഇത്.\n\n"+
			"- Estimated units : അടുത്ത ബില്ലിൽ കണക്കാക്കപ്പെടുന്ന യൂണിറ്റുകൾ. ഇപ്പോൾ  ശരാശരി ഉപയോഗിക്കുന്ന യൂണിറ്റുകളെ 61 കൊണ്ട് ഗുണിക്കുന്നു \n\n"+
			"- Estimated bill : അടുത്ത ബില്ലിൽ കണക്കാക്കപ്പെടുന്ന തുക. മുകളിൽ കണക്കാക്കപ്പെട്ട യൂണിറ്റുകൾക്കുള്ള ബിൽ തുക\n\n"+
			"അടുത്ത ബില്ല് തിയതി കഴിഞ്ഞ ബില്ല് തിയതിയോട് 61 ദിവസം കൂട്ടിയാണ് കണക്കാക്കുന്നത്. ഇത് കുറച്ച് ദിവസം മാറ്റം വന്നേക്കാം, അതനുസരിച്ച് ബില്ല് തുകയും മാറാം.\n\n",false,false);
		}
		
		@JavascriptInterface
		public void ShowDisclaimer()
		{
			showMessageDialog("Disclamier","This app is developed by a consumer of KSEB and is not directly related to KSEB in anyway. The calculations are based on the tariff given by KSEB in their site. We are not responsible for any loss incurred by using this application. Users are advised to verify the calculation shown in the application."+
				"\n\n"+
				"അറിയിപ്പ് : ഈ അപ്ലിക്കേഷൻ ഒരു കെ.എസ്.ഇ.ബി ഉപയോക്താവ് ഉണ്ടാക്കിയത് എന്നല്ലാതെ, ഈ അപ്ലിക്കേഷനിന് "+
				" കെ.എസ്.ഇ.ബി യുമായി നേരിട്ട് ഒരു ബന്ധവുമില്ല.  കെ.എസ്.ഇ.ബി പുറത്തിറക്കിയ നിരക്ക് പ്രകാരമാണ് ബിൽ തുക കണക്ക് കൂട്ടുന്നത്. ഈ പ്രോഗ്രം ഉപയോഗിച്ച് വല്ല നഷ്ടവും ഉണ്ടായാൽ ഞങ്ങൾ ഉത്തരവാദികളല്ല. ഇതിൽ കാണിക്കുന്ന കണക്കുകൂട്ടലുകൾ ശരിയാണെന്ന് നിങ്ങൾ തന്നെ ഉറപ്പ് വരുത്തേണ്ടതാണ്."
				,false,false);
		}
		
		@JavascriptInterface
		public void ShowBreakup(String phase,String totalUnits)
		{
			// The page encodes phase as "0" or "1", but calculateBill only recognises the
			// spelled-out names. Any other code becomes an empty name, which gets no fixed charge
			// or meter rent.
			if(phase.equals("0"))
				phase="Single phase";
			else if(phase.equals("1"))
				phase="Three phase";
			else phase="";
			
			// Double.valueOf throws NumberFormatException on text that is not a number. The
			// returned total is not used here: calculateBill also writes breakupText, which is
			// shown in a monospace dialog so its padded columns line up.
			calculateBill(phase,Double.valueOf(totalUnits));
			
			showMessageDialog("",breakupText,true,false);
		}
		
		@JavascriptInterface
		public void ShowAbout()
		{			
			showMessageDialog("About","Meterwise KSEB Calculator v1.3" + "\n\n" +"Developed by "  + "\n"+"Meterwise Software" + "\n" +"http://www.meterwise.example "+"\n\n"+"Last updated :"+"\n"+"01 Aug 2020", false,true);
		}
	
		@JavascriptInterface
		public void SubmitForm(String phase,String lastBillDate,String lastMeterReading,String currentDate,String currentMeterReading)
		{
			// submitBillForm runs on this bridge thread and reaches the page only by posting
			// message 1.
			submitBillForm(phase,lastBillDate,lastMeterReading,currentDate,currentMeterReading);
		}
	}
	
	 /**
	  * Returns the bill in rupees, rounded up to a whole rupee, and rebuilds breakupText. Duty is
	  * 10% of energy charge, fixed charge and meter rent depend on phase, and subsidies apply only
	  * at 240 units or less when phase is not three phase. Worked example, single phase with 250
	  * units: energy 925, duty 92.50, fixed 110 and rent 14.28 give 1141.78, which is rounded to
	  * 1142.
	  */
	 private double calculateBill(String phase,double totalUnits){
		 
		 double totalpayable=0;
		 double ec_subsidy=0,fc_subsidy=0;
		 
		 double EC_units = totalUnits;
		 	
		 int unitsFirstSlab[] = {100,200,300,400,500};
		 double rateFirstSlab[] = {3.15, 3.70, 4.80, 6.40, 7.60};
		 
		 int unitsSecondSlab[] = {501, 601, 701, 801, 1001};
		 double rateSecondSlab[] = {5.80, 6.60, 6.90, 7.10, 7.90};
		 
		 double totalEnergyChargeSlab = 0;
		 
		 // A count between 500 and 501, such as 500.5, still takes this banded branch.
		 if(totalUnits < 501){ 
			 //for the total units upto 500 or less , EC will be calculated in slabs
			 
			 EC_units = totalUnits;
			 // Walks the bands from the top: units above unitsFirstSlab[i] are charged at
			 // rateFirstSlab[i+1], and the rest is capped at that bound. For 250 units, the 50
			 // units above 200 at 4.80 cost 240, then the 100 units above 100 at 3.70 cost 370.
			 for(int i=3; i >= 0 ; i--){ 
				 if ( EC_units >= unitsFirstSlab[i]){
					 // The ×10 and ÷10 scaling leaves the value unchanged; the result is the units
					 // above the band bound.
					 double unitsAbove = (EC_units * 10 - unitsFirstSlab[i] * 10) / 10;
					 totalEnergyChargeSlab = totalEnergyChargeSlab + unitsAbove * 10 * (rateFirstSlab[i+1]*10)/100;

					 EC_units = unitsFirstSlab[i];
				 } 
			 }	
			 
			 // The lowest 100 units, or all units when there are fewer, are charged at the first
			 // rate: 100 × 3.15 = 315, which completes 925 for 250 units.
			 totalEnergyChargeSlab = totalEnergyChargeSlab + EC_units * 10 * (rateFirstSlab[0]*10)/100;
				 
		 }
		 else if(totalUnits >= 501) { 
			 // if units >500 EC will be calculated on the single slab rate
			   for(int i=unitsSecondSlab.length-1; i >= 0 ; i--){ 
				 // The whole unit count is billed at the rate of the highest threshold it reaches,
				 // and break stops at the first match from the top. For 650 units the match is
				 // 601, so 650 × 6.60 = 4290. Since totalUnits is at least 501 here, index 0
				 // always matches.
				 if ( EC_units >= unitsSecondSlab[i]){
					
					 totalEnergyChargeSlab = EC_units * 10 * (rateSecondSlab[i]*10)/100;
					 break;
				 } 
			 }	
		 }
		 	     
		 // The energy-charge subsidy is 0.35 per unit up to 80 units, then 28 plus 0.50 per unit
		 // above 80. For 100 units that is 28 + 10 = 38. A flat fixed-charge subsidy of 40 goes
		 // with it.
		 if(totalUnits <= 240){
			 double totalUnits_mul1000 = totalUnits * 1000, subs;
			 if(totalUnits <= 80){ 
			   	 subs = 35 * totalUnits_mul1000 / 100000; 
			 }
			 else { 
			   	 subs = 50 * (totalUnits_mul1000 - 80000);
			   	 subs = 28 +  ( subs / 100000);
			 }
			 ec_subsidy = subs; fc_subsidy = 40;
		 }  
		 	
		 double fixedcharge=0, meter_rent=0;
		 // Single-phase fixed charge steps by 100-unit band; 250 units falls under 301 and gives
		 // 110.
		 if(phase.equals("Single phase")){ 
				 if( totalUnits < 101) fixedcharge = 70;
				 else if( totalUnits < 201) fixedcharge = 90;
				 else if( totalUnits < 301) fixedcharge = 110;
				 else if( totalUnits < 401) fixedcharge = 140;
				 else if( totalUnits < 501) fixedcharge = 160;
				 else if( totalUnits < 601) fixedcharge = 200;
				 else if( totalUnits < 701) fixedcharge = 220;
				 else if( totalUnits < 801) fixedcharge = 240;
				 else if( totalUnits < 1001) fixedcharge = 260;
				 else if( totalUnits > 1000) fixedcharge = 300; 
			
				meter_rent = 14.28;
		 }
		 else if(phase.equals("Three phase")){ 		
				 // The paired conditions make 0–200 units cost 180, up to 500 units cost 200, and
				 // up to 700 units cost 220.
				 if( totalUnits < 101 || totalUnits < 201 ) {fixedcharge = 180;}
					 else if( totalUnits < 301 || totalUnits < 401 || totalUnits < 501) fixedcharge = 200;
					 else if( totalUnits < 601 || totalUnits < 701) fixedcharge = 220;
					 else if( totalUnits < 801) fixedcharge = 240;
					 else if( totalUnits < 1001) fixedcharge = 260;
					 else if( totalUnits > 1000) fixedcharge = 300;
				
				meter_rent = 35.7;
				
				// Subsidies worked out above are cleared, so three-phase bills never carry them.
				ec_subsidy = 0; fc_subsidy = 0;
		 }
 
		 // Amounts are summed in paise (×100) and divided back at the end. Duty is 10 ×
		 // energyCharge / 10000 rupees, which is 10% of the energy charge: 92.50 on 925.
		 double energyCharge = totalEnergyChargeSlab*100;
		 double duty = 10 * energyCharge / 10000;
		 totalpayable =   ( fixedcharge*100 + meter_rent*100 + energyCharge + duty*100
				- fc_subsidy*100 - ec_subsidy*100 )/100;
		 
		 // round the total up to the next whole rupee and add the difference to the energy charge
		 if(totalpayable != (int) totalpayable)
		 {
			 // The fraction up to the next rupee is added to the energy charge so the breakup
			 // lines still add up to the total. For 1141.78, 0.22 is added and the total becomes
			 // 1142.
			 totalEnergyChargeSlab += 1 - (totalpayable-(long)totalpayable);
			 totalpayable = ((long) totalpayable)+1;
		 }
		 
		 // Subsidy lines are added only when non-zero and are printed as negative amounts.
		 breakupText = formatBreakupLine("Energy charge",String.format("%.2f", totalEnergyChargeSlab));
		 breakupText = breakupText + formatBreakupLine("Duty",String.format("%.2f", duty));
		 breakupText = breakupText + formatBreakupLine("Fixed Charge",String.format("%.2f", fixedcharge));
		 breakupText = breakupText + formatBreakupLine("Meter rent",String.format("%.2f", meter_rent));
		 if(ec_subsidy > 0)
			 breakupText = breakupText + formatBreakupLine("EC Subsidy",String.format("%.2f", -ec_subsidy)); 
		 if(fc_subsidy > 0)
			 breakupText = breakupText + formatBreakupLine("FC Subsidy",String.format("%.2f", -fc_subsidy));
		 breakupText = breakupText + formatBreakupLine("Total",String.format("%.2f", totalpayable));
		
		 return totalpayable;
	}

	/**
	 * A 13-character label plus its colon fills 14 columns, and padding the amount to 9 makes
	 * every amount end at column 23. "Duty" gets 9 spaces and "925.22" gets 3 leading spaces. An
	 * amount of 9 or more characters moves to the next line and is padded to end at column 23 too.
	 * An amount longer than 22 characters follows the colon unpadded.
	 */
	private String formatBreakupLine(String lbl, String amount)
	{ 
		// label padded to 13 chars; amount right-aligned in a 9 char column, or on its own line if longer
		int lblalign = 13 - lbl.length();
		// new String(new char[n]) holds n NUL characters, which are replaced with spaces to make
		// the padding.
		String s = lbl + (lblalign > 0 ? new String(new char[lblalign]).replace('\0', ' ') : "") + ":";		
		int amtalign = 9 - amount.length();
		if( amtalign > 0) //single line
		{
			s = s + new String(new char[amtalign]).replace('\0', ' ');	
		}
		else // multiple line
		{			 
			amtalign = 23 - amount.length();
			if( amtalign > 0)
			{
				s = s + "\n";				
				s = s + new String(new char[amtalign]).replace('\0', ' ');
			}
		}
		
		s = s + amount + "\n";
		
		return s;
	}
	
	/**
	 * Shows an info dialog with an OK button. monospace is used for the bill breakup, and
	 * clickablelink turns web addresses in the text into links.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void showMessageDialog(final String title, final String msg ,final boolean monospace,final boolean clickablelink)
	{
		// JavaScript-interface calls arrive off the UI thread, and a dialog is shown on it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Reposts the same call to the UI thread and returns. The parameters are final so the
			// anonymous Runnable can capture them.
			runOnUiThread(new Runnable() {
				public void run() { showMessageDialog(title, msg, monospace, clickablelink); }
			});
			return;
		}
		SpannableString msgstring = new SpannableString( msg);
		
		if(clickablelink)
			Linkify.addLinks(msgstring, Linkify.WEB_URLS);
		
		AlertDialog.Builder adb;
		// The two-argument builder with a Holo light theme needs Honeycomb or later; older
		// releases use the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)		{
		    adb = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		} else {
		    adb = new AlertDialog.Builder(this);
		}
		
		adb.setTitle(title);
		adb.setMessage(msgstring);
		adb.setIcon(android.R.drawable.ic_dialog_info);		
		
		// The listener does nothing because an AlertDialog button dismisses the dialog by itself.
		adb.setPositiveButton("OK", new AlertDialog.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
	    });
		
		
	    // The message view is looked up after show(), because the dialog builds its views only
	    // when it is shown.
	    AlertDialog alertDialog = adb.show();
	    
	    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView tv = null;
	    try
	    {
			// LinkMovementMethod makes the Linkify spans respond to taps. If the lookup fails, the
			// exception is swallowed and the text stays plain.
			tv = ((TextView) alertDialog.findViewById(android.R.id.message));
			tv.setClickable(true);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
	    }catch(Exception err){}
	    
	    if(monospace)
		((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface( Typeface.MONOSPACE);
	}
	
	/**
	 * Preselects the row for the current phase; any other text preselects single phase. Tapping a
	 * row sends its index (0 or 1) to the page's setPhase through message 1, using the same codes
	 * ShowBreakup decodes, and closes the dialog.
	 */
	void showPhaseDialog(String phase)
    {		
    	int checkedItem=0;
    	if(phase.equals("Single phase"))
    		checkedItem=0;
    	else if(phase.equals("Three phase"))
    		checkedItem=1;
    		
    	 
    	 final CharSequence[] items = {"Single phase", "Three phase"};
    	

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select phase");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                pendingScript = "javascript:setPhase(\"" + Integer.toString(item) + "\")";
                
                messageHandler.sendEmptyMessageDelayed(1,100);
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	    
    }
    
	/**
	 * Opens this package's store listing through the market: scheme. When no app handles that
	 * scheme, it falls back to the web listing.
	 */
	private void rateApp()
    {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
	            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    try {
	        startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	        startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
	    }
    }
	
	/**
	 * Offers a plain-text share with a store link through the system chooser; any exception from
	 * building or starting it is ignored.
	 */
	private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Meterwise KSEB Bill Calculator");
            sendIntent.putExtra(Intent.EXTRA_TEXT,"\n" + "Android App to find KSEB bill amount" +"\n"+"\n"+
						"https://play.google.com/store/apps/details?id=com.meterwise.kseb" +
						" "+"\n"+"\n");
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        } catch (Exception e) {
        }
    }
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new WebChromeClient());
        
        // The form is refilled only when the bundled index page finishes loading, not for other
        // pages.
        webView.setWebViewClient(new WebViewClient() {        	
			@Override
            public void onPageFinished(WebView view, final String url) {
                if(url.equals("file:///android_asset/index.html"))
                	loadInitialValues();
                
            }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)  {                    
                // Web links open in an external viewer and return true so the WebView does not
                // load them. Other URLs, such as file pages, load in place.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {                        
                    view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                } else {
                    return false;   
                 }
			}
        });
                        
        webView.setClickable(true);
        
        // The bridge calls and the javascript: URLs loaded by message 1 both need JavaScript
        // enabled before the page runs.
        webView.getSettings().setJavaScriptEnabled(true);
    
        // Page script calls MyJavaScriptInterface methods through the global name java2JSAgentVar.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "java2JSAgentVar");
        
        webView.loadUrl("file:///android_asset/index.html");
	}
	
	/**
	 * Builds a setInitialValues call from saved values. On first run it uses defaults: Three
	 * phase, today as the last bill date, and empty readings. The current-date argument is always
	 * today.
	 */
	private void loadInitialValues()
	{
		Calendar c = Calendar.getInstance();
	    int day = c.get(Calendar.DAY_OF_MONTH);
	    // Calendar.MONTH is zero-based, hence the + 1. Day and month are not zero-padded here,
	    // unlike the dd/MM/yyyy strings from the date picker.
	    int month = c.get(Calendar.MONTH) + 1;
	    int year = c.get(Calendar.YEAR);
	    String todaysDate = day + "/" + month + "/" + year;		
		
		pendingScript = "javascript:" + 
				"setInitialValues('" + getPrefString(this,"Phase","Three phase") + "'" +
				",'"+ getPrefString(this,"lastBillDate", todaysDate)+"'"+
				",'"+ getPrefString(this,"lastMeterReading","") +"'"+
				",'"+ todaysDate +"'"+
				",'"+ getPrefString(this,"currentMeterReading","") +"')" ;
		
		// The script is posted as message 1, which the handler loads into webView on the main
		// thread.
		messageHandler.sendEmptyMessageDelayed(1, 1);
	}
	
	public static String getPrefString(Context ctx , final String key,String default_value)
	{		
		// The file name must match the one in putPrefString.
		return ctx.getSharedPreferences("ScreenValue",Context.MODE_PRIVATE).getString(key,default_value);
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public static boolean putPrefString(Context ctx , final String key,String value)
	{		
	    SharedPreferences.Editor editor = ctx.getSharedPreferences("ScreenValue",Context.MODE_PRIVATE).edit();
	    editor.putString(key, value);
	    return editor.commit();
	}
	
	private void submitBillForm(String phase,String lastBillDate,String lastMeterReading,
			String currentDate,String currentMeterReading)
	{		
		// All five raw values are saved before any check, so they reappear on the next page load
		// even if the calculation stops below.
		putPrefString(this,"Phase",phase);
		putPrefString(this,"lastBillDate",lastBillDate);
		putPrefString(this,"lastMeterReading",lastMeterReading);
		putPrefString(this,"currentdate",currentDate);
		putPrefString(this,"currentMeterReading",currentMeterReading);
		
		// A blank last reading counts as 0, while a blank current reading stops with a prompt.
		// Text that is not a number makes Double.valueOf throw NumberFormatException.
		if(lastMeterReading.trim().equals(""))
			lastMeterReading = "0";
		
		if(currentMeterReading.trim().equals(""))
		{
			showMessageDialog("Enter meter reading","Please enter current meter reading",false,false);
			return;
		}
		
		double perDayAvg=0,estimatedUnits=0,estimatedBill=0;
		double lastReading = Double.valueOf(lastMeterReading);

		// Readings of 1234.5 and 1000 give (12345 − 10000) / 10 = 234.5 units.
		double unitsUsed = (Double.valueOf(currentMeterReading)*10 - lastReading*10)/10;
		
		double billAmount = calculateBill(phase,unitsUsed);
		
		// Both dates are parsed as dd/MM/yyyy. A result of 0 or less leaves the average and the
		// estimate at 0.
		long datediffday = daysBetween(lastBillDate,currentDate,"dd/MM/yyyy");
		
		if(datediffday > 0)
		{
			// 234.5 units over 35 days gives 6.7 units per day. estimatedUnits then projects this over
			// a 61-day cycle: 6.7 × 61 = 408.7.
			perDayAvg = (unitsUsed*100)/datediffday/100;
			
			estimatedUnits = ((perDayAvg*100)*61)/100;
			estimatedBill = calculateBill(phase,estimatedUnits);
		}
		
		// The next bill date is sent even when no average could be worked out.
		String nextBillDate = addDaysToDate(lastBillDate,61);		
		
		// Encodes phase back into the page's 0/1 form; any other name gives an empty code.
		String phaseForJS = "";
		if(phase.equals("Single phase"))
			phaseForJS = "0";
		else if(phase.equals("Three phase"))
			phaseForJS = "1";
		
		// setTableData receives, in order: phase code, units used, bill, days since last bill,
		// per-day average, next bill date, estimated units to three decimals, and estimated bill.
		pendingScript = "javascript:" + "setTableData('" +
			phaseForJS + "','"+
			Double.toString(unitsUsed) + "','"+
			"Rs." + String.format("%.2f", billAmount) + "','"+
			Long.toString(datediffday) + "','"+
			String.format("%.2f", perDayAvg) + " units/day" + "','"+
			nextBillDate + "','"+
			String.format("%.3f", estimatedUnits) + "','"+
			"Rs." + String.format("%.2f", estimatedBill) + "')" ;			

		messageHandler.sendEmptyMessageDelayed(1,1);
	}
	
	/**
	 * Calendar.add rolls the month and year over as needed. If strDate does not parse, the stack
	 * trace is printed and the calendar keeps the current time, so the result counts from today.
	 */
	@SuppressLint("SimpleDateFormat")
	public String addDaysToDate(String strDate,int daysToAdd)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(formatter.parse(strDate));
		} catch (ParseException e) {			 
			e.printStackTrace();
		}
		cal.add(Calendar.DATE, daysToAdd); 
			
		return (formatter.format(cal.getTime()));		   		   
	}

    /**
     * A negative count comes back when endDate is before startDate; division truncates toward
     * zero, so −1.5 days gives −1.
     */
    @SuppressLint("SimpleDateFormat")
	public long daysBetween(String startDate,String endDate,String pattern)
	{
	    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
	    Date d1 = null;
	    Date d2 = null;

	    try {
	        d1 = sdf.parse(startDate);
	        d2 = sdf.parse(endDate);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return 0;
	    }

	    // Partial days are dropped by integer division. A date not in the given pattern gives 0.
	    return (d2.getTime()-d1.getTime())/(1000*60*60*24);
	}
	
	/**
	 * An empty value opens the picker on today. Otherwise value must split on "/" into three
	 * numeric parts, or parseInt or the array index throws.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showDatePicker(final String target,String value)
    {
		int mYear;
        int mMonth;
        int mDay;
        
        if(value.equals(""))
        {
        	Calendar mcurrentDate = Calendar.getInstance();
        	mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
        	mMonth = mcurrentDate.get(Calendar.MONTH);
        	mYear = mcurrentDate.get(Calendar.YEAR);
        }
        else 
        {
        	// value is in dd/MM/yyyy form
        	String[] dateParts = value.split("/");
        	mDay = Integer.parseInt(dateParts[0]);
        	// DatePickerDialog months are zero-based, so 1 is subtracted here and added back in
        	// onDateSet.
        	mMonth = Integer.parseInt(dateParts[1]) - 1;
        	mYear = Integer.parseInt(dateParts[2]);
        }
		
		DatePickerDialog mDatePicker = new DatePickerDialog(this,
		new DatePickerDialog.OnDateSetListener() {			
			public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
				
				// The chosen date goes back zero-padded as dd/MM/yyyy, together with target, so
				// the page's callFromActivity_RetDate knows which field to fill; it is sent
				// through message 1.
				String fulldate = String.format("%02d/%02d/%04d", selectedday,selectedmonth+1,selectedyear);				
				
				pendingScript = "javascript:" + "callFromActivity_RetDate(\""+
							target + "\", \"" + 
							fulldate + "\")" ;
				
				messageHandler.sendEmptyMessageDelayed(1,100);			
				
			}
		},mYear, mMonth, mDay);
		
		mDatePicker.setTitle("Select date");		
	    mDatePicker.show();			   
    }
}
