/*
 * Runs submitted tasks one at a time on a single worker thread while the caller blocks for the
 * result. A get that times out does not cancel its task, so that task keeps the thread and delays
 * later submissions.
 */
package com.beldevex.platform.shared.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SingleThreadBlockingExecutor {

	private final ExecutorService innerExecutor = Executors.newSingleThreadExecutor();

	public <T> T submitBlocking(Callable<T> task, long timeout) throws InterruptedException, ExecutionException, TimeoutException {
		Future<T> future = innerExecutor.submit(task);
		return doFutureGetWithTimeOut(future, timeout);
	}

	private <T> T doFutureGetWithTimeOut(Future<T> future, long timeoutInSec) throws InterruptedException, ExecutionException, TimeoutException {
		T res;
		// The timeout is in seconds, and zero or negative waits without limit.
		if (timeoutInSec <= 0) {
			res = future.get();
		}
		else {
			res = future.get(timeoutInSec, TimeUnit.SECONDS);
		}

		return res;
	}

	public void shutdown() {
		innerExecutor.shutdown();
	}
}
