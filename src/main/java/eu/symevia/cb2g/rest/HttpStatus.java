package eu.symevia.cb2g.rest;

/**
 * HTTP status codes. valueOf gives a constant for every status a server can send: statuses
 * without a constant of their own fall back to the constant of their class (2xx to OK, 4xx to
 * BAD_REQUEST, others to INTERNAL_SERVER_ERROR).
 */
public enum HttpStatus {

    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    PARTIAL_CONTENT(206),
    NOT_MODIFIED(304),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    PAYMENT_REQUIRED(402),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    REQUEST_TIMEOUT(408),
    CONFLICT(409),
    GONE(410),
    LENGTH_REQUIRED(411),
    PRECONDITION_FAILED(412),
    PAYLOAD_TOO_LARGE(413),
    UNSUPPORTED_MEDIA_TYPE(415),
    REQUESTED_RANGE_NOT_SATISFIABLE(416),
    LOCKED(423),
    TOO_MANY_REQUESTS(429),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504),
    INSUFFICIENT_STORAGE(507);

    private final int mValue;

    HttpStatus(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static HttpStatus valueOf(int statusCode) {
        for (HttpStatus status : values()) {
            if (status.mValue == statusCode) {
                return status;
            }
        }
        if (statusCode >= 200 && statusCode < 300) {
            return OK;
        }
        return statusCode >= 400 && statusCode < 500 ? BAD_REQUEST : INTERNAL_SERVER_ERROR;
    }
}
