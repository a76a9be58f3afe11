// Stand-in for io.belvek.android.os.AsyncJob (a small background-job helper): work() runs on a new
// background thread, onResult(R) is posted to the main looper.
package io.belvek.android.os;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncJob<P, R> {
	protected P data;

	public abstract R work();

	public abstract void onResult(R result);

	public void execute(P param) {
		data = param;
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			R result = work();
			main.post(() -> onResult(result));
		}, "AsyncJob").start();
	}
}
