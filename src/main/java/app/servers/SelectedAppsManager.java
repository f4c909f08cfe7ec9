package app.servers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.text.TextUtils;

import app.logging.Logger;
import app.prefs.SettingsStore;
import com.fenrivel.halovpnpro.ui.model.SelectedApplicationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The per-app VPN rule: selectMode 0 routes every app, 1 excludes the selected apps, 2 routes only
 * them. The mode and the selected package names are kept in the settings; the VPN services read
 * them when they build the tunnel.
 */
public class SelectedAppsManager {

    /**
     * Told when the rule or the app list changes.
     */
    public interface Listener {
        void onChanged();
    }

    public static final String KEY_MODE = "settings_select_apps_mode";
    public static final String KEY_PACKAGES = "settings_select_apps";

    public static SelectedAppsManager instance;
    public Context context;
    public int selectMode = 0;
    public Set<String> selectedPackageNames = new CopyOnWriteArraySet<>();
    /**
     * Installed apps as SelectedApplicationItem, sorted by package name; filled by refreshApps.
     */
    public List apps = new ArrayList();
    public boolean loaded = false;
    public List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static SelectedAppsManager getInstance() {
        if (instance == null) {
            instance = new SelectedAppsManager();
        }
        return instance;
    }

    /**
     * Restores the stored rule and lists the installed apps. Called off the main thread at start.
     */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        SettingsStore store = new SettingsStore(context);
        selectMode = store.getIntOr(KEY_MODE, 0);
        selectedPackageNames.clear();
        String stored = store.getString(KEY_PACKAGES);
        if (!TextUtils.isEmpty(stored)) {
            Collections.addAll(selectedPackageNames, stored.split(","));
        }
        refreshApps();
    }

    /**
     * Reads the installed apps from the package manager.
     */
    public void refreshApps() {
        PackageManager packageManager = context.getPackageManager();
        List<SelectedApplicationItem> list = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            list.add(new SelectedApplicationItem(packageManager, info));
        }
        Collections.sort(list);
        apps = list;
        loaded = true;
        notifyChanged();
    }

    /**
     * Stores the current mode and selection.
     */
    public void save() {
        SettingsStore store = new SettingsStore(context);
        store.putInt(KEY_MODE, selectMode);
        store.putString(KEY_PACKAGES, TextUtils.join(",", selectedPackageNames));
        notifyChanged();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void notifyChanged() {
        for (Listener listener : listeners) {
            listener.onChanged();
        }
    }

    /** Puts the per-app rules on a tunnel: mode 1 keeps the chosen apps out, mode 2 lets only them in. */
    public void applyTo(VpnService.Builder builder) {
        for (String packageName : selectedPackageNames) {
            try {
                if (selectMode == 1) {
                    builder.addDisallowedApplication(packageName);
                } else if (selectMode == 2) {
                    builder.addAllowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("SelectedAppsManager", "per-app rule skipped, app not installed: " + packageName);
            }
        }
    }
}
