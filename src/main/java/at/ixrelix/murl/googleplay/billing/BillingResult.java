package at.ixrelix.murl.googleplay.billing;

/**
 * The outcome of a billing operation: the store's response code (0 is success, negative codes are
 * the helper's own errors, see BillingHelper) and a message saying what happened.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
