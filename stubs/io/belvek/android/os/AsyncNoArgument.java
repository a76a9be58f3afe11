// Stand-in for io.belvek.android.os.AsyncNoArgument: an AsyncJob without a parameter.
package io.belvek.android.os;

public abstract class AsyncNoArgument<R> extends AsyncJob<Void, R> {
	public void execute() {
		execute(null);
	}
}
