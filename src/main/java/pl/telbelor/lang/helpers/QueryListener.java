/*
 * Callback for makeQuery; subclasses override success to receive the response body.
 */
package pl.telbelor.lang.helpers;

public class QueryListener {
    public void success(String data) {
    }
}
