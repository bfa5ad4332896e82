/*
 * An AsyncTask base that keeps the Context given at construction, which subclasses use for helper
 * singletons and string resources.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContextualTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected Context context;
	
	public ContextualTask(Context context) {
		this.context = context;
	}
	
}
