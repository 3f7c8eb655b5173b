/*
 * Public entry points for cancelling the job held in a coroutine context; both hand off to
 * JobCancelSupport.
 */
package jobs;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;

public abstract class JobCancel {

	public static final void cancel(CoroutineContext coroutineContext, CancellationException cause) {
		JobCancelSupport.cancel(coroutineContext, cause);
	}

	/**
	 * A mask with bit 1 set drops the cause, so the job is cancelled with null.
	 */
	public static void cancel$default(CoroutineContext coroutineContext, CancellationException cause, int mask, Object object) {
		JobCancelSupport.cancel(coroutineContext, cause, mask, object);
	}
}
