/*
 * Callback pair through which a request reports success or the exception that stopped it.
 */
package https;

public interface ResultListener {

	/**
	 * Callback when request is successful.
	 */
	void onSuccess();

	/**
	 * Callback when exception occurred during request.
	 * 
	 * @param e Exception that occurred.
	 */
	void onError(Exception e);
}
