/*
 * Pairs a caller object with a Handler so results can be posted as Messages whose obj is a
 * HandlerResult. Handler code then reads caller and result back from that object.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Sends what/result pairs to a handler, each result wrapped in a HandlerResult of its caller.
 */
public class HandlerMessenger {
	private Object mCaller;
	private Handler mHandler;

	public static HandlerMessenger make(Object caller, Context context, Handler handler) {
		HandlerMessenger messenger = new HandlerMessenger();
		messenger.mCaller = caller;
		messenger.mHandler = handler;
		return messenger;
	}

	public void send(int what, Object result) {
		// Message.obtain reuses a pooled message. It is delivered on the handler's looper thread
		// with `what` unchanged.
		Message.obtain(mHandler, what, HandlerResult.make(mCaller, result)).sendToTarget();
	}
}
