package jobs;

import java.util.concurrent.CancellationException;

abstract class JobCancelSupport {

	/**
	 * Calls the context with the shared JobHandle key; the cause goes no further.
	 */
	public static final void cancel(R.a_2 $this$cancel, CancellationException cause) {
		$this$cancel.a(JobHandle.key);
	}

	public static void cancel(R.a_2 $this$cancel, CancellationException cause, int mask, Object object) {
		// Bit 1 of mask replaces the cause with null before delegating.
		JobCancel.cancel($this$cancel, (mask & 1) != 0 ? null : cause);
	}
}
