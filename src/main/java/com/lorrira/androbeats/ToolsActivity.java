/*
 * Builds a tools screen that lists cache and RAM rows and keeps them filled in from background
 * work. A worker thread asks the package manager, through reflection, for the stats of every
 * installed package; each observer callback adds that package's cache bytes to the shared
 * packageSize and posts a message to UiUpdateHandler, which reformats the total into the cache
 * row. A second worker reads total RAM through a root shell and free/used RAM from
 * ActivityManager, then updates the RAM row on the UI thread. Row clicks can kill background apps
 * through a root shell, after which the RAM row is re-read. The refresh menu item zeroes the total
 * and restarts both workers.
 */
package com.lorrira.androbeats;

import adrt.ADRTLogCatReader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dralavio.android.cache.memory.MemoryCache;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.command.SimpleCommand;

public class ToolsActivity extends Activity {
	/**
	 * Receives the stats of a package and adds its cache sizes to the total package size.
	 * @category Package Size
	 */
	class CachePackageInfoObserver extends  IPackageStatsObserver.Stub{

		ToolsActivity activity = ToolsActivity.this;
		/**
		 * Called once per queried package; several calls can overlap, which is why the addition
		 * below locks on the activity.
		 */
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)throws RemoteException {
			StorageHelper sh = new StorageHelper();
			// With external storage not available, readable or writable, the total is reset to
			// zero instead of summed, and the handler is still notified so the row can be redrawn.
			if(!sh.isExternalStorageAvailable() && !sh.isExternalStorageReadable() && !sh.isExternalStorageWritable()){
				if(!sh.isExternalStorageAvailable() || !sh.isExternalStorageReadable() || !sh.isExternalStorageWritable()){
					activity.packageSize=0;
					activity.handler.sendEmptyMessage(FETCH_PACKAGE_SIZE_COMPLETED);
				}
			}else {
				// This callback runs once per queried package, on binder threads. It only adds to
				// packageSize, so a refresh has to zero the total before requerying.
				synchronized (activity) {
					activity.packageSize+=pStats.cacheSize;
					activity.packageSize+=pStats.externalCacheSize;
				}
				activity.handler.sendEmptyMessage(FETCH_PACKAGE_SIZE_COMPLETED);
			}
		}
	}
	
	/**
	 * Hands out the enclosing activity itself to whoever holds the binder.
	 */
	public class CleanerServiceBinder extends Binder{
		private final ToolsActivity activity = ToolsActivity.this;
		public ToolsActivity getService(){
			return activity;
		}
	}
	
	/**
	 * Runs the first package size scan off the UI thread, since getPackageSize loops over every
	 * installed package.
	 */
	class PackageSizeTask implements Runnable {
		private final ToolsActivity activity = ToolsActivity.this;
		public void run() {
			activity.getPackageSize(); 
		}
	}
	
	/**
	 * Same work as PackageSizeTask, started from the refresh menu item after packageSize has been
	 * zeroed.
	 */
	class RefreshPackageSizeTask implements Runnable {
		private final ToolsActivity activity = ToolsActivity.this;
		public void run() {
			activity.getPackageSize(); 
		}
	}
	
	/** Reads the RAM values, which waits on a root shell, then shows them in the RAM row. */
	class RamTask implements Runnable {
		private final ToolsActivity activity = ToolsActivity.this;
		/**
		 * Runs on the calling thread, so callers start it on a worker; only the list update is
		 * moved to the UI thread.
		 */
		public void run() {
			activity.updValRAM();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Index 4 is the RAM value row added in onCreate, under the RAM header at
					// index 3.
					mod.get(4).setTitle(ramSummary());
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}
			});
		}
	}
	
	class ToolItemClickListener implements AdapterView.OnItemClickListener{
		private final ToolsActivity activity = ToolsActivity.this;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the order rows are added to mod in onCreate: 1 is the cache size
			// row, 2 the clean row, 5 the Kill Apps row; other positions do nothing.
			switch(position){
			case 2 :{
				MemoryCache<String, Object> mc = new MemoryCache<String, Object>();
				mc.clean();
			}break;
			case 5 :{
				// The kill waits on a root shell, so it runs on a worker thread; the toast is shown
				// on the UI thread, and RamTask then refreshes the RAM row.
				new Thread(new Runnable() {
					public void run() {
						String msg;
						try (Shell shell = Shell.startRootShell()) {
							// waitForFinish blocks until the command ends or times out, so the
							// success toast is chosen only after the shell has returned.
							shell.add(new SimpleCommand("am kill-all")).waitForFinish();
							msg = "Application Killed Successfully!";
						} catch (IOException | TimeoutException e) {
							e.printStackTrace();
							msg = "Error on Kill Application. Please try again later.";
						}
						final String toast = msg;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
							}
						});
						// Called with run() rather than on a new thread, so the RAM re-read stays
						// on this worker and happens after the kill.
						new RamTask().run();
					}
				}).start();
			}break;
			case 1 :{
				// Clicking the cache size row only turns off further clicks on that row's view.
				view.setClickable(false);
				view.setOnClickListener(null);
			}break;
			}

		}

	}
	/** 
	 * UI handler for the package size messages: shows the summed cache size
	 * and dismisses the progress dialog once all packages were queried.
	 */
	class UiUpdateHandler extends Handler{
		private final ToolsActivity activity = ToolsActivity.this;
		/**
		 * These fields keep values between messages, but each FETCH message overwrites value and
		 * unit before using them.
		 */
		double sizeInKB=0, sizeInMB=0, sizeInGB=0, sizeInTB=0, value=0;
		String unit="", sz="";
		DecimalFormat dc = new DecimalFormat("####0.00");
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALL_PACKAGE_SIZE_COMPLETED:{
				
				if(pd != null && pd.isShowing()){
					try{
						pd.dismiss();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			}break;

			case FETCH_PACKAGE_SIZE_COMPLETED:{
				
				// A zero total leaves the row's previous text in place.
				if(activity.packageSize > 0) {
					activity.size=  activity.packageSize/1024;  
					sizeInKB=activity.packageSize * 1.0 / 1024;
					sizeInMB=activity.packageSize * 1.0 / 1024 / 1024;
					sizeInGB=activity.packageSize * 1.0 / 1024 / 1024 / 1024;
					sizeInTB=activity.packageSize * 1.0 / 1024 / 1024 / 1024 / 1024;
					// Any total above 1 MB is shown in megabytes; for example 3,000,000 bytes
					// gives 2.861 MB, shown as 2.86 MB because of the rounding mode below. Totals
					// of 1 MB or less fall to kilobytes, so 512,000 bytes shows as 500.00 KB.
					if(sizeInMB > 1 ){
						value=sizeInMB; unit=" MB";
					}else if(sizeInGB > 1 ){
						value=sizeInGB; unit=" GB";
					}else if(sizeInTB > 1 ){
						value=sizeInTB; unit=" TB";
					}else {
						value=sizeInKB; unit=" KB";
					}
					dc.setRoundingMode(RoundingMode.DOWN);
					String sizeText = dc.format(value).concat(unit);
					// Index 1 is the cache size row created in onCreate.
					mod.get(1).setTitle(getString(R.string.cc_sz)+" "+sizeText);
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}
			}break;

			default:
			}
		}
	}
	
	MyAdapter adapter; 
	
	AppDetails cAppDetails;
	
	CleanerService cs;
	
	ArrayList<Model> mod;
	IDataStatus onIDataStatus;
	ProgressDialog pd;
	
	private CleanerServiceBinder mBinder = new CleanerServiceBinder();
	
	public Method mFreeStorageAndNotifyMethod;
	
	public Method mGetPackageSizeInfoMethod;
	
	String externalStorageState = Environment.getExternalStorageState();
	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled
	 * there even when sent from binder or worker threads.
	 */
	private Handler handler = new UiUpdateHandler();
	boolean mIsCleaning = false;
	private String resOk = "";
	String totalRAM = "";
	String usedRAM = "";
	String availableRAM =  "";
	/**
	 * Message codes for UiUpdateHandler: 200 dismisses the progress dialog, 100 redraws the summed
	 * cache size.
	 */
	public static final int ALL_PACKAGE_SIZE_COMPLETED = 200;
	/**
	 * Running total in bytes, written by binder callbacks and by the refresh item, each under a
	 * lock on this activity.
	 */
	long packageSize = 0;
	public static final int FETCH_PACKAGE_SIZE_COMPLETED = 100;
	long size = 0;
	public int CLEAN_DONE = 0;
	int totalSize=0;
	
	public ArrayList<AppDetails.PackageInfoStruct> packages;

	/**
	 * This should be the first step to get package size.
	 * It initiate the AppDetails object and get the installed packages list 
	 * and calls the getPackageSizeInfo method through reflection for each
	 * package name. At the end send a message to the {@link  UiUpdateHandler}.
	 * 
	 */
	private void getPackageSize() {
		cAppDetails = new AppDetails(ToolsActivity.this);
		packages = cAppDetails.getPackages();
		if(packages != null){
			// One reflective request per package; a failure for one package is printed and the
			// loop moves on to the next.
			for (int i = 0; i < packages.size(); i++) { 
				PackageManager pm = this.getPackageManager();
				String packageName = packages.get(i).pname;
				try {
					// getPackageSizeInfo is looked up by name on the runtime class, because it is
					// called with an IPackageStatsObserver that is not part of the public
					// PackageManager calls used elsewhere here.
					Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
							String.class, IPackageStatsObserver.class);
					getPackageSizeInfo.invoke(pm, packageName,
							new CachePackageInfoObserver());
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			// Sent once the loop has issued every request, so the dialog closes when requests are
			// out; the cache row keeps changing as later callbacks post FETCH messages.
			handler.sendEmptyMessage(ALL_PACKAGE_SIZE_COMPLETED);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// Translucent system bars let SystemBarTintManager paint them with the theme colour below.
		w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		
			setContentView(R.layout.tools_activity);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setTintColor(getResources().getColor(R.color.apptheme_primary));

			ActionBar ab=getActionBar();
			ab.setHomeButtonEnabled(true);
			AdView adView = this.findViewById(R.id.adView3);
			AdRequest adRequest;

			adRequest = new AdRequest.Builder()       
			.build();

			adView.loadAd(adRequest);  
		// The list order fixes the indices used elsewhere: 1 is rewritten by UiUpdateHandler, 4 by
		// RamTask, and 2 and 5 act on clicks.
		mod = new ArrayList<Model>();
		mod.add(new Model(getString(R.string.cc_cln_title)));
		mod.add(new Model(R.drawable.ic_cache, getString(R.string.cc_dimen)+" "+0, R.drawable.transparent));
		mod.add(new Model(R.drawable.ic_clean, getString(R.string.cc_cln), R.drawable.transparent));

		mod.add(new Model("RAM"));
		mod.add(new Model(R.drawable.ic_ram, ramSummary(), R.drawable.transparent));
		mod.add(new Model(R.drawable.ic_ram, "Kill Apps", R.drawable.next_arrow));
		adapter = new MyAdapter(this, mod );
		final ListView lv = findViewById(R.id.toolsactivityListView1);
		lv.setAdapter(adapter);
		// The RAM row is filled in by RamTask once the values are read.
		new Thread(new RamTask()).start();

		// The dialog is shown before the scan starts so the ALL_PACKAGE_SIZE_COMPLETED message has
		// a dialog to dismiss.
		showProgressDialog(getString(R.string.get_info));
		new Thread(new PackageSizeTask()).start();
		try {
			adapter.notifyDataSetChanged(); 
			adapter.notifyDataSetInvalidated();
		} catch (Exception e) {
			e.printStackTrace();
		}

		lv.setOnItemClickListener(new ToolItemClickListener());

	}

	/**
	 * Each call replaces pd, so the handler only ever dismisses the dialog from the latest call; a
	 * non-cancelable dialog stays until that message arrives.
	 */
	public void showProgressDialog(String title){
		try{
			pd = new ProgressDialog(this, title);
			pd.setCancelable(false);
			pd.show();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes this screen and opens MainActivity before the default back handling runs.
		finish();
		Intent modIntent = new Intent(ToolsActivity.this, MainActivity.class);
		modIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);  
		startActivity(modIntent);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		Intent modIntent = new Intent(ToolsActivity.this, MainActivity.class);
		// CLEAR_TOP makes the up button return to an existing MainActivity instead of stacking
		// another one.
		modIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		startActivity(modIntent);
			break;
			
		case R.id.action_bar_refresh1:
			// The lock matches the one in the stats callback, so a callback still running from an
			// earlier scan cannot add to the total mid-reset.
			synchronized (this) {
				packageSize=0;
			}
			showProgressDialog(getString(R.string.get_info));
			new Thread(new RefreshPackageSizeTask()).start();
			new Thread(new RamTask()).start();
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();

			Toast.makeText(this, getResources().getString(R.string.refresh_toast), Toast.LENGTH_SHORT).show();
			break;
		}


		return super.onOptionsItemSelected(item);
	}

	/** The RAM row's text: total, used and available RAM as updValRAM last read them. */
	String ramSummary() {
		return " Total RAM: "+totalRAM+"\n Used RAM: "+usedRAM+"\n Available RAM: "+availableRAM;
	}

	DecimalFormat dc0 = new DecimalFormat("####0.00");
	public void updValRAM(){
		// The shell commands run in order in one shell, and each one reads a variable set by the
		// previous one, so they cannot be reordered or run in separate shells.
		try (Shell shell = Shell.startRootShell()) {
			SimpleCommand cmdShell=new SimpleCommand("getOut=$(cat /proc/meminfo | grep 'MemTotal:')");
			SimpleCommand cmdShell1=new SimpleCommand("fileX=$(awk '{gsub(\"MemTotal:\", \"\");print}' <<< $getOut)");
			SimpleCommand cmdShell2=new SimpleCommand("fileOut=$(awk '{gsub(\"kB\", \"\");print}' <<< $fileX)");
			SimpleCommand cmdShell3=new SimpleCommand("echo $fileOut");
			shell.add(cmdShell).waitForFinish();
			shell.add(cmdShell1).waitForFinish();
			shell.add(cmdShell2).waitForFinish();
			shell.add(cmdShell3).waitForFinish();
			DecimalFormat decimalFormat = new DecimalFormat("#.00");
			decimalFormat.setRoundingMode(RoundingMode.UP);  
			// Output is MemTotal in kB; for 3,900,000 kB the integer division gives 3808, and 3808
			// / 1024.0 = 3.71875 rounds up to 3.72 GB. Any shell or parse failure sets the text to
			// FATAL ERROR! and the method goes on to the ActivityManager values.
			totalRAM =decimalFormat	.format(Integer.parseInt(cmdShell3.getOutput().trim()) / 1024 / 1024.0).concat(" GB");
		} catch (IOException | TimeoutException | NumberFormatException e) {
			e.printStackTrace();
			totalRAM = "FATAL ERROR!";
		}
		
	DecimalFormat decimalFormat1 = new DecimalFormat("##0.00");
		decimalFormat1.setRoundingMode(RoundingMode.UP);  
			
		double availableValue; String availableUnit;
	   ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
       ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
       activityManager.getMemoryInfo(mi);
       long availableBytes = mi.availMem;
// Integer division happens before the widening to double, so these hold whole units; for example
// 1,610,612,736 free bytes give 1536 MB, shown as 1536.00 MB.
double availableInMB=availableBytes / 1024 / 1024,
       availableInGB=availableBytes /1024 / 1024 / 1024,
       availableInTB=availableBytes /1024 / 1024 / 1024 / 1024;
if(availableInMB > 1 ){
	availableValue = availableInMB; availableUnit=" MB";
}else if(availableInGB > 1){
	availableValue = availableInGB; availableUnit=" GB";
}else if(availableInTB > 1){
	availableValue = availableInGB; availableUnit=" TB";
}else{
	availableValue = availableBytes / 1024; availableUnit = " KB";}

       availableRAM=decimalFormat1.format(availableValue).concat(availableUnit);
       
       // Used memory is total minus free as reported by ActivityManager, independent of the root
       // shell figure above.
       long usedBytes = mi.totalMem- availableBytes;
       double usedInMB=usedBytes /1024 / 1024, usedInGB=usedBytes /1024 / 1024 / 1024, usedInTB=usedBytes /1024 / 1024 / 1024 / 1024, usedValue;
       
       String unit;
       if(usedInMB > 1 ){
       	usedValue = usedInMB; unit=" MB";
       }else if (usedInGB > 1){
       	usedValue = usedInGB; unit=" GB";
       }else if (usedInTB > 1){
       	usedValue = usedInTB; unit=" TB";
       }else {
       	usedValue = usedBytes / 1024; unit = " KB";
       }
       // used memory in the megabyte range is shown in gigabytes
       if(unit.equals(" MB")){
       	// For example 2,684,354,560 used bytes give 2560 whole MB, which becomes 2.5 and shows as
       	// 2.50 GB.
       	usedValue = usedValue / 1024;
       	unit = " GB";
       }
       DecimalFormat decimalFormat2 = new DecimalFormat("####0.00");
       decimalFormat2.setRoundingMode(RoundingMode.UP);
       usedRAM = decimalFormat2.format(usedValue).concat(unit);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
