/*
 * Shows one row per ad slot with its name, platform, unit id, load state and the time of that
 * state, and shows the ad when a loaded row is tapped. onCreateViewHolder builds every row from
 * one layout. onBindViewHolder fills it from the AdItem at that position of the inherited items
 * list, which must hold only AdItems. The click handler reads the item back from the row's tag
 * rather than from the bound position. It reaches the constructor's context through contextOf for
 * dialogs and for every show call.
 */
package app.adapter;

import base.BaseListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.views.ConfirmDialog;

import ads.levelplay.IronSourceAdManager;
import app.ads.AdItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AdStatusAdapter extends BaseListAdapter {
    /**
     * Used to inflate rows and, in the click handler, to build dialogs and show ads; the
     * record-backed show paths cast it to AppCompatActivity without checking.
     */
    public Context context;

    public AdStatusAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes whenever rows are inserted or
        // removed ahead of it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            AdItem item = (AdItem) items.get(position);
            // The title joins name and platform with the platform in parentheses, e.g. name Banner
            // and platform A give Banner(A).
            adHolder.title.setText(item.name + "(" + item.platform + ")");
            adHolder.adUnitId.setText(item.unitId);
            // Hidden first because holders are recycled; only the failure branch shows it again,
            // so a row that failed earlier does not keep an old error after rebinding.
            adHolder.failure.setVisibility(View.GONE);
            // These defaults equal the not-loaded case, and every switch branch overwrites both
            // values.
            String status = "未加载", time = "";
            // Each state formats its own timestamp: 1 uses requestTime, 2 uses loadTime, 3 uses
            // failTime plus errorText, and 0 or any unknown code shows no time. For example, a
            // status 2 item loaded at 14:05:09 local time shows 14:05:09.
            switch (item.status) {
                case 1:
                    status = "加载中";
                    time = timeFormat.format(item.requestTime);
                    break;
                case 2:
                    status = "加载成功";
                    time = timeFormat.format(item.loadTime);
                    break;
                case 3:
                    status = "加载失败";
                    time = timeFormat.format(item.failTime);
                    adHolder.failure.setText(item.errorText);
                    adHolder.failure.setVisibility(View.VISIBLE);
                    break;
                case 0:
                default:
                    status = "未加载";
                    time = "";
                    break;
            }
            adHolder.status.setText(status);
            adHolder.time.setText(time);
            // The tag carries the currently bound item into the shared click logic, so a recycled
            // row acts on the item it was last bound to.
            adHolder.itemView.setTag(item);
            adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdItem it = (AdItem) v.getTag();
                    // Only loaded items (status 2) react; taps on loading, failed or idle rows do
                    // nothing, and any adType not listed below also does nothing.
                    if (it.status == 2) {
                        switch (it.adType) {
                            case 0:
                            case 6:
                                // Types 0 and 6 show no ad here; they open a confirmation dialog
                                // with the disconnect hint, the ok and cancel labels, and null for
                                // both callbacks.
                                ConfirmDialog confirmDialog = new ConfirmDialog(contextOf(AdStatusAdapter.this));
                                String cancel = contextOf(AdStatusAdapter.this).getString(R.string.dialog_cancel);
                                String ok = contextOf(AdStatusAdapter.this).getString(R.string.dialog_ok);
                                confirmDialog.setContentWithOption("", contextOf(AdStatusAdapter.this).getString(R.string.dialog_vpn_disconnect_hint), ok, cancel, null, null, true);
                                confirmDialog.show();
                                break;
                            case 2:
                                // The getRecord branches cast the context without a check, so the
                                // adapter's context must be an AppCompatActivity here.
                                if (it.getRecord() != null) {
                                    it.getRecord().interstitial.show((AppCompatActivity) contextOf(AdStatusAdapter.this));
                                } else if (it.secondaryAd() == null && it.fallbackAd() == null && it.copy() != null) {
                                    if (contextOf(AdStatusAdapter.this) instanceof AppCompatActivity) {
                                        IronSourceAdManager.getInstance().showInterstitial((AppCompatActivity) contextOf(AdStatusAdapter.this), it.copy().unitId);
                                    }
                                }
                                break;
                            case 3:
                                if (it.getRecord() != null) {
                                    it.getRecord().rewarded.show((AppCompatActivity) contextOf(AdStatusAdapter.this), new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                            int rewardAmount = rewardItem.getAmount();
                                            String rewardType = rewardItem.getType();
                                        }
                                    });
                                } else if (it.copy() != null) {
                                    if (contextOf(AdStatusAdapter.this) instanceof AppCompatActivity) {
                                        IronSourceAdManager.getInstance().showRewarded((AppCompatActivity) contextOf(AdStatusAdapter.this), it.copy().unitId);
                                    }
                                }
                                break;
                            // Type 4 has only a getRecord path; an item without one does nothing on
                            // tap.
                            case 4:
                                if (it.getRecord() != null) {
                                    it.getRecord().appOpen.show((AppCompatActivity) contextOf(AdStatusAdapter.this));
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // attachToRoot is false so the row is not added to parent here; RecyclerView attaches it
        // itself. The params are then replaced with full-width, wrap-height RecyclerView params.
        view = LayoutInflater.from(context).inflate(R.layout.item_ad_view, parent, false);
        ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new AdViewHolder(view);
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public TextView title, adUnitId, time, status, failure;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvTitle);
            adUnitId = itemView.findViewById(R.id.tvAdUnitId);
            time = itemView.findViewById(R.id.tvTime);
            status = itemView.findViewById(R.id.tvStatus);
            failure = itemView.findViewById(R.id.tvFailure);
        }
    }

    public int offset = 0;

    /**
     * Static accessor the anonymous click listeners use to reach this adapter's context.
     */
    public static Context contextOf(AdStatusAdapter adapter) {
        return adapter.context;
    }

    /**
     * Renders timestamps as 24-hour HH:mm:ss in the default time zone; Locale.US keeps the digits
     * ASCII whatever the device language. SimpleDateFormat is not thread-safe, so this shared
     * instance suits single-thread use such as binding.
     */
    public DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
}
