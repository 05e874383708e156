/*
 * Declares an empty class in the app package; it has no members.
 */
package com.lorrira.androbeats;

public class CleanerService {
}
