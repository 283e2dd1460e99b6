/*
 * Kinds of failure that ApiCallback reports together with a message.
 */
package calveno.sevenofnine.agency.calveno.api;

/**
 * Response error types
 */
public enum ApiErrorType {
    NO_INTERNET,
    RESPONSE_FAILURE,
    ERROR_BODY,
    UNKNOWN;

}
