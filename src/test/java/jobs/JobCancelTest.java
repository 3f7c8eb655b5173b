package jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class JobCancelTest {

  /** A caller's job: records the cause it was cancelled with. */
  static class Job implements JobHandle {
    boolean cancelled;
    CancellationException cause;

    @Override
    public void cancel(CancellationException cause) {
      this.cancelled = true;
      this.cause = cause;
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
      return JobHandle.key;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
      return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
      return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
      return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.Element.DefaultImpls.plus(this, context);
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
    JobCancel.cancel$default(job, new CancellationException("stop"), 1, null);
    assertTrue(job.cancelled);
    assertNull(job.cause);
  }

  @Test
  public void contextWithoutJobIsLeftAlone() {
    JobCancel.cancel(EmptyCoroutineContext.INSTANCE, new CancellationException("stop"));
  }
}
