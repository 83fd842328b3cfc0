/*
 * Exposes two fixed result codes, 10001 and 10002, through getters on a singleton with a private
 * constructor.
 */
package app.status;

public final class ResultCodes {
    private static final int firstCode = 10001;

    public static final ResultCodes instance = new ResultCodes();
    private static final int secondCode = 10002;

    public final int getFirstCode() {
        return firstCode;
    }

    public final int getSecondCode() {
        return secondCode;
    }

    private ResultCodes() {
    }

}
