/*
 * Shows the language list with a flag, a display name, dividers between rows and a highlight on
 * the selected position, and asks for confirmation before a switch. selectedPosition alone drives
 * the highlight. setSelectedPosition sets it from outside, and a confirmed tap sets it after
 * notifying the listener. Taps do nothing until a listener has been registered with setListener.
 */
package app.adapter;

import base.BaseListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LanguageUtils;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.LanguageItem;
import com.fenrivel.halovpnpro.views.ConfirmDialog;
import image.ImageLoader;

public class LanguageAdapter extends BaseListAdapter {
    public Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof LanguageViewHolder)) {
            return;
        }

        LanguageViewHolder languageHolder = (LanguageViewHolder) holder;
        LanguageItem item = (LanguageItem) items.get(position);
        // The highlight follows the index, not the item, so reordering or replacing items keeps it
        // on the same position.
        boolean selected = selectedPosition == position;

        languageHolder.title.setText(LanguageUtils.getLanguageName(item.languageCountry));
        languageHolder.title.setTextColor(ContextCompat.getColor(context, selected ? R.color.dawn_blue : R.color.dawn_ink));
        languageHolder.layoutItem.setBackgroundResource(selected ? R.drawable.bg_dawn_language_item_selected : R.drawable.bg_dawn_language_item);
        languageHolder.selectIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        // The divider only separates rows, so the last row hides it; with three items, positions 0
        // and 1 show it and position 2 does not.
        languageHolder.divider.setVisibility(position < items.size() - 1 ? View.VISIBLE : View.GONE);

        // Cleared before loading so a recycled row never shows the previous language's flag, and a
        // row with a null or empty country code stays blank.
        languageHolder.flagIcon.setImageDrawable(null);
        if (item.countryCode != null && !item.countryCode.isEmpty()) {
            // Flags are bundled assets named by the item's country code as given, e.g. code DE
            // loads flagicons/DE.png.
            String flagAssetUrl = "file:///android_asset/flagicons/" + item.countryCode + ".png";
            ImageLoader.load(context, flagAssetUrl, languageHolder.flagIcon);
        }

        languageHolder.layoutItem.setTag(item);
        languageHolder.layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index captured at bind time. Tapping the row that is already
                // selected, or tapping before a listener is set, does nothing.
                if (listener == null || selectedPosition == position) {
                    return;
                }
                LanguageItem lang = (LanguageItem) v.getTag();

                // The display name of the tapped language becomes the format argument of the
                // dialog_switch_language hint.
                CharSequence language = LanguageUtils.getLanguageName(item.languageCountry);
                String hint = contextOf(LanguageAdapter.this).getString(R.string.dialog_switch_language, language);
                ConfirmDialog confirmDialog = new ConfirmDialog(contextOf(LanguageAdapter.this));
                confirmDialog.setContent(v.getContext().getString(R.string.dialog_warn), hint,
                        v.getContext().getString(R.string.dialog_ok),
                        v.getContext().getString(R.string.dialog_cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs only when the first button is confirmed: the listener is
                                // called first, then the highlight moves and all rows rebind. The
                                // second button gets no action, so the selection is left
                                // unchanged.
                                listener.onLanguageSelected(v, lang);
                                selectedPosition = position;
                                notifyDataSetChanged();
                            }
                        },
                        null);
                confirmDialog.show();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
        ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new LanguageViewHolder(view);
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        public View layoutItem, divider;
        public ImageView selectIcon, flagIcon;
        public TextView title;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layoutItem);
            selectIcon = itemView.findViewById(R.id.ivSelect);
            flagIcon = itemView.findViewById(R.id.ivFlag);
            title = itemView.findViewById(R.id.tvTitle);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * -1 means no row is highlighted until setSelectedPosition or a confirmed tap sets one.
     */
    public int selectedPosition = -1;

    public OnLanguageSelectedListener listener;

    public static Context contextOf(LanguageAdapter adapter) {
        return adapter.context;
    }

    /**
     * Rebinds every row so both the old and the new highlight are redrawn.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(View v, LanguageItem item);
    }
}
