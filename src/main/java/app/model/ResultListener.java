/*
 * Callback that receives a TransferResult either on success or on failure.
 */
package app.model;

public interface ResultListener {

    void onSuccess(TransferResult result);

    void onFailure(TransferResult result);

}
