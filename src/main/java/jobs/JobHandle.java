package jobs;

public interface JobHandle extends R.a_2.a_3 {
	/**
	 * Shared singleton key; there is only one Key instance, held in Key.instance.
	 */
	static JobHandle.Key key = JobHandle.Key.instance;

	static final class Key implements R.a_2.b_2 {
		static final JobHandle.Key instance = new JobHandle.Key();

		private Key() {
		}
	}
}
