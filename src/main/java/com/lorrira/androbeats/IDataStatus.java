/*
 * Callback contract through which implementers receive a status text string.
 */
package com.lorrira.androbeats;

public interface IDataStatus {
	public void onStatusListner(String status);
}
