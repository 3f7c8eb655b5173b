/*
 * Coroutine context element that can be cancelled, found in a context through the single shared
 * Key.
 */
package jobs;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;

public interface JobHandle extends CoroutineContext.Element {
	static JobHandle.Key key = JobHandle.Key.instance;

	void cancel(CancellationException cause);

	static final class Key implements CoroutineContext.Key {
		static final JobHandle.Key instance = new JobHandle.Key();

		/**
		 * Private, so instance stays the only Key.
		 */
		private Key() {
		}
	}
}
