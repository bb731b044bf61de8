/*
 * Asks a remote version-check endpoint whether this app build may still run, and turns its
 * plain-text answer into one of the eVersionCheckStati results. checkVersion gathers the app name,
 * version code, device identifier, locale, OS release and site id, and posts them through
 * InternetConnector. It then searches the reply for RESULT=OK, STOP or WARNING markers and the
 * text fields that go with each. Every outcome goes to handleResult, which shows a dialog on the
 * current SlitteActivity. The post and parsing run on the calling thread, and only the dialogs are
 * passed to runOnUI.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.res.Configuration;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.ReturnObjects.RO;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.tobit.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClientVersionChecker {
	
	private static final String TAG = ClientVersionChecker.class.getName();
	
	public ClientVersionChecker(){
		
	}
	
	/**
	 * handleResult shows a dialog for WARNING, STOP and ERROR only; STOP is the one status whose
	 * OK button closes the activity.
	 */
	public enum eVersionCheckStati{
		OK,
		WARNING,
		STOP,
		ERROR,
		UNKNOWN
	}
	
	/**
	 * An offline device gets UNKNOWN at once and no request is sent. Each ERROR below is reported
	 * only when the application context exists; otherwise the method just returns.
	 */
	public void checkVersion(final Context context) {
		Log.v(TAG,"checkVersion");
		if (!InternetConnector.isOnline(context))
		{
			handleResult(eVersionCheckStati.UNKNOWN,"");
			return;
		}
		String deviceIdentifier = DeviceIdentifier.getDeviceIdentifier(context);
		// The device's configuration gives the language. If its locale is null, the language is
		// sent as an empty string.
		Configuration config = context.getResources().getConfiguration();
		String language = "";
		if(config.locale != null && config.locale.toString() != null) {
			language = config.locale.toString();
		}
		List<NameValuePair> postVars = new ArrayList<NameValuePair>();
		postVars.add(new BasicNameValuePair("appname", context.getString(R.string.location_name)));
		postVars.add(new BasicNameValuePair("vintern", String.valueOf(StaticMethods.getVersionCode(context))));
		// A null identifier is sent as the literal not_from_market rather than left out.
		postVars.add(new BasicNameValuePair("id", deviceIdentifier==null?"not_from_market":deviceIdentifier));
		// The same language value goes out under both the lang and the language keys.
		postVars.add(new BasicNameValuePair("lang", language));
		postVars.add(new BasicNameValuePair("language", language));
		postVars.add(new BasicNameValuePair("sysver", android.os.Build.VERSION.RELEASE));
		postVars.add(new BasicNameValuePair("sysname", "Android"));
		// Joins two string resources with a hyphen, e.g. 12345 and 678 give 12345-678.
		postVars.add(new BasicNameValuePair("siteid",context.getString(R.string.site_id1)+"-"+context.getString(R.string.site_id2)));
		postVars.add(new BasicNameValuePair("appenv", "distribution"));
		
		InternetConnector conn = new InternetConnector();
		RO ret = conn.postData("https://updates.example/iphonerep/versioncheck/versioncheck.aspx", postVars);
		if(!ret.ok) {
			if(SlitteApp.Companion.getAppContext()!=null) {
				handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.postdata_failed));
			}
			return;
		}
		// The reply is searched by substring from here on, so each marker may appear anywhere in
		// it.
		String answer = (String)ret.getObject();
		// Markers are tested in the order OK, STOP, WARNING, so a reply holding several is handled
		// as the first one that matches.
		if(answer.contains("RESULT=OK"))
		{
			// OK without INTROTEXT= counts as a plain OK with null data; with INTROTEXT= an
			// INTROTEXTTS= field is also required.
			if(answer.length()>0 && answer.contains("INTROTEXT="))
			{
				if(answer.length()>0 && answer.contains("INTROTEXTTS="))
				{
					// The intro text lies between INTROTEXT= (10 characters) and #END, and the
					// timestamp runs from after INTROTEXTTS= (12 characters) to the end, trimmed.
					// For RESULT=OK INTROTEXT=Gr&uuml;n#END INTROTEXTTS= 42 this gives Grün and
					// 42.
					String encodedHtml = answer.substring(answer.indexOf("INTROTEXT=")+10,answer.indexOf("#END"));
					String timestamp = answer.substring(answer.indexOf("INTROTEXTTS=")+12, answer.length()).trim();
					String finalHtml = ReplaceHTMLCharacters(encodedHtml);
					timestamp=ReplaceHTMLCharacters(timestamp);
					if(finalHtml.length()==0){
						if(SlitteApp.Companion.getAppContext()!=null) {
							handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_text));
						}
						return;
					}
					// The timestamp is only checked for being non-empty; its value is not passed
					// on.
					if(timestamp.length()==0){
						if(SlitteApp.Companion.getAppContext()!=null) {
							handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestamp));
						}
						return;
					}
					try{
						handleResult(eVersionCheckStati.OK,finalHtml);
					}catch(NumberFormatException ex){
						if(SlitteApp.Companion.getAppContext()!=null) {
							handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestamp));
						}
					}
				}
				else
				{
					if(SlitteApp.Companion.getAppContext()!=null) {
						handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_ok_but_no_timestampfield));
					}
				}
			}
			else
			{
				handleResult(eVersionCheckStati.OK,null);
			}
		}
		else if(answer.contains("RESULT=STOP"))
		{
			if(answer.length()>0 && answer.contains("TEXT=")){
				// Everything after the first TEXT= is the message, e.g. RESULT=STOP TEXT=Update
				// now gives Update now.
				String text = answer.substring(answer.indexOf("TEXT=")+5);
				text=ReplaceHTMLCharacters(text);
				
				if(text.length()==0){
					if(SlitteApp.Companion.getAppContext()!=null) {
						handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_stop_but_no_text));
					}
					return;
				}
				handleResult(eVersionCheckStati.STOP,text);
			}
			else{
				if(SlitteApp.Companion.getAppContext()!=null) {
					handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_stop_but_no_textfield));
				}
				return;
			}
		}
		else if(answer.contains("RESULT=WARNING")){
			if(answer.length()>0 && answer.contains("TEXT=")){
				// Same parsing as the STOP branch, reported as WARNING instead.
				String text = answer.substring(answer.indexOf("TEXT=")+5);
				text=ReplaceHTMLCharacters(text);
				
				if(text.length()==0){
					if(SlitteApp.Companion.getAppContext()!=null) {
						handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_warning_but_no_text));
					}
					return;
				}
				handleResult(eVersionCheckStati.WARNING,text);
			}
			else{
				if(SlitteApp.Companion.getAppContext()!=null) {
					handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.result_warning_but_no_textfield));
				}
				return;
			}
		}
		else
		{
			if(SlitteApp.Companion.getAppContext()!=null) {
				// An unrecognised reply is reported with the raw server text appended to the error
				// message.
				handleResult(eVersionCheckStati.ERROR, SlitteApp.Companion.getAppContext().getString(R.string.unknown_fullversionchecker_answer) + answer);
			}
		}
	}
	
	/**
	 * Converts only the seven German umlaut and sharp-s entities and leaves any other entity as it
	 * is. The patterns hold no regex metacharacters, so replaceAll here acts as a literal
	 * replacement.
	 */
	private String ReplaceHTMLCharacters(String input)
	{
		Log.v(TAG,"ReplaceHTMLCharacters");
		input = input.replaceAll("&auml;", "ä");
		input = input.replaceAll("&Auml;", "Ä");
		input = input.replaceAll("&ouml;", "ö");
		input = input.replaceAll("&Ouml;", "Ö");
		input = input.replaceAll("&uuml;", "ü");
		input = input.replaceAll("&Uuml;", "Ü");
		input = input.replaceAll("&szlig;", "ß");
		return input;
	}
	
    /**
     * WARNING, STOP and ERROR show a dialog with their text, and only while a SlitteActivity
     * instance exists. OK and UNKNOWN cause no visible change.
     */
    private void handleResult(eVersionCheckStati status,final String data)
    {
    	Log.v(TAG,"handleResult");
    	if(status == null)
    	{
    		return;
    	}
		
		// Without a live activity there is nothing to show a dialog on, so the result is dropped.
		if(SlitteActivity.Companion.getInstance()==null) {
			return;
		}
		if(status==eVersionCheckStati.WARNING || status==eVersionCheckStati.ERROR)
		{
			// The activity is looked up again inside the lambda, at the moment it runs on the UI
			// thread.
			SlitteActivity.Companion.runOnUI(() -> DialogManager.showOkDialog(SlitteActivity.Companion.getInstance(), data, null, true));
		}
		else if(status==eVersionCheckStati.STOP)
		{
			// Clicking OK finishes the activity. The last argument is false here, where WARNING
			// and ERROR pass true.
			SlitteActivity.Companion.runOnUI(() -> DialogManager.showOkDialog(SlitteActivity.Companion.getInstance(), data, view -> SlitteActivity.Companion.getInstance().finish(), false));
		}
    }
	
}
