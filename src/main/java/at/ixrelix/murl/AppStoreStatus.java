/*
 * Lists the purchase states an app store product can pass through, each paired with a fixed
 * integer code from 0 to 7 that getStatusCode returns.
 */
package at.ixrelix.murl;

public class AppStoreStatus
{
    public static enum PurchaseStatus
    {
        STATUS_NOT_PURCHASED(0)
        , STATUS_PURCHASE_PENDING(1)
        , STATUS_PURCHASED(2)
        , STATUS_PURCHASE_CANCELLED(3)
        , STATUS_CONSUME_PENDING(4)
        , STATUS_CONSUMED(5)
        , STATUS_CONSUME_CANCELLED(6)
        , STATUS_ERROR(7);

        final int statusCode;

        PurchaseStatus(int code)
        {
            statusCode = code;
        }

        public int getStatusCode()
        {
            return statusCode;
        }
    }
}
