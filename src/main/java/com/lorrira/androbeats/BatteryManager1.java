/*
 * Shows a battery screen as a five-row list. Row 1 shows the charge, voltage, technology and
 * health, and two rows run root actions: a calibration that deletes /data/system/batterystats.bin,
 * and a burst engine toggle that writes two /proc/sys/vm writeback values. onCreate builds the
 * rows and attaches BatteryListItemClickListener. It also fills the readout on a worker thread.
 * Clicks on rows 3 and 4 open confirmation dialogs whose nested listeners run the root commands
 * and then offer a reboot. The boolean preference "burstEngine" is the shared state, and row 4's
 * end icon is kept in step with it through the adapter, so getItem(1) and getItem(4) depend on the
 * order in which onCreate adds rows.
 */
package com.lorrira.androbeats;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class BatteryManager1 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		
		// All strings are read before super.onCreate. These locals are captured by the anonymous
		// worker Runnable and passed to the click listener, so they must stay effectively final.
		String 		battTool  = getResources().getString(R.string.batt_toolbox);
		String 		batPerc = getResources().getString(R.string.batt_percent);
		String 		battVolt = getResources().getString(R.string.batt_volt);
		String 		battTechnol = getResources().getString(R.string.batt_tech);
		String 		battHealth = getResources().getString(R.string.batt_health);
		String 		battCalib = getResources().getString(R.string.batt_calib);
		String 		burstEngine = getResources().getString(R.string.burst_engine);
		String 		battInformation = getResources().getString(R.string.batt_info);
		String 		battCalibPerc = getResources().getString(R.string.batt_calib_perc);
		String 		calibExist = getResources().getString(R.string.calib_exist);
		String 		confCalibTitle = getResources().getString(R.string.conf_calib_title);
		String 		confDoCalib = getResources().getString(R.string.conf_do_calib);
		String 		cancel = getResources().getString(R.string.cancel);
		String 		ok = getResources().getString(R.string.ok);
		String 		done = getResources().getString(R.string.done);
		String 		calibDone = getResources().getString(R.string.batt_calib_success);
		String 		close = getResources().getString(R.string.close);
		String 		reboot = getResources().getString(R.string.reboot);
		String 		rebErr = getResources().getString(R.string.err_reb);
		String 		calErr = getResources().getString(R.string.err_calib);
		String 		burstDisable = getResources().getString(R.string.burst_disable);
		
		
		super.onCreate(savedInstanceState);
		// The translucent flags let the layout draw under the status and navigation bars. The tint
		// manager then paints those bar areas in the theme's primary color.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.battery_manger_activity);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(getResources().getColor(R.color.apptheme_primary));
		// The home button's clicks arrive in onOptionsItemSelected as android.R.id.home, which
		// navigates back to MainActivity.
		getActionBar().setHomeButtonEnabled(true);
		AdView mAdView = findViewById(R.id.adView1);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// This applies only when the window exposes a view with android.R.id.title whose parent is
		// a View; that container gets a red background. Otherwise nothing changes.
		View titleView = getWindow().findViewById(android.R.id.title);
		ViewParent parent;
		if(titleView != null) 
		{
			if ((parent = titleView.getParent()) != null
					&& (parent instanceof View)) 
			{
			((View) parent).setBackgroundColor(Color.RED);}}
			
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		 // Read here for the row 4 icon only. The click listener reads the preference at each
		 // click, and the dialogs set the icon when they change it.
		 boolean engineActive = preferences.getBoolean("burstEngine", false);
		// Row order fixes the positions onItemClick switches on: 0 battInformation, 1 the readout,
		// 2 battTool, 3 calibration, 4 burst engine.
		ArrayList<Model> model = new ArrayList<Model>();
		model.add(new Model(battInformation));
		
		// The technology waits on a root shell, so the readout is built on a worker thread at the
		// end of onCreate and shown in this row when it arrives.
		model.add(new Model(R.drawable.battery_tweak,"",R.drawable.transparent));
		model.add(new Model(battTool));
		model.add(new Model(R.drawable.bt_toolbox, battCalib,
				R.drawable.transparent));
		// The end icon mirrors the stored preference: ic_cancel when the engine is off, ic_ok when
		// it is on.
		if (engineActive == false) {
			model.add(new Model(R.drawable.ic_system_tweak, burstEngine,
					R.drawable.ic_cancel));
		} else {
			model.add(new Model(R.drawable.ic_system_tweak, burstEngine,
					R.drawable.ic_ok));
		}
		MyAdapter adapter = new MyAdapter(this, model);
		ListView list = findViewById(R.id.batterymangeractivityListView1);
		// The listener gets the strings, the preferences and the adapter, so its nested dialogs
		// can show text and repaint row 4 long after onCreate has returned.
		list.setOnItemClickListener(new BatteryListItemClickListener(
				battCalibPerc, calibExist, confCalibTitle, confDoCalib, cancel, ok,
				done, calibDone, close, reboot, rebErr, calErr, burstEngine,
				adapter, preferences, burstDisable));
		list.setClickable(true);
		list.setAdapter(adapter);
		// Adapter changes are posted back with runOnUiThread, because the list and its adapter may
		// only be touched on the main thread.
		new Thread(new Runnable() {
			public void run() {
				// For level 45 of 100, 4123 mV and good health, this gives " " + batPerc + "45%\n
				// " + battVolt + "4123mV\n " + battTechnol + the technology text + "\n " +
				// battHealth + the good label, one value per line.
				final String message= new StringBuffer().append(" ").append(batPerc)
						.append(getBatteryPercentage()).append("%\n ").append(battVolt)
						.append(getBatteryVoltage()).append("mV\n ").append(battTechnol)
						.append(getBatteryTechnology()).append("\n ").append(battHealth)
						.append(getBattHealth()).toString();
				runOnUiThread(new Runnable() {
					public void run() {
						// Position 1 is the readout row that onCreate added with an empty title.
						// notifyDataSetChanged makes the list redraw it with the text.
						adapter.getItem(1).setTitle(message);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED broadcast: registerReceiver with a null receiver
	 * registers nothing and only returns the last sticky intent. If either the level or the scale
	 * extra is missing, 50 is returned instead of a real reading.
	 */
	public int getBatteryPercentage() {

		Intent batteryIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if (level == -1 || scale == -1) {
			return 50;
		}

		// The division is done in float and the result is truncated. For example, level 7 of scale
		// 8 gives 0.875 * 100 = 87.5, returned as 87. Integer division would give 0 for any level
		// below the scale.
		return (int) (((float) level / (float) scale) * 100.0f);

	}
	
	/**
	 * Uses the same sticky-broadcast read as getBatteryPercentage, then turns the health constant
	 * into a localized label through getHealthString.
	 */
	public String getBattHealth() {
		Intent batteryIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// The default 0 matches no case in
		// getHealthString, so a missing extra reads as unknown.
		int param = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
		return getHealthString(param);

	}
	
	/**
	 * Returns EXTRA_VOLTAGE, which the readout labels in mV. It is -1 when the extra is absent,
	 * and 0 when the sticky intent is null, because the lookup then throws NullPointerException
	 * and is caught.
	 */
	public int getBatteryVoltage() {

		int voltage = 0;
		
		try{
		Intent batteryIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		 voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
		return voltage;
	}
	
	/**
	 * Runs head on the battery's technology file in a root shell and blocks until it finishes, so
	 * it is called only from the worker thread in onCreate. Spaces and newlines are stripped, so
	 * "Li-ion\n" becomes "Li-ion". If the shell can't start or the command times out, the
	 * localized unknown_tech string is returned. try-with-resources closes the shell on both
	 * paths.
	 */
	public String getBatteryTechnology(){
		String unknownTech = getResources().getString(R.string.unknown_tech);
		String result;
		try (Shell shell = Shell.startRootShell()) {
		     SimpleCommand command1 = new SimpleCommand("head /sys/class/power_supply/battery/technology");

		     shell.add(command1).waitForFinish();
		     
		 	result = command1.getOutput().replace(" ","").replace("\n","");
		} catch (IOException | TimeoutException e) {
			result = unknownTech;
		}

		
		return result;
		
	}
	
	
	
	/**
	 * Maps a BatteryManager health constant to a localized string. Values with no case, such as
	 * BATTERY_HEALTH_COLD or the 0 default from getBattHealth, keep the initial unknown label.
	 */
	public String getHealthString(int param) {

		String health = getResources().getString(R.string.unknown);

		switch (param) {
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			health = getResources().getString(R.string.unknown);
			break;
		case BatteryManager.BATTERY_HEALTH_GOOD:
			health = getResources().getString(R.string.batt_good);
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			health = getResources().getString(R.string.batt_over_heat);
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			health = getResources().getString(R.string.batt_dead);
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			health = getResources().getString(R.string.batt_over_volt);
			break;

		}
		return health;

	}
	/**
	 * Handles list clicks by position and owns the dialog chains for rows 3 and 4. The nested
	 * listener classes receive the fields they need through their own constructors, so each dialog
	 * button carries its own strings, preferences and adapter.
	 */
	class BatteryListItemClickListener implements AdapterView.OnItemClickListener {
		final String battCalibPerc;
		final String calibExist;
		final String confCalibTitle;
		final String confDoCalib;
		final String cancel;
		final String ok;
		final String done;
		final String calibDone;
		final String close;
		final String reboot;
		final String rebErr;
		final String calErr;
		final String burstEngine;
		final MyAdapter adapter;
		final SharedPreferences preferences;
		final String burstDisable;

		/**
		 * Positive button of the calibration confirmation. It deletes batterystats.bin through a
		 * root shell and then shows a non-cancelable done dialog that offers Close or a reboot.
		 */
		class CalibrationConfirmListener implements DialogInterface.OnClickListener {

			final String done;
			final String calibDone;
			final String close;
			final String rebErr;
			final String calErr;
			final String reboot;

			CalibrationConfirmListener(String done, String calibDone, String close, String reboot, String rebErr, String calErr) {
				this.done = done;
				this.calibDone = calibDone;
				this.close = close;
				this.reboot = reboot;
				this.rebErr = rebErr;
				this.calErr = calErr;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Delete /data/system/batterystats.bin
				
				try (Shell shell = Shell.startRootShell()) {
				     SimpleCommand command = new SimpleCommand("rm -R /data/system/batterystats.bin");
				 
				     shell.add(command).waitForFinish();
				
				// The done dialog is built inside the try, so it appears only when the shell
				// started and waitForFinish returned without a timeout. Otherwise calErr is shown
				// as a toast below.
				AlertDialog.Builder alert = new AlertDialog.Builder(BatteryManager1.this);
				alert.setTitle(done);
				alert.setCancelable(false);
				alert.setMessage(calibDone);
				alert.setNegativeButton(close, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
				});
				alert.setPositiveButton(reboot,new DialogInterface.OnClickListener(){
				   @Override
				   public void onClick(DialogInterface dialog, int which){
					   
					   // The reboot click happens after the outer try has already closed the
					   // delete's shell, so a second root shell is opened here. If it fails,
					   // rebErr is shown as a toast.
					   try (Shell shell = Shell.startRootShell()) {
					     SimpleCommand command1 = new SimpleCommand("reboot");
					 
					     shell.add(command1).waitForFinish();
					} catch (TimeoutException | IOException e) {
						e.printStackTrace();
						Toast.makeText(BatteryManager1.this, rebErr, Toast.LENGTH_LONG).show();			        	
					}
				   }
				});
					alert.create().show();
				
				} 
				catch (IOException | TimeoutException e) {
					e.printStackTrace();
					Toast.makeText(BatteryManager1.this, calErr, Toast.LENGTH_LONG).show();
					
				}

		}

		}

		/**
		 * Positive button of the enable prompt. It commits burstEngine=true and sets row 4 to
		 * ic_ok before the root commands run, so a failure must undo both. On success,
		 * dirty_expire_centisecs becomes 500 and dirty_writeback_centisecs becomes 1000; in
		 * hundredths of a second that is a 5 s expiry and a 10 s writeback interval.
		 */
		class BurstEnableConfirmListener implements DialogInterface.OnClickListener {

			final SharedPreferences preferences;
			final MyAdapter adapter;
			final String done;
			final String cancel;
			final String reboot;
			final String rebErr;

			BurstEnableConfirmListener(SharedPreferences preferences,
					MyAdapter adapter, String done, String cancel,String reboot, String rebErr) {
				this.preferences = preferences;
				this.adapter = adapter;
				this.done = done;
				this.cancel = cancel;
				this.reboot = reboot;
				this.rebErr = rebErr;
			}

			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Save the setting, then apply the VM writeback values as root
					try {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("burstEngine", true);
						// commit writes synchronously, so the saved value is in place before the
						// root shell starts.
						editor.commit();
						// Row 4's icon follows the preference.
						adapter.getItem(4).setEndIcon(R.drawable.ic_ok);
						adapter.notifyDataSetChanged();
						adapter.notifyDataSetInvalidated();
						try (Shell shell = Shell.startRootShell()) {
					    SimpleCommand command = new SimpleCommand("echo 500 > /proc/sys/vm/dirty_expire_centisecs",
					    		"echo 1000 > /proc/sys/vm/dirty_writeback_centisecs");
					 
					     shell.add(command).waitForFinish();
						}
					} catch (TimeoutException | IOException e) {
						e.printStackTrace();
						// The error dialog is non-cancelable, so its Close button, and with it
						// BurstEnableErrorRevertListener, is the only way out. That guarantees the
						// preference and icon are rolled back.
						AlertDialog.Builder alert = new AlertDialog.Builder(
								BatteryManager1.this);
						alert.setTitle(BatteryManager1.this.getResources()
								.getString(R.string.error));
						alert.setMessage(BatteryManager1.this.getResources()
								.getString(R.string.error_enable_burst_engine));
						alert.setCancelable(false);
						alert.setNeutralButton(BatteryManager1.this
								.getResources().getString(R.string.close),
								new BurstEnableErrorRevertListener(preferences,
										adapter));
						alert.create().show();
						return;
					}

				// Reached only when the commands ran; a failure returns after its error dialog.
				AlertDialog.Builder alert = new AlertDialog.Builder(BatteryManager1.this);
				alert.setTitle(done);
				alert.setMessage(BatteryManager1.this.getResources().getString(
						R.string.burst_enabled));
				alert.setCancelable(false);
				alert.setNeutralButton(cancel, new BurstEnableDoneListener(
						adapter));
				alert.setPositiveButton(reboot, new BurstEnableRebootListener(rebErr));
				alert.create().show();

			}
			

			/**
			 * Close button of the enable error dialog. It sets burstEngine back to false and row 4
			 * back to ic_cancel, the state from before the enable click.
			 */
			class BurstEnableErrorRevertListener implements
					DialogInterface.OnClickListener {

				final SharedPreferences preferences;
				final MyAdapter adapter;

				BurstEnableErrorRevertListener(SharedPreferences preferences,
						MyAdapter adapter) {
					this.preferences = preferences;
					this.adapter = adapter;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("burstEngine", false);
					editor.commit();
					
					dialog.dismiss();
					adapter.getItem(4).setEndIcon(R.drawable.ic_cancel);
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}

			}

			/**
			 * Neutral button of the enable success dialog. The setting and icon were already
			 * applied, so it only dismisses and refreshes the list.
			 */
			class BurstEnableDoneListener implements DialogInterface.OnClickListener {
				final MyAdapter adapter;

				BurstEnableDoneListener(MyAdapter adapter) {
					this.adapter = adapter;
				}

				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();

				}

			}
			/**
			 * Reboot button of the enable success dialog. It opens a new root shell for reboot; if
			 * that fails, rebErr is shown as a toast and the saved setting is left as it is.
			 */
			class BurstEnableRebootListener implements DialogInterface.OnClickListener {
				final String rebErr;
				BurstEnableRebootListener(String rebErr){
					this.rebErr = rebErr;
				}

				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try (Shell shell = Shell.startRootShell()) {
					     SimpleCommand command1 = new SimpleCommand("reboot");
					 
					     shell.add(command1).waitForFinish();
						
					} catch (TimeoutException | IOException e) {
						e.printStackTrace();
						Toast.makeText(BatteryManager1.this, rebErr, Toast.LENGTH_LONG).show();					}
				}
				
			}
			

		}

		/**
		 * Positive button of the disable prompt. It commits burstEngine=false, dismisses, then
		 * writes 200 and 500 centisecs (a 2 s expiry and a 5 s writeback interval) as root. Unlike
		 * the enable path, row 4's icon changes only after the commands succeed, so on failure it
		 * still shows ic_ok.
		 */
		class BurstDisableConfirmListener implements DialogInterface.OnClickListener {

			final String burstDisable;
			final String cancel;
			final String done;
			final String close;
			final String reboot;
			final String rebErr;
			final SharedPreferences preferences;
			final MyAdapter adapter;

			BurstDisableConfirmListener(SharedPreferences preferences, String close,
					String done, String burstDisable, String cancel, String reboot, String rebErr, MyAdapter adapter) {
				this.preferences = preferences;
				this.close = close;
				this.done = done;
				this.burstDisable = burstDisable;
				this.cancel = cancel;
				this.reboot = reboot;
				this.rebErr = rebErr;
				this.adapter = adapter;

			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Save the setting, then restore the VM writeback values as root
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("burstEngine", false);
				editor.commit();
				dialog.dismiss();
				try (Shell shell = Shell.startRootShell()) {
				     SimpleCommand command1 = new SimpleCommand("echo 200 > /proc/sys/vm/dirty_expire_centisecs",
					    		"echo 500 > /proc/sys/vm/dirty_writeback_centisecs");
				 
				     shell.add(command1).waitForFinish();
				} catch (TimeoutException | IOException e) {
					e.printStackTrace();
					// The error dialog is non-cancelable, so its Close button, and with it
					// BurstDisableErrorRevertListener, always runs. It restores the preference to
					// match the icon, which was left at ic_ok.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							BatteryManager1.this);
					alert.setTitle(BatteryManager1.this.getResources()
							.getString(R.string.error));
					alert.setMessage(BatteryManager1.this.getResources()
							.getString(R.string.error_disable_burst_engine));
					alert.setCancelable(false);
					alert.setNeutralButton(close,
							new BurstDisableErrorRevertListener(preferences));
					alert.create().show();
					return;
				}

				// Reached only when the commands ran; a failure returns after its error dialog.
				AlertDialog.Builder alert = new AlertDialog.Builder(BatteryManager1.this);
				alert.setTitle(done);

				alert.setMessage(burstDisable);
				alert.setCancelable(false);
				alert.setNegativeButton(cancel,
						new BurstDisableDismissListener());
				alert.setPositiveButton(reboot,
						new BurstDisableRebootListener(rebErr));
				alert.create().show();
				// This runs only on the success path, after the done dialog is shown, so row 4
				// turns to ic_cancel only once the values were written.
				adapter.getItem(4).setEndIcon(R.drawable.ic_cancel);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();

			}

			/**
			 * Restores burstEngine=true after a failed disable. The icon needs no change because
			 * it was never set to ic_cancel.
			 */
			class BurstDisableErrorRevertListener implements
					DialogInterface.OnClickListener {
				final SharedPreferences preferences;

				BurstDisableErrorRevertListener(SharedPreferences preferences) {
					this.preferences = preferences;
				}

				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("burstEngine", true);
					editor.commit();
				
					dialog.dismiss();

				}

			}

			/**
			 * Cancel on the disable success dialog. The setting and icon are already off, so it
			 * only closes the dialog.
			 */
			class BurstDisableDismissListener implements
					DialogInterface.OnClickListener {

				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}

			}
			/**
			 * Reboot button of the disable success dialog. It works like
			 * BurstEnableRebootListener: a fresh root shell runs reboot, and rebErr is shown as a
			 * toast if the shell fails or times out.
			 */
			class BurstDisableRebootListener implements DialogInterface.OnClickListener {
				final String rebErr;
				BurstDisableRebootListener(String rebErr){
					this.rebErr = rebErr;
				}

				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try (Shell shell = Shell.startRootShell()) {
					     SimpleCommand command1 = new SimpleCommand("reboot");
					 
					     shell.add(command1).waitForFinish();
						
					} catch (TimeoutException | IOException e) {
						e.printStackTrace();
						Toast.makeText(BatteryManager1.this, rebErr, Toast.LENGTH_LONG).show();					}
				}
				
			}

		}

		/**
		 * Cancel on the enable prompt. The preference was never written on this path, so it only
		 * dismisses the dialog and refreshes the list.
		 */
		class BurstEnableCancelListener implements DialogInterface.OnClickListener {
			final MyAdapter adapter;

			BurstEnableCancelListener(MyAdapter adapter) {
				this.adapter = adapter;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();

			}
		}

		/**
		 * Cancel on the disable prompt. It rewrites burstEngine=true, the value the preference
		 * held when this prompt was chosen, then refreshes the list.
		 */
		class BurstDisableCancelListener implements DialogInterface.OnClickListener {

			final SharedPreferences preferences;
			final MyAdapter adapter;

			BurstDisableCancelListener(SharedPreferences preferences,
					MyAdapter adapter) {
				this.preferences = preferences;
				this.adapter = adapter;

			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("burstEngine", true);
				editor.commit();
				dialog.dismiss();
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}
		}

		/**
		 * Cancel on the calibration prompt. Nothing has been deleted at that point.
		 */
		class DismissDialogListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {

			// Rows 0 to 2 have no action. A click on one of them makes that row's view
			// non-clickable and clears its own click listener.
			case 0:
				view.setClickable(false);
				view.setOnClickListener(null);
				break;
			case 1:
				view.setClickable(false);
				view.setOnClickListener(null);
				break;
			case 2:
				view.setClickable(false);
				view.setOnClickListener(null);
				break;
			case 3:
				// This process can't see /data/system, so existence is checked through a root
				// shell, like the delete; without root the file counts as missing.
				File f = new File("/data/system/batterystats.bin");
				// Calibration is allowed only when getBatteryPercentage returns 100. For example,
				// level 99 of 100 gives 99 and shows battCalibPerc, and missing extras give 50,
				// which is also blocked.
				if (getBatteryPercentage() < 100) {
					Toast.makeText(BatteryManager1.this,
							battCalibPerc, Toast.LENGTH_LONG).show();

				} else {
					boolean exists = false;
					// The shell is closed by try-with-resources before any dialog is built. The
					// delete later opens its own shell in CalibrationConfirmListener.
					try (Shell shell = Shell.startRootShell()) {
						exists = new Toolbox(shell).fileExists(f.getPath());
					} catch (IOException | TimeoutException e) {
						e.printStackTrace();
					}
					if (!exists) {
						Toast.makeText(
								BatteryManager1.this,
								calibExist,
								Toast.LENGTH_LONG).show();

					} else {
						// The prompt is non-cancelable, so the user must pick Cancel or OK, and
						// only OK reaches the delete.
						AlertDialog.Builder alert = new AlertDialog.Builder(
								BatteryManager1.this);

						alert.setTitle(confCalibTitle);
						alert.setMessage(confDoCalib);
						alert.setCancelable(false);

						alert.setNegativeButton(cancel,
								new DismissDialogListener());
						alert.setPositiveButton(ok,
								new CalibrationConfirmListener(done, calibDone,close, reboot,rebErr, calErr));
						alert.create().show();
					}

				}
				break;

			case 4:
				// The preference is read at each click, since the dialogs change it.
				if (preferences.getBoolean("burstEngine", false) == false) {
					// Engine is off: OK goes to BurstEnableConfirmListener, and Cancel leaves both
					// the preference and the icon untouched.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							BatteryManager1.this);
					alert.setTitle(burstEngine);
					alert.setMessage(BatteryManager1.this.getResources()
							.getString(R.string.burst_enable_dialog));
					alert.setCancelable(false);
					alert.setNegativeButton(cancel,
							new BurstEnableCancelListener(adapter));
					alert.setPositiveButton(ok, new BurstEnableConfirmListener(preferences, adapter, done, cancel, reboot, rebErr));
					alert.create().show();
				} else {
					
					// Engine is on: OK disables it through BurstDisableConfirmListener, and Cancel
					// rewrites true through BurstDisableCancelListener.
					AlertDialog.Builder alert = new AlertDialog.Builder(BatteryManager1.this);
					alert.setTitle(burstEngine);
					alert.setCancelable(false);
					alert.setMessage(BatteryManager1.this.getResources().getString(R.string.burst_enabled_disable_dialog));

					alert.setNegativeButton(cancel,
							new BurstDisableCancelListener(preferences, adapter));
					alert.setPositiveButton(ok,
							new BurstDisableConfirmListener(preferences,close, done, burstDisable, cancel, reboot, rebErr, adapter));
					alert.create().show();
				}

				break;
			}

		}

		BatteryListItemClickListener(String battCalibPerc, String calibExist,
				String confCalibTitle, String confDoCalib, String cancel,
				String ok, String done, String calibDone, String close, String reboot, String rebErr, String calErr,
				String burstEngine, MyAdapter adapter,
				SharedPreferences preferences, String burstDisable) {
			this.battCalibPerc = battCalibPerc;
			this.calibExist = calibExist;
			this.confCalibTitle = confCalibTitle;
			this.confDoCalib = confDoCalib;
			this.cancel = cancel;
			this.ok = ok;
			this.done = done;
			this.calibDone = calibDone;
			this.close = close;
			this.reboot = reboot;
			this.rebErr = rebErr;
			this.calErr = calErr;
			this.burstEngine = burstEngine;
			this.adapter = adapter;
			this.preferences = preferences;
			this.burstDisable = burstDisable;
		}

	}

	/**
	 * Home in the action bar starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. If MainActivity is
	 * already in the task, the activities above it, this one included, are finished rather than
	 * stacked. The event is still passed to super, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			Intent upIntent = new Intent(this, MainActivity.class);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(upIntent);
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back performs the same navigation as Home. super.onBackPressed then finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent upIntent = new Intent(this, MainActivity.class);
		upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(upIntent);
		super.onBackPressed();
	}
}
