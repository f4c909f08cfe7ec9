/*
 * Lists app entries with an icon, a name and a check mark, and adds or removes an entry's package
 * in the shared selection set when it is tapped. Binding reads SelectedAppsManager's set to choose
 * the checked or unchecked icon. Each tap changes that set in place and then rebinds the whole
 * list, so the marks follow the tap at once.
 */
package app.adapter;

import base.BaseListAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.servers.SelectedAppsManager;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.SelectedApplicationItem;

/**
 * Lists apps for selection. The chosen set lives in SelectedAppsManager's selectedPackageNames,
 * not in the adapter. Every item must be a SelectedApplicationItem.
 */
public class AppSelectorAdapter extends BaseListAdapter {
    public Context context;

    public AppSelectorAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it shifts when rows are inserted or removed ahead of
        // it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof AppViewHolder)) {
            return;
        }

        AppViewHolder appHolder = (AppViewHolder) holder;
        SelectedApplicationItem item = (SelectedApplicationItem) items.get(position);

        appHolder.name.setText(item.getShowName());

        Drawable icon = item.icon;
        // The explicit null branch matters for recycled holders: without it a row whose item has
        // no icon would keep the previous app's icon.
        if (icon != null) {
            appHolder.icon.setImageDrawable(icon);
        } else {
            appHolder.icon.setImageDrawable(null);
        }
        // Selection is keyed by package name, so two items with the same package show and toggle
        // the same mark.
        if (SelectedAppsManager.getInstance().selectedPackageNames.contains(item.packageName)) {
            appHolder.selectMark.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_check));
        } else {
            appHolder.selectMark.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_un_check));
        }
        // The tag hands the bound item to the click listener, so a recycled row toggles the item
        // it currently shows.
        appHolder.layoutItem.setTag(item);
        appHolder.layoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedApplicationItem it = (SelectedApplicationItem) v.getTag();
                // Toggle: remove the package when present, add it otherwise; the set lives on the
                // manager instance and is changed in place.
                if (SelectedAppsManager.getInstance().selectedPackageNames.contains(it.packageName)) {
                    SelectedAppsManager.getInstance().selectedPackageNames.remove(it.packageName);
                } else {
                    SelectedAppsManager.getInstance().selectedPackageNames.add(it.packageName);
                }
                // A whole-list refresh also redraws other rows that share the same package name.
                notifyDataSetChanged();

            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.item_app_selector, parent, false);
        ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new AppViewHolder(view);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public View layoutItem;
        public ImageView icon, selectMark;
        public TextView name;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutItem = itemView.findViewById(R.id.layoutItem);
            icon = itemView.findViewById(R.id.ivIcon);
            selectMark = itemView.findViewById(R.id.ivSelect);
            name = itemView.findViewById(R.id.tvName);
        }
    }
}
