/*
 * Builds a tweaks screen whose list rows report and change two system properties through a root
 * shell: the on-screen navigation bar (qemu.hw.mainkeys) and the multi-user limit (fw.max_users).
 * onCreate looks up every dialog text, tints the translucent system bars, loads an ad, fills the
 * row list at fixed positions 0 to 2 and hands the texts to TweakItemClickListener. A row click
 * opens a confirmation dialog. Its button listeners, nested inside the click listener, run root
 * commands and then show either a reboot prompt or an error toast. Navigation bar and multi-user
 * state are queried again on each click rather than taken from the row icons.
 */
package com.lorrira.androbeats;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class TweaksActivity extends Activity {
	/**
	 * Row models in display order. MultiUserListener rewrites index 2, so the order set in
	 * onCreate must match the switch positions in onItemClick.
	 */
	ArrayList<Model> mod;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		// Every text is resolved once here and passed down, because the nav-bar and reboot
		// listeners take their texts as constructor arguments instead of reading resources.
		final String UI_TWEAK = getResources().getString(R.string.ui_tweak);
		final String NAV_BAR = getResources().getString(R.string.nav_bar);
		final String EN_NAV_BAR = getResources().getString(R.string.en_nav_bar);
		final String DIS_NAV_BAR = getResources().getString(R.string.dis_nav_bar);
		final String CANCEL = getResources().getString(R.string.cancel);
		final String OK = getResources().getString(R.string.ok);
		final String ERR_DEL_NAV_BAR = getResources().getString(R.string.err_del_nav_bar);
		final String DEL_NAV_BAR_OK = getResources().getString(R.string.del_nav_bar_ok);
		final String DONE = getResources().getString(R.string.done);
		final String REB_LAT = getResources().getString(R.string.reb_lat);
		final String REB_NOW = getResources().getString(R.string.reb_now);
		final String ERR_REB = getResources().getString(R.string.err_reb);
		final String ERR_ADD_NAV_BAR = getResources().getString(R.string.err_add_nav_bar);
		final String ADD_NAV_BAR_OK = getResources().getString(R.string.add_nav_bar_ok);
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// The translucent bars let the tint manager below paint the app's primary colour behind
		// both the status bar and the navigation bar.
		win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		setContentView(R.layout.tweak_activity);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(getResources().getColor(R.color.apptheme_primary));
		getActionBar().setHomeButtonEnabled(true);
		mod = new ArrayList<Model>();
		// Position 0 is a header row built from text only; positions 1 and 2 are the rows handled
		// by onItemClick.
		mod.add(0, new Model(UI_TWEAK));
		// The end icon shows the state at start-up: ok when hasNavBar is true, cancel otherwise.
		if (hasNavBar()) mod.add(1, new Model(R.drawable.ic_nav_bar, NAV_BAR, R.drawable.ic_ok));
		else mod.add(1, new Model(R.drawable.ic_nav_bar, NAV_BAR, R.drawable.ic_cancel));
		// When the first call returns false, the else-if calls hasMultiUser a second time, which
		// opens another root shell.
		if (hasMultiUser()) mod.add(2, new Model(R.drawable.ic_users, "Multi User", R.drawable.ic_ok));
		else if (!hasMultiUser()) mod.add(2, new Model(R.drawable.ic_users, "Multi User", R.drawable.ic_cancel));
		AdView adView = findViewById(R.id.adView4);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		MyAdapter adapter = new MyAdapter(TweaksActivity.this, mod);
		ListView listView = findViewById(R.id.tweakactivityListView1);
		listView.setAdapter(adapter);
		// The adapter is passed along so MultiUserListener can redraw row 2 after changing the
		// limit.
		listView.setOnItemClickListener(new TweakItemClickListener(NAV_BAR, DIS_NAV_BAR, CANCEL, OK, ERR_DEL_NAV_BAR, DONE, DEL_NAV_BAR_OK, REB_LAT, REB_NOW, ERR_REB, EN_NAV_BAR, ERR_ADD_NAV_BAR, ADD_NAV_BAR_OK, adapter));
	}
	
	/**
	 * Counts the device as having an on-screen navigation bar whenever it reports no permanent
	 * hardware menu key; it does not read qemu.hw.mainkeys itself.
	 */
	public boolean hasNavBar() {
		ViewConfiguration vc = ViewConfiguration.get(this);
		return !vc.hasPermanentMenuKey();
	}
	
	/**
	 * Reads fw.max_users through a root shell and treats more than one user as enabled. For
	 * example, output "4" gives true, while "1" or "" gives false.
	 */
	public boolean hasMultiUser() {
		try (Shell shell = Shell.startRootShell()) {
			boolean enabled;
			SimpleCommand command = new SimpleCommand("getprop fw.max_users");
			shell.add(command).waitForFinish();
			// Empty output means the property is unset, which counts as disabled.
			if (command.getOutput().trim().isEmpty()) {
				enabled = false;
			} else {
				int val = Integer.parseInt(command.getOutput().trim());
				if (val > 1) {
					//Enabled
					enabled = true;
				} else if (val == 1) {
					//Disabled
					enabled = false;
				} else {
					// Zero or negative limits also count as disabled.
					enabled = false;
				}
			}
			return enabled;
		} catch (TimeoutException | IOException | NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens the dialog for the clicked row and builds the nested button listeners with the texts
	 * captured from onCreate.
	 */
	class TweakItemClickListener implements AdapterView.OnItemClickListener {
		private final String NAV_BAR, DIS_NAV_BAR, CANCEL, OK, ERR_DEL_NAV_BAR, DONE, DEL_NAV_BAR_OK, REB_LAT, REB_NOW, ERR_REB, EN_NAV_BAR, ERR_ADD_NAV_BAR, ADD_NAV_BAR_OK;
		private final MyAdapter adapter;
		/**
		 * Holds the outer activity so that the more deeply nested listeners can build dialogs and
		 * toasts and reach mod.
		 */
		private final TweaksActivity activity = TweaksActivity.this;
		TweakItemClickListener(String navBar, String disNavBar, String cancel, String ok, String errDelNavBar, String done, String delNavBarOk, String rebLater, String rebNow, String errReb, String enNavBar, String errAddNavBar, String addNavBarOk, MyAdapter adapter) {
			this.NAV_BAR = navBar;
			this.DIS_NAV_BAR = disNavBar;
			this.CANCEL = cancel;
			this.OK = ok;
			this.ERR_DEL_NAV_BAR = errDelNavBar;
			this.DONE = done;
			this.DEL_NAV_BAR_OK = delNavBarOk;
			this.REB_LAT = rebLater;
			this.REB_NOW = rebNow;
			this.ERR_REB = errReb;
			this.EN_NAV_BAR = enNavBar;
			this.ERR_ADD_NAV_BAR = errAddNavBar;
			this.ADD_NAV_BAR_OK = addNavBarOk;
			this.adapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent,View clickedView,int position,long id) {
			// Cases follow the order in which onCreate filled mod; any other position does
			// nothing.
			switch (position) {
				case 0:
				// Header row: the click detaches any listener from its view and marks the view
				// non-clickable.
				clickedView.setOnClickListener(null);
				clickedView.setClickable(false);
				break;
				case 1:
					// The device is checked again here, so the dialog offered follows the current
					// menu-key state, not the icon set at start-up.
					if (hasNavBar()) {
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setTitle(NAV_BAR);
						adb.setMessage(DIS_NAV_BAR);
						adb.setCancelable(false);
						adb.setNegativeButton(CANCEL, new DisableCancelListener());
						adb.setPositiveButton(OK, new DisableNavBarListener(ERR_DEL_NAV_BAR, DONE, DEL_NAV_BAR_OK, REB_LAT, REB_NOW, ERR_REB));
						adb.create().show();
					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setTitle(NAV_BAR);
						adb.setMessage(EN_NAV_BAR);
						adb.setPositiveButton(OK,new EnableNavBarListener(ERR_ADD_NAV_BAR,DONE,ADD_NAV_BAR_OK,REB_LAT,REB_NOW,ERR_REB));
						adb.setNegativeButton(CANCEL, new EnableCancelListener());
						adb.setCancelable(false);
						adb.create().show();
					}
				break;
				case 2:
					// The dialog is offered only when a fresh root query reports multi-user as
					// off; when it is on, a click on this row does nothing.
					if (!hasMultiUser()) {
						String title = activity.getResources().getString(R.string.multi_usr_title);
						String msg = activity.getResources().getString(R.string.multi_usr_not_enabled);
						LayoutInflater inflater = activity.getLayoutInflater();
						AlertDialog.Builder adb = new AlertDialog.Builder(activity);
						adb.setTitle(title);
						adb.setMessage(msg);
						// Inflated with no parent because setView places it in the dialog later;
						// the EditText goes to MultiUserListener, which reads it when OK is
						// pressed.
						View view = inflater.inflate(R.layout.edtxt_dd, null);
						final EditText edText = view.findViewById(R.id.edtxtddEditText1);
						adb.setPositiveButton(activity.getResources().getString(R.string.ok), new MultiUserListener(edText, adapter));
						adb.setNegativeButton(activity.getString(R.string.cancel), new MultiUserCancelListener());
						adb.setCancelable(false);
						adb.setView(view);
						adb.create().show();
					}
					
				break;
			}
		}
		class DisableCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		}
		/**
		 * Runs setprop and then shows the reboot prompt. On failure, only the error toast is
		 * shown.
		 */
		class DisableNavBarListener implements DialogInterface.OnClickListener {
			private final String ERR_DEL_NAV_BAR, DONE, DEL_NAV_BAR_OK, REB_LAT, REB_NOW, ERR_REB;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Try-with-resources closes the shell before the reboot prompt opens. If the shell
				// fails, the early return means no prompt appears.
				try (Shell shell = Shell.startRootShell()) {
					// mainkeys = 1 tells the system hardware keys exist, hiding the on-screen bar
					SimpleCommand command = new SimpleCommand("setprop qemu.hw.mainkeys 1");
					shell.add(command).waitForFinish();
				} catch (IOException |TimeoutException e) {
					e.printStackTrace();
					Toast.makeText(activity, ERR_DEL_NAV_BAR, Toast.LENGTH_LONG).show();
					return;
				}
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(DONE);
				adb.setMessage(DEL_NAV_BAR_OK);
				adb.setCancelable(false);
				adb.setNegativeButton(REB_LAT, new RebootLaterListener());
				adb.setPositiveButton(REB_NOW, new RebootNowListener(ERR_REB));
				adb.create().show();
			}
			DisableNavBarListener(String errDelNavBar, String done, String delNavBarOk, String rebLater, String rebNow, String errReb) {
				this.ERR_DEL_NAV_BAR = errDelNavBar;
				this.DONE = done;
				this.DEL_NAV_BAR_OK = delNavBarOk;
				this.REB_LAT = rebLater;
				this.REB_NOW = rebNow;
				this.ERR_REB = errReb;
			}
			/**
			 * Only dismisses the prompt; no reboot command runs.
			 */
			class RebootLaterListener implements DialogInterface.OnClickListener {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			}
			/**
			 * Reboots at once through the root Toolbox. If the shell cannot start or times out, a
			 * long toast with ERR_REB is shown instead.
			 */
			class RebootNowListener implements DialogInterface.OnClickListener {
				private final String ERR_REB;
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try (Shell shell = Shell.startRootShell()) {
						Toolbox toolbox = new Toolbox(shell);
						toolbox.reboot(1);
					} catch (TimeoutException |IOException e) {
						e.printStackTrace();
						Toast.makeText(activity, ERR_REB, Toast.LENGTH_LONG).show();
					}
				}
				RebootNowListener(String errReb) {
					this.ERR_REB = errReb;
				}
				
			}
		}
		/**
		 * Mirrors DisableNavBarListener but writes mainkeys 0. It has its own copies of the reboot
		 * listeners, so any change to reboot handling has to be made in both classes.
		 */
		class EnableNavBarListener implements DialogInterface.OnClickListener {
			private final String ERR_ADD_NAV_BAR, DONE, ADD_NAV_BAR_OK, REB_LAT, REB_NOW, ERR_REB;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try (Shell shell = Shell.startRootShell()) {
					// 0 is the opposite of the value the disable path writes, which turns the
					// on-screen bar back on.
					SimpleCommand command = new SimpleCommand("setprop qemu.hw.mainkeys 0");
					shell.add(command).waitForFinish();
				} catch (IOException |TimeoutException e) {
					e.printStackTrace();
					Toast.makeText(activity, ERR_ADD_NAV_BAR, Toast.LENGTH_LONG).show();
					return;
				}
				AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				adb.setTitle(DONE);
				adb.setMessage(ADD_NAV_BAR_OK);
				adb.setNegativeButton(REB_LAT, new RebootLaterListener());
				adb.setPositiveButton(REB_NOW, new RebootNowListener(ERR_REB));
				adb.setCancelable(false);
				adb.create().show();
			}
			EnableNavBarListener(String errAddNavBar, String done, String addNavBarOk, String rebLater, String rebNow, String errReb) {
				this.ERR_ADD_NAV_BAR = errAddNavBar;
				this.DONE = done;
				this.ADD_NAV_BAR_OK = addNavBarOk;
				this.REB_LAT = rebLater;
				this.REB_NOW = rebNow;
				this.ERR_REB = errReb;
			}
			class RebootLaterListener implements DialogInterface.OnClickListener {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			}
			class RebootNowListener implements DialogInterface.OnClickListener {
				private final String ERR_REB;
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try (Shell shell = Shell.startRootShell()) {
						Toolbox toolbox = new Toolbox(shell);
						toolbox.reboot(1);
					} catch (TimeoutException |IOException e) {
						e.printStackTrace();
						Toast.makeText(activity, ERR_REB, Toast.LENGTH_LONG).show();
					}
				}
				RebootNowListener(String errReb) {
					this.ERR_REB = errReb;
				}
			
			}	
		}
		class EnableCancelListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		
		}
		/**
		 * Writes the user limit typed into the dialog, then reads it back to confirm it took
		 * effect, and updates row 2's icon and shows a toast to match.
		 */
		class MultiUserListener implements DialogInterface.OnClickListener {
			private final EditText edText;
			private final MyAdapter adapter;
			MultiUserListener(EditText edText, MyAdapter adapter) {
				this.edText = edText;
				this.adapter = adapter;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Input " 3 " is trimmed and parsed to 3, which produces "setprop fw.max_users
					// 3". Non-numeric input throws here, before any shell starts.
					int val = Integer.parseInt(edText.getText().toString().trim());
					SimpleCommand command1 = new SimpleCommand("setprop fw.max_users " + val);
					SimpleCommand command2 = new SimpleCommand("getprop fw.max_users");
					// Both commands run in one shell, and each waitForFinish completes before the
					// next step, so the read-back sees the value just written.
					try (Shell shell = Shell.startRootShell()) {
						shell.add(command1).waitForFinish();
						shell.add(command2).waitForFinish();
					}
					// With 3 written, success requires the read-back to be exactly "3" after
					// trimming; any other output counts as failure.
					if (!command2.getOutput().trim().equals(String.valueOf(val))) {
						String msg = activity.getResources().getString(R.string.multi_usr_err_en);
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						// Marks row 2 as not enabled.
						activity.mod.get(2).setEndIcon(R.drawable.ic_cancel);
					} else {
						String msg = activity.getResources().getString(R.string.multi_usr_succ_en);
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						activity.mod.get(2).setEndIcon(R.drawable.ic_ok);
						// Redraws the list so the new ok icon on row 2 appears.
						adapter.notifyDataSetChanged();
					}
				} catch (IOException | TimeoutException | NumberFormatException e) {
					e.printStackTrace();
					String msg = activity.getResources().getString(R.string.mu_err);
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			}
		
		}
		/**
		 * Closes the limit dialog without writing anything.
		 */
		class MultiUserCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		
		}
	}
}
