package unnamed;

/**
 * Result of an asynchronous job (download, upload, sync, account request). Exactly one of the two
 * methods is called, on the main thread, when the job ends.
 *
 * @param <T> type of the result (Void when there is none)
 */
public interface Callback<T> {

	/**
	 * The job succeeded.
	 *
	 * @param result its result, null for Callback&lt;Void&gt;
	 */
	void onSuccess(T result);

	/**
	 * The job failed.
	 *
	 * @param error an error code or message; may be null
	 */
	void onError(String error);
}
