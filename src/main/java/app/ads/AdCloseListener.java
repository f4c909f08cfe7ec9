/*
 * Observer that AdManager notifies when any ad closes or loads.
 */
package app.ads;

public interface AdCloseListener {
    void onAdClosed();

    // 广告加载填充成功
    public void onAdLoaded();


}
