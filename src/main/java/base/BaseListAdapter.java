package base;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over one list of items. Subclasses create and bind the rows; the
 * pull-to-refresh views clear and count the data through it.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    /** Replaces the items and redraws the list. */
    public void setItems(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** Drops every item; the caller redraws. */
    public void clearData() {
        items.clear();
    }

    public int getDataCount() {
        return items.size();
    }
}
