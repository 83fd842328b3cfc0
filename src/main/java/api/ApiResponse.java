/*
 * An immutable pair of body text and status code. The code is stored as given, so callers decide
 * what counts as success.
 */
package api;

/**
 * What an ApiClient request returned: the response body as text and the HTTP status code.
 */
public class ApiResponse {

    private final String body;
    private final int statusCode;

    public ApiResponse(String body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
