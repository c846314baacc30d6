/*
 * Implements every xUtils ProgressCallback method as a no-op, including the waiting, started and
 * loading-progress events. Callers subclass it and override only the events they handle.
 */
package com.dorsavik.android.orbit.Xutils.inteface;

import org.xutils.common.Callback;

public class MyProgressCallBack<ResultType> implements Callback.ProgressCallback<ResultType>{

	@Override
	public void onWaiting() {
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onLoading(long total, long current, boolean idDownloading) {
	}
	@Override
	public void onSuccess(ResultType result) {
		
	}

	@Override
	public void onError(Throwable ex, boolean isOnCallback) {
		
	}

	@Override
	public void onCancelled(Callback.CancelledException cex) {
		
	}

	@Override
	public void onFinished() {
		
	}

}
