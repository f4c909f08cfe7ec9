/*
 * Wraps an installed app for a selectable list. Its label and icon are loaded once at
 * construction, and a mutable selected flag tracks the user's choice.
 */
package com.fenrivel.halovpnpro.ui.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.text.Collator;

public class SelectedApplicationItem implements Comparable<SelectedApplicationItem> {
    private final ApplicationInfo info;
    public final Drawable icon;
    public final String name;
    public String packageName;
    public boolean selected;

    /**
     * Label and icon are fetched from the PackageManager here, once per item, rather than on each
     * display.
     */
    public SelectedApplicationItem(
            PackageManager packageManager,
            ApplicationInfo applicationInfo) {
        this.info = applicationInfo;
        this.packageName = applicationInfo.packageName;
        this.name = applicationInfo.loadLabel(packageManager).toString();
        this.icon = applicationInfo.loadIcon(packageManager);
    }

    /**
     * Falls back to packageName when the loaded label is empty.
     */
    public String getShowName() {
        return TextUtils.isEmpty(name) ? packageName : name;
    }

    @Override
    public String toString() {
        return this.packageName;
    }

    /**
     * Orders by package name, not by the visible label, because toString returns packageName. The
     * Collator follows the default locale and is fetched again on every comparison.
     */
    @Override
    public int compareTo(SelectedApplicationItem another) {
        final Collator collator = Collator.getInstance();
        return collator.compare(this.toString(), another.toString());
    }
}
