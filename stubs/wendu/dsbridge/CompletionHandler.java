/*
 * Stand-in for the DSBridge library's CompletionHandler (not served by any registry here).
 * A plugin method gets one per call and answers the page through it.
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
    /** Answers the call and ends it. */
    void complete(T retValue);

    /** Ends the call with no answer. */
    void complete();

    /** Sends one answer and keeps the call open for more. */
    void setProgressData(T value);
}
