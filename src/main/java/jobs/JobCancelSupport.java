package jobs;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;

abstract class JobCancelSupport {

	/**
	 * Looks up the context's JobHandle with the shared key and cancels it with the cause; a
	 * context without one is left alone.
	 */
	public static final void cancel(CoroutineContext coroutineContext, CancellationException cause) {
		JobHandle job = (JobHandle) coroutineContext.get(JobHandle.key);
		if (job != null) job.cancel(cause);
	}

	public static void cancel(CoroutineContext coroutineContext, CancellationException cause, int mask, Object object) {
		// Bit 1 of mask replaces the cause with null before delegating.
		JobCancel.cancel(coroutineContext, (mask & 1) != 0 ? null : cause);
	}
}
