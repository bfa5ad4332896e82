/*
 * Logs at debug level how much heap is in use against the most the VM may grow to, both in
 * kilobytes.
 */
package com.valvilor.android.edeally.util;

import android.util.Log;

/**
 * Logs the heap in use, to follow memory across screens.
 */
public class MemoryTools {

	public static final String TAG = "MEMORY";

	public static void logHeap(String label) {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is the allocated total minus its free part; a 64 MB total with 40 MB free logs
		// 24576 KB.
		long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
		Log.d(TAG, label + " : heap " + usedKb + " KB used of " + runtime.maxMemory() / 1024 + " KB");
	}
}
