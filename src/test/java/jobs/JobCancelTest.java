/*
 * Tests JobCancel.cancel: it cancels the job found in a coroutine context with the given cause,
 * and does nothing when the context holds no job.
 */
package jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

public class JobCancelTest {

  /** A caller's job: records the cause it was cancelled with. */
  static class Job extends AbstractCoroutineContextElement implements JobHandle {
    boolean cancelled;
    CancellationException cause;

    Job() {
      // Registered under JobHandle.key, the key the context lookup uses to find it.
      super(JobHandle.key);
    }

    @Override
    public void cancel(CancellationException cause) {
      this.cancelled = true;
      this.cause = cause;
    }
  }

  @Test
  public void cancelCancelsTheContextsJobWithTheCause() {
    Job job = new Job();
    CancellationException cause = new CancellationException("stop");
    JobCancel.cancel(EmptyCoroutineContext.INSTANCE.plus(job), cause);
    assertTrue(job.cancelled);
    assertSame(cause, job.cause);
  }

  @Test
  public void cancelDefaultWithMaskOnePassesNoCause() {
    Job job = new Job();
    // Mask 1 marks the cause as defaulted, so the exception given is dropped and the default null
    // reaches cancel.
    JobCancel.cancel$default(job, new CancellationException("stop"), 1, null);
    assertTrue(job.cancelled);
    assertNull(job.cause);
  }

  @Test
  public void contextWithoutJobIsLeftAlone() {
    // Passes when no exception is thrown.
    JobCancel.cancel(EmptyCoroutineContext.INSTANCE, new CancellationException("stop"));
  }
}
