/*
 * Reports whether external storage is present, readable and writable, reading the storage state
 * again on every query so each answer reflects the current mount state.
 */
package com.lorrira.androbeats;

import android.os.Environment;

public class StorageHelper {

	    private boolean isExternalStorageAvailable;
		private boolean isExternalStorageWritable;
		private boolean isExternalStorageReadable;
	    /**
	     * The constructor reads this once, but each getter overwrites it through checkStorage.
	     */
	    private String state;
	    public StorageHelper(){
	    	state = Environment.getExternalStorageState();	
	    }

	    /**
	     * A mounted state sets all three flags, a read-only mount leaves only writable false, and
	     * any other state, such as removed or unmounted, clears all three.
	     */
	    private void checkStorage() {		
	    	state = Environment.getExternalStorageState();
	    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    		//Both Read/Write Access
				isExternalStorageReadable = true;
				isExternalStorageWritable = true;
				isExternalStorageAvailable = true;
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        	//Read only access
	            isExternalStorageAvailable = true;
	            isExternalStorageReadable = true;
	            isExternalStorageWritable = false;
	        } else {
	            // Neither Read nor Write access
	            isExternalStorageAvailable = false;
	            isExternalStorageWritable = false;
	            isExternalStorageReadable = false;
	        }
	    }

	    /**
	     * Calls checkStorage first, so the answer reflects the state now rather than when the
	     * helper was created.
	     */
	    public boolean isExternalStorageAvailable() {
	        checkStorage();
	        return isExternalStorageAvailable;
	    }

	    public boolean isExternalStorageWritable() {
	        checkStorage();
	        return isExternalStorageWritable;
	    }

	    public boolean isExternalStorageReadable() {
	        checkStorage();
	        return isExternalStorageReadable;
	    }
}
