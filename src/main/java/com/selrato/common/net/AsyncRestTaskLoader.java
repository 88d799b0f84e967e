/*
 * Runs one REST request inside a support-library loader. loadInBackground sends the request
 * through the given RestClient and turns the response text into a T with the TextFilter. The
 * main-thread callbacks cache that result and show or dismiss an optional progress dialog. The
 * cached result field and the dialog are shared by deliverResult, onStartLoading, onStopLoading
 * and onReset.
 */
package com.selrato.common.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.AsyncTaskLoader;

import com.selrato.common.util.LogUtil;

public class AsyncRestTaskLoader<T>  extends AsyncTaskLoader<T> {
	boolean showProgress = true;
	ProgressDialog progressDialog;
	T result;
	Context context;
	RestClient client;
	RequestMethod method;
	TextFilter<T> filter;

	/**
	 * Converts the raw response body into the loader's result type; it runs on the background
	 * thread.
	 */
	public interface TextFilter<R> {
		R process(String t);
	}

	public AsyncRestTaskLoader(
			Context context,
			RestClient client,
			RequestMethod method,
			TextFilter<T> filter,
			boolean showProgress
	) {
		super(context);
		this.context = context;
		this.client = client;
		this.method = method;
		this.showProgress = showProgress;
		this.filter = filter;
	}

	@Override
	public T loadInBackground() {
		// Stays null when doRequest returns false or anything throws, so null is delivered and the
		// next start loads again because nothing is cached.
		T ret = null;
		String str = new String("");
		try {
			if (client.doRequest(method)) {
				str = client.getResponse();
				ret = filter.process(str);
			} else {
				LogUtil.e("AsyncRestTaskLoader","Connection Error!!");
			}
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public void deliverResult(T result) {
		// After a reset the result is dropped instead of delivered, but the dialog is still
		// closed.
		if(isReset()) {
			if(this.result != null) {
				this.result = null;
			}
			if(showProgress && progressDialog != null) {
				progressDialog.dismiss();
			}
			return;
		}
		this.result = result;
		if(isStarted()) {
			super.deliverResult(result);
		}
		if(showProgress && progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	@Override
	protected void onStartLoading() {
		// A cached result is handed back at once, and a new load runs only if content changed or
		// nothing is cached yet.
		if(result != null) {
			deliverResult(result);
		}
		if(takeContentChanged() || result == null) {
			if(showProgress) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle("Please wait");
				progressDialog.setMessage("Loading data...");
				progressDialog.setCancelable(true);
				// Cancelling the dialog also cancels the background load.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (showProgress && progressDialog != null) {
							progressDialog.dismiss();
						}
						cancelLoad();
					}});
				progressDialog.show();
			}
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		if(showProgress && progressDialog != null) {
			progressDialog.dismiss();
		}
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		if(showProgress && progressDialog != null) {
			progressDialog.dismiss();
		}
		// Also cancels any running load.
		onStopLoading();
	}
}
