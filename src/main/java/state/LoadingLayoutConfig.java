package state;

/**
 * Layout of one pull-to-refresh state view: its layout and the ids of its message text and
 * button. An id of 0 means the view has none.
 */
public abstract class LoadingLayoutConfig {

    public int getLayoutId() {
        return 0;
    }

    public int getMessageId() {
        return 0;
    }

    public int getButtonId() {
        return 0;
    }
}
