/*
 * Builds and shows a custom AlertDialog from the layout_eula_dialog layout in one of two modes.
 * One is a license prompt with Decline, Accept and Changelog buttons, shown once per app version.
 * The other is a plain message box with OK and Cancel. Callers set the title, subtitle, text and
 * window size with initialize or the setters before calling show, because show reads those fields
 * when it fills the layout and sizes the window. Acceptance is stored in the default shared
 * preferences under a key built from the version name. The Changelog button fetches a localized
 * page through a root shell on a worker thread, and on failure it shows an error dialog built by
 * this same class.
 */
package com.lorrira.androbeats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class MaterialDialog{
	private String title="";
	private String subTitle="";
	private String content="";
	private int layoutId=0;
	/**
	 * Passed straight to Window.setLayout after the dialog is shown, so these are pixel sizes or
	 * the MATCH_PARENT/WRAP_CONTENT constants.
	 */
	private int height=0;
	private int width=0;
	private int btn1Color=0;
	private int btn2Color=0;
	public int materialGreenColor=Color.parseColor("#83D0C9");
	public int materialGreyColor=Color.parseColor("#9F9E9D");
	/**
	 * Used for resources, the package manager and preferences, and it is finished when the user
	 * declines.
	 */
	private Activity _activity;
		
	public MaterialDialog(Activity activity){
		_activity=activity;
	}	
	
	/**
	 * Both button color fields get the same value, and the width and height set here are also
	 * handed on to any error dialog the changelog path creates.
	 */
	public void initialize(int buttonColor,String description,String title,String subTitle,int width, int height){
		btn1Color=buttonColor;
		btn2Color=buttonColor;
		content=description;
		this.title=title;
		this.subTitle=subTitle;
		this.width=width;
		this.height=height;		
	}
	
	/**
	 * Joins the localized version label and the package versionName with a space; for example, a
	 * label of Version and versionName 1.2 give Version 1.2.
	 */
	public String getVersionName(){
		PackageInfo packageInfo = getPackageInfo();
		return _activity.getResources().getString(R.string.version) + " " + packageInfo.versionName;
	}
	
	/**
	 * When isEula is true, the license prompt is shown and is never cancelable, whatever
	 * cancelable says; otherwise a message box is shown and cancelable is applied to it. Here
	 * context only supplies the LayoutInflater, while the builder uses the activity.
	 */
	public void show(final Context context, boolean isEula, boolean cancelable) {
		if(isEula){
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			// this is set the view from XML inside AlertDialog
			LayoutInflater li = LayoutInflater.from(context);
			View viewLayout = li.inflate(R.layout.layout_eula_dialog, null);
			
		    TextView titleText= viewLayout.findViewById(R.id.layouteuladialogAppName);
		    TextView subTitleText= viewLayout.findViewById(R.id.layouteuladialogAppVersion);
		    TextView eulaText= viewLayout.findViewById(R.id.layouteuladialogTextViewContent);
		    Button declineButton= viewLayout.findViewById(R.id.layouteuladialogButtonDecline);
		    Button acceptButton= viewLayout.findViewById(R.id.layouteuladialogButtonAccept);
		    Button changelogButton= viewLayout.findViewById(R.id.layouteuladialogButtonChangelog);
		    
		    titleText.setText(title);
		    eulaText.setMovementMethod(new ScrollingMovementMethod());
		    subTitleText.setText(subTitle);
		    eulaText.setText(content);
		    
		    declineButton.setTextColor(_activity.getResources().getColor(R.color.apptheme_primary));
		    acceptButton.setTextColor(_activity.getResources().getColor(R.color.apptheme_primary));
		    changelogButton.setTextColor(_activity.getResources().getColor(R.color.apptheme_primary));
		    
			// the EULA is shown once per app version
		    PackageInfo versionInfo = getPackageInfo();		
			// For example, versionName 2.0 gives the key eula_2.0, so after an upgrade to 2.1 no
			// stored flag is found and the prompt appears again.
			final String eulaKey = "eula_" + versionInfo.versionName;		
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_activity);
			boolean hasBeenShown = sp.getBoolean(eulaKey, false);
			// If the flag is already set, show returns without creating any dialog.
			if (hasBeenShown == false) {
				builder.setView(viewLayout);
				final AlertDialog dialog = builder.create();
				// Back and outside touches can't close it; only Accept dismisses it, while Decline
				// finishes the activity and Changelog leaves it open.
				dialog.setCancelable(false);
				
				// local classes capture the dialog so it can be dismissed when the user hits 'Accept'
				class AcceptClickListener implements OnClickListener {
                    @Override
					public void onClick(View view) {
						SharedPreferences.Editor e = sp.edit();
						e.putBoolean(eulaKey, true);
						// commit writes synchronously, so the flag is stored before the dialog
						// goes away.
						e.commit();
						dialog.dismiss();
					}
				}
				class DeclineClickListener implements OnClickListener {
                    @Override
					public void onClick(View view) {	
						// No flag is stored, so the next call to show with isEula displays the
						// prompt again.
						_activity.finish();
					}
				}
				class ChangelogClickListener implements OnClickListener {
                    @Override
					public void onClick(View view) {	
						// The download waits on a root shell and the network, so it runs on a worker
						// thread; the dialogs are shown on the UI thread.
						new Thread(new Runnable() {
							public void run() {
								// try-with-resources closes the root shell when the block ends,
								// including when an exception is thrown.
								try (Shell shell = Shell.startRootShell()) {
									// Changing into the app's private files directory makes the
									// download land there, and the file name carries the device
									// language code, for example changelog-de.html for German.
									SimpleCommand command1 = new SimpleCommand("cd " + _activity.getFilesDir(), "wget https://changelog-host.example/changelog-" + Locale.getDefault().getLanguage() + ".html");
									// ChangelogDialog is created only after this command returns.
									shell.add(command1).waitForFinish();
									new ChangelogDialog(_activity).show(_activity);
								}
								catch (IOException | TimeoutException ioe) {
									_activity.runOnUiThread(new Runnable() {
										public void run() {
											MaterialDialog d = new MaterialDialog(_activity);
											// The app name becomes the title, the error string
											// becomes the subtitle and the changelog error text
											// becomes the body, with this dialog's width and
											// height.
											d.initialize(_activity.getResources().getColor(R.color.apptheme_primary),_activity.getResources().getString(R.string.err_changelog),_activity.getResources().getString(R.string.app_name),_activity.getResources().getString(R.string.error),width,height);
											// Shown as a non-cancelable message box.
											d.show(context, false, false);
										}
									});
								}
							}
						}).start();
					}
				}
				declineButton.setOnClickListener(new DeclineClickListener());
				acceptButton.setOnClickListener(new AcceptClickListener());
				changelogButton.setOnClickListener(new ChangelogClickListener());
				dialog.show();				
				// Window.setLayout is called after show, the same order the message-box branch
				// uses.
				dialog.getWindow().setLayout(width, height);
			}
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			// this is set the view from XML inside AlertDialog
			LayoutInflater li = LayoutInflater.from(context);
			View viewLayout = li.inflate(R.layout.layout_eula_dialog, null);
			
		    TextView titleText= viewLayout.findViewById(R.id.layouteuladialogAppName);
		    TextView subTitleText= viewLayout.findViewById(R.id.layouteuladialogAppVersion);
		    TextView eulaText= viewLayout.findViewById(R.id.layouteuladialogTextViewContent);
		    Button declineButton= viewLayout.findViewById(R.id.layouteuladialogButtonDecline);
		    Button acceptButton= viewLayout.findViewById(R.id.layouteuladialogButtonAccept);
		    Button changelogButton= viewLayout.findViewById(R.id.layouteuladialogButtonChangelog);
		    
		    titleText.setText(title);
		    eulaText.setMovementMethod(new ScrollingMovementMethod());
		    subTitleText.setText(subTitle);
		    eulaText.setText(content);
		    
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			changelogButton.setVisibility(View.INVISIBLE);
		    
		    // The same two buttons the license prompt uses as Decline and Accept are relabeled
		    // Cancel and OK here.
		    declineButton.setText(_activity.getResources().getString(R.string.cancel));
		    acceptButton.setText(_activity.getResources().getString(R.string.ok));
		    
		    declineButton.setTextColor(_activity.getResources().getColor(R.color.apptheme_primary));
		    acceptButton.setTextColor(_activity.getResources().getColor(R.color.apptheme_primary));
		    
			builder.setView(viewLayout);
			final AlertDialog dialog = builder.create();
			// OK and Cancel both close the dialog
			class DismissClickListener implements OnClickListener {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			}
			declineButton.setOnClickListener(new DismissClickListener());
			acceptButton.setOnClickListener(new DismissClickListener());
			dialog.show();
			// The caller's cancelable flag is applied only in this branch.
			dialog.setCancelable(cancelable);
			dialog.getWindow().setLayout(width, height);
		}
	}
	
	
	
	/**
	 * Looks up this app's own package and returns null if the lookup throws.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(),
				PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	public void setTitle(String t){
		title=t;
	}
	
	public void setSubTitle(String s){
		subTitle=s;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getSubTitle(){
		return subTitle;
	}	
	
	public void setContent(String s){
		content=s;
	}
	
	public String getContent(){
		return content;
	}
	
	/**
	 * Takes effect at the next call to show, since the size is applied only there.
	 */
	public void setWidth(int w){
		width=w;
	}
	
	public void setHeight(int h){
		height=h;
	}
}
