package state;

/**
 * Marker for a pull-to-refresh view's refresh listener (the views hand it around; no member is
 * called).
 */
public interface RefreshListener {
}
