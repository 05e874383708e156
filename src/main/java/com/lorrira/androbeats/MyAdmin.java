/*
 * Receives device admin broadcasts, including enable and disable, and passes each one to the base
 * DeviceAdminReceiver without doing anything more.
 */
package com.lorrira.androbeats;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAdmin extends DeviceAdminReceiver {

      @Override
      public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
      }

      @Override
      public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
      }
	
}
