/*
 * Holds an error body's code, message, debug info and error code. toString prints all four and
 * quotes the two strings, so a null message appears as 'null'.
 */
package eu.symevia.cb2g.rest.model;

public class ErrorResponse {

    public Integer code;
    public String message;
    public String debugInfo;
    public Integer errorCode;

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", debugInfo='" + debugInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
