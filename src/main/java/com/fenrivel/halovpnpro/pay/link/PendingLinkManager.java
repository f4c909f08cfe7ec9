package com.fenrivel.halovpnpro.pay.link;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import app.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of purchase links waiting to be sent again, one per purchase token, kept in MMKV so
 * it survives a restart.
 */
public class PendingLinkManager {

    private static final String KEY_PENDING_LINKS = "hp_pending_links";

    private static volatile PendingLinkManager instance;

    public static PendingLinkManager getInstance() {
        if (instance == null) {
            synchronized (PendingLinkManager.class) {
                if (instance == null) {
                    instance = new PendingLinkManager();
                }
            }
        }
        return instance;
    }

    /** Adds the link, replacing an earlier one for the same token. */
    public synchronized void add(PendingLink link) {
        List<PendingLink> links = load();
        links.removeIf(l -> TextUtils.equals(l.purchaseToken, link.purchaseToken));
        links.add(link);
        save(links);
    }

    public synchronized void remove(String purchaseToken) {
        List<PendingLink> links = load();
        if (links.removeIf(l -> TextUtils.equals(l.purchaseToken, purchaseToken))) {
            save(links);
        }
    }

    public synchronized boolean hasPending() {
        return !load().isEmpty();
    }

    /** The links to send again, in the order they were queued. */
    public synchronized List<PendingLink> getReadyLinks() {
        return load();
    }

    public synchronized void clearAll() {
        MMKV.defaultMMKV().removeValueForKey(KEY_PENDING_LINKS);
    }

    private List<PendingLink> load() {
        String json = MMKV.defaultMMKV().decodeString(KEY_PENDING_LINKS, null);
        List<PendingLink> links = null;
        if (!TextUtils.isEmpty(json)) {
            links = (List<PendingLink>) GsonUtils.fromJsonType(json, new TypeToken<List<PendingLink>>() {
            }.getType());
        }
        return links != null ? new ArrayList<>(links) : new ArrayList<>();
    }

    private void save(List<PendingLink> links) {
        MMKV.defaultMMKV().encode(KEY_PENDING_LINKS, GsonUtils.toJson(links));
    }
}
