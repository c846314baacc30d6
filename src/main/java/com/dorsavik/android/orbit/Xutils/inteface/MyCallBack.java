/*
 * Implements every xUtils CommonCallback method as a no-op, so callers can subclass it and
 * override only the events they need.
 */
package com.dorsavik.android.orbit.Xutils.inteface;

import org.xutils.common.Callback;

public class MyCallBack<ResultType> implements Callback.CommonCallback<ResultType>{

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
