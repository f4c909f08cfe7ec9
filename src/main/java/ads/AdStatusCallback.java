/*
 * Receives ad events as an event name plus unit id, and errors as plain text.
 */
package ads;

// ==================== 回调接口 ====================
public interface AdStatusCallback {

    void onEvent(String event, String adUnitId);

    void onError(String error);

}
