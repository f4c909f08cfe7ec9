/*
 * Renders the server location list. Each HaloServerTitle row shows either a concrete location or
 * the smart-connect entry with a globe icon, plus a selection highlight. A location row shows its
 * flag, country and city, PRO or FREE tag, best ping and optionally its server names. Tapping
 * selects the row in ServerManager, clears the manager's blocked servers, posts the row on
 * EventBus and finishes the hosting Activity. A vip row instead opens the payment screen while
 * ServerManager.isEnabled() is false. bestPingDelay folds a group's pings into one value that
 * bindPingText turns into text and color, and notifyServerChanged refreshes just the row holding
 * an updated server.
 */
package app.adapter;

import base.BaseListAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.servers.ServerManager;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.PaymentActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import org.greenrobot.eventbus.EventBus;
import image.ImageLoader;

import java.util.List;

public class ServerListAdapter extends BaseListAdapter {
    public Context context;

    public ServerListAdapter(Context context) {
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
    public int getItemViewType(int position) {
        // ServerTypeMarker entries get type 1 and an empty placeholder row that binding skips;
        // every other entry gets type 0 and must be a HaloServerTitle, because binding casts it.
        return items.get(position) instanceof ServerTypeMarker ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ServerGroupViewHolder)) {
            return;
        }

        ServerGroupViewHolder groupHolder = (ServerGroupViewHolder) holder;
        HaloServerTitle item = (HaloServerTitle) items.get(position);

        if (item!=null){
            // connectType 1 is a concrete location; any other value is drawn as the smart-connect
            // entry.
            if (item.connectType == 1) {
                String location = joinLocation(item.serverCountry, item.serverCity);
                groupHolder.title.setText(location);
                styleTag(groupHolder.tag, item.serverType);

                // Country codes are upper-cased to match the asset file names, e.g. us loads
                // flagicons/US.png; serverCountryCode must be non-null for type 1 rows.
                String assetUrl = "file:///android_asset/flagicons/" + item.serverCountryCode.toUpperCase() + ".png";
                loadFlag(groupHolder, assetUrl);

                long bestPingMs = bestPingDelay(item);
                bindPingText(groupHolder.speed, bestPingMs);
                
                // Names come only from usefulHaloServers, which must be non-null here; each name
                // is followed by two spaces, including the last.
                if (showServerNames) {
                    groupHolder.serverGroup.setVisibility(View.VISIBLE);
                    StringBuffer servers = new StringBuffer();
                    for (HaloServer server : item.usefulHaloServers) {
                        servers.append(server.serverName).append("  ");
                    }
                    groupHolder.serverGroup.setText(servers.toString());
                } else {
                    groupHolder.serverGroup.setVisibility(View.GONE);
                }
                // The count view stays hidden in both branches.
                groupHolder.num.setVisibility(View.GONE);
            } else {
                // The smart-connect branch hides ping and server names and then strips the tag
                // styling, so a recycled location row does not keep its PRO or FREE pill.
                groupHolder.num.setVisibility(View.GONE);
                groupHolder.speed.setVisibility(View.GONE);
                groupHolder.serverGroup.setVisibility(View.GONE);
                groupHolder.title.setText(R.string.main_best_location);
                groupHolder.tag.setText(R.string.main_smart_connect_server);
                resetTagView(groupHolder.tag);

                // The globe takes the flag's place; the background and padding it sets are cleared
                // by loadFlag when the holder is later reused for a location.
                showGlobeIcon(groupHolder);
            }

            // The highlight is recomputed on every bind, which also removes a stale highlight from
            // a recycled holder.
            applySelection(groupHolder, position == selectedPosition);

            groupHolder.itemView.setTag(item);
            groupHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HaloServerTitle it = (HaloServerTitle) v.getTag();
                    // The gate compares serverType exactly with "vip". Apart from the payment
                    // redirect, both branches run the same selection steps.
                    if ("vip".equals(it.serverType)) {
                        if (!ServerManager.getInstance().isEnabled()) {
                            PaymentActivity.launch(contextOf(ServerListAdapter.this));
                        } else {
                            // Order: select in the manager, clear its blocked list, post the row
                            // so subscribers run after those changes, then finish the screen when
                            // the context is an Activity.
                            ServerManager.getInstance().selectServer(it, true);
                            ServerManager.getInstance().blockedServers.clear();
                            EventBus.getDefault().post(it);
                            if (contextOf(ServerListAdapter.this) instanceof Activity) {
                                ((Activity) contextOf(ServerListAdapter.this)).finish();
                            }
                        }
                    } else {
                        ServerManager.getInstance().selectServer(it, true);
                        ServerManager.getInstance().blockedServers.clear();
                        EventBus.getDefault().post(it);
                        if (contextOf(ServerListAdapter.this) instanceof Activity) {
                            ((Activity) contextOf(ServerListAdapter.this)).finish();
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
        // Type 0 rows inflate the location layout; every other type inflates the empty marker
        // layout.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.item_server_group_list, parent, false);
            ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new ServerGroupViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_server_empty, parent, false);
            ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new EmptyServerViewHolder(view);
        }
    }

    public class ServerGroupViewHolder extends RecyclerView.ViewHolder {
        public View rowLayout, stripe;
        public ImageView flag, checkIcon;
        public TextView title, tag, serverGroup, num, speed;

        public ServerGroupViewHolder(@NonNull View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.layoutRow);
            title = itemView.findViewById(R.id.tvTitle);
            tag = itemView.findViewById(R.id.tvTag);
            serverGroup = itemView.findViewById(R.id.tvServerGroup);
            num = itemView.findViewById(R.id.tvNum);
            speed = itemView.findViewById(R.id.tvSpeed);
            flag = itemView.findViewById(R.id.ivCountryFlag);
            checkIcon = itemView.findViewById(R.id.ivSelect);
            stripe = itemView.findViewById(R.id.viewSelectedStripe);
        }
    }

    public class EmptyServerViewHolder extends RecyclerView.ViewHolder {
        public EmptyServerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition changes it.
     */
    public int selectedPosition = 0;

    /**
     * Read at bind time; a change appears only on rows that are rebound afterwards.
     */
    public boolean showServerNames;

    public class ServerTypeMarker {
    }

    /**
     * Returned by bestPingDelay when all servers with a result failed and none is pending;
     * different from -1, which means nothing is known yet.
     */
    private static final long PING_UNAVAILABLE = -2L;

    public static Context contextOf(ServerListAdapter adapter) {
        return adapter.context;
    }

    public void setSelectedPosition(int selectedPosition) {
        // The list is not refreshed here, so rows already bound keep their old highlight until
        // they are rebound.
        this.selectedPosition = selectedPosition;
    }

    /** Binds ping into the Dawn ping slot. */
    public final void bindPingText(TextView spead, long ping) {
        // Visibility is restored first because the smart-connect branch hides this view on holders
        // that get recycled.
        spead.setVisibility(View.VISIBLE);

        if (ping == PING_UNAVAILABLE) {
            spead.setText("N/A");
            spead.setTextColor(ContextCompat.getColor(context, R.color.dawn_ink_muted));
            return;
        }

        // Any other non-positive value, such as -1 for nothing known, leaves an empty muted label.
        if (ping <= 0) {
            spead.setText("");
            spead.setTextColor(ContextCompat.getColor(context, R.color.dawn_ink_muted));
            return;
        }

        int pingMs = (int) ping;
        int textColor;
        String pingText;
        // Bands: up to 100 ms is green, 101 to 250 is gold, above that red; e.g. 180 shows 180ms
        // in gold.
        if (pingMs <= 100) {
            pingText = pingMs + "ms";
            textColor = R.color.dawn_green;
        } else if (pingMs <= 250) {
            pingText = pingMs + "ms";
            textColor = R.color.dawn_gold;
        } else {
            pingText = pingMs + "ms";
            textColor = R.color.dawn_red;
        }
        spead.setText(pingText);
        spead.setTextColor(ContextCompat.getColor(context, textColor));
    }

    /** Lowest positive ping of the group; -1 while nothing is known, -2 when only failures were seen. */
    public final long bestPingDelay(HaloServerTitle item) {
        long result = -1L;
        if (item == null) {
            return -1L;
        }

        List<HaloServer> servers;
        // usefulHaloServers is preferred; the full haloServers list is used only when that list is
        // null or empty.
        if (item.usefulHaloServers != null && !item.usefulHaloServers.isEmpty()) {
            servers = item.usefulHaloServers;
        } else {
            servers = item.haloServers;
        }
        if (servers != null && !servers.isEmpty()) {
            boolean hasPending = false;
            boolean hasFailed = false;
            long bestPing = -1L;
            for (HaloServer server : servers) {
                // Keeps the smallest positive delay: the first positive value sets bestPing, and
                // later ones replace it only when strictly lower.
                if (server != null && server.getPingDelayTime() > 0L) {
                    if (bestPing >= 0L && server.getPingDelayTime() >= bestPing) {
                        continue;
                    }
                    bestPing = server.getPingDelayTime();
                    continue;
                }
                // A server with pingResult2 0 and a delay of exactly 0 counts as still pending.
                if (server != null && server.pingResult2 == 0 && server.getPingDelayTime() == 0L) {
                    hasPending = true;
                    continue;
                }
                // A failure is pingResult2 1 or a negative delay; a null entry counts as neither.
                if (server != null && (server.pingResult2 == 1 || server.getPingDelayTime() < 0L)) {
                    hasFailed = true;
                }
            }
            // Any positive ping wins over pending and failed servers. With delays 0 (pending), -1
            // and 80 the result is 80; with only failures it is -2; one pending server among
            // failures keeps it at -1.
            if (bestPing > 0L) {
                return bestPing;
            }
            if (!hasPending && hasFailed) {
                result = PING_UNAVAILABLE;
            }
        }
        return result;
    }

    public final void loadFlag(ServerGroupViewHolder holder, String assetUrl) {
        // Clears the circle background, padding and tint that showGlobeIcon may have left on a
        // recycled holder before the flag loads.
        holder.flag.setBackground(null);
        holder.flag.setPadding(0, 0, 0, 0);
        holder.flag.clearColorFilter();
        holder.flag.setImageDrawable(null);
        ImageLoader.load(context, assetUrl, holder.flag);
    }

    /** The Dawn selection state combines the row surface, stripe and end icon.
     * Selected rows reduce the trailing ping margin. */
    public final void applySelection(ServerGroupViewHolder holder, boolean selected) {
        holder.rowLayout.setBackgroundResource(
                selected ? R.drawable.bg_dawn_server_row_selected : android.R.color.transparent);
        holder.checkIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.stripe.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Selected rows place the ping 12 dp from the end instead of 18 dp.
        setEndMargin(holder.speed, dpToPx(selected ? 12 : 18));
    }

    public final void styleTag(TextView tag, String serverType) {
        // Any serverType other than vip, in any letter case and including null, is styled as FREE.
        boolean vip = "vip".equalsIgnoreCase(serverType);
        tag.setText(vip ? "PRO" : "FREE");
        tag.setBackgroundResource(vip ? R.drawable.bg_dawn_server_tag_pro : R.drawable.bg_dawn_server_tag_free);
        tag.setTextColor(ContextCompat.getColor(context, vip ? R.color.dawn_blue : R.color.dawn_ink_muted));
        tag.setPadding(dpToPx(7), dpToPx(2), dpToPx(7), dpToPx(2));
        setTopMargin(tag, dpToPx(3));
    }

    public final void resetTagView(TextView tag) {
        tag.setBackground(null);
        tag.setTextColor(ContextCompat.getColor(context, R.color.dawn_ink_muted));
        tag.setPadding(0, 0, 0, 0);
        setTopMargin(tag, dpToPx(1));
    }

    public final void showGlobeIcon(ServerGroupViewHolder holder) {
        // The 8 dp padding insets the globe inside its circular background.
        int padding = dpToPx(8);
        holder.flag.clearColorFilter();
        holder.flag.setBackgroundResource(R.drawable.bg_dawn_flag_circle);
        holder.flag.setPadding(padding, padding, padding, padding);
        holder.flag.setImageResource(R.drawable.ic_dawn_globe);
    }

    public final void setEndMargin(View target, int endMargin) {
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        // Margins change only when the view's params support them; otherwise the call does
        // nothing.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMarginEnd(endMargin);
            marginLayoutParams.rightMargin = endMargin;
            // Setting the params again makes the view lay itself out anew so the margin takes
            // effect.
            target.setLayoutParams(marginLayoutParams);
        }
    }

    public final void setTopMargin(View target, int topMargin) {
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.topMargin = topMargin;
            target.setLayoutParams(marginLayoutParams);
        }
    }

    public final int dpToPx(float dp) {
        // Rounds half up: at density 2.75, 7 dp is 19.25 + 0.5, giving 19 px, and 18 dp is 49.5 +
        // 0.5, giving 50 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public final String joinLocation(String country, String city) {
        // Blank parts are dropped and the rest trimmed: " Japan " with "Tokyo" gives "Japan ·
        // Tokyo", a blank city gives "Japan", and two blank parts give an empty title.
        String safeCountry = isBlank(country) ? "" : country.trim();
        String safeCity = isBlank(city) ? "" : city.trim();
        if (safeCountry.length() == 0) {
            return safeCity;
        }
        if (safeCity.length() == 0) {
            return safeCountry;
        }
        return safeCountry + " · " + safeCity;
    }

    public final boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public void setShowServerNames(boolean showServerNames) {
        this.showServerNames = showServerNames;
    }

    public void notifyServerChanged(HaloServer changedServer) {
        if (changedServer == null || items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            Object dataItem = items.get(i);
            if (!(dataItem instanceof HaloServerTitle)) {
                continue;
            }

            HaloServerTitle title = (HaloServerTitle) dataItem;
            if (title.haloServers == null) {
                continue;
            }

            for (HaloServer server : title.haloServers) {
                // A server matches when it is the same object, or when the changed server has a
                // positive id equal to its id; an id of 0 or below matches only by identity.
                if (server != changedServer && (changedServer.id <= 0 || server.id != changedServer.id)) {
                    continue;
                }
                // Only the first row whose haloServers contains the server is refreshed, then the
                // scan stops; usefulHaloServers is not searched.
                notifyItemChanged(i);
                return;
            }
        }
    }

}
