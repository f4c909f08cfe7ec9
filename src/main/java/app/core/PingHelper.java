/*
 * Pings server lists, tags each server from stored connection records, and rebuilds the manager's
 * title cache into a ranked list of servers to try. pingServers and pingTitle both go through
 * pingList. Its finish step sets connectRecord and pingResult2, then calls a callback wrapper that
 * moves the regrouping (regroupServers) or the single-title sort (sortTitleServers) onto the
 * schedule pool, so the tags are always set before the sorting reads them. regroupServers reads
 * and replaces the manager's shared cache, selectedTitle and smart title lists, and writes
 * queueStatus, connectRole and pingRatio directly on the server objects.
 */
package app.core;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.db.model.ServerRecordBean;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.servers.AdConfig;
import app.servers.ServerManager;

import app.util.PingUtils;
import app.util.ServerRepository;
import app.util.VpnAnalytics;

public abstract class PingHelper {
    
    /**
     * Sorts in descending order of pingResult2 + connectRecord. On a tie it puts the higher
     * pingResult2 first, and then the higher vpsWeight. Example: (pingResult2 2, connectRecord 0)
     * and (pingResult2 -1, connectRecord 3) both sum to 2, so the one with pingResult2 2 comes
     * first.
     */
    public static Comparator pingComparator = new Comparator<HaloServer>() {
        @Override
        public int compare(HaloServer o1, HaloServer o2) {
            int result1 = o1.pingResult2;
            int record1 = o1.connectRecord;
            result1 += record1;
            int result2 = o2.pingResult2;
            int record2 = o2.connectRecord;
            result2 += record2;
            if (result1 == result2) {
                if (o1.pingResult2 == o2.pingResult2) {
                    return o2.vpsWeight - o1.vpsWeight;
                }
                return o2.pingResult2 - o1.pingResult2;
            }
            return result2 - result1;
        }
    };

    /**
     * Appends the source items that sorted does not already contain, in source order, skipping
     * nulls, and returns as soon as a new item finds sorted at maxSize. Example: sorted [A],
     * source [A, B, C], maxSize 2 gives [A, B].
     */
    public static void mergeServers(List sorted, List source, int maxSize) {
        if (sorted == null || source == null) return;
        for (Object obj : source) {
            HaloServer s = (HaloServer) obj;
            if (s != null && !sorted.contains(s)) {
                if (sorted.size() >= maxSize) return;
                sorted.add(s);
            }
        }
    }

    // challenger + incumbent 双连接候选
    public static void applySmartQueue(List sorted, int maxServers, boolean isVipUser) {
        // An empty list is left as it is. Otherwise the head becomes the incumbent, and the result
        // is written back into the same list object so the caller sees the new order.
        if (sorted == null || sorted.size() == 0) return;
        HaloServer incumbent = (HaloServer) sorted.get(0);
        // Challengers are drawn from the manager's full items list when there is one, so a
        // challenger may come from outside sorted.
        List candidatePool = ServerManager.getInstance().items != null
                ? ServerManager.getInstance().items : sorted;
        // Every server in sorted is marked "default" with the incumbent's delay ratio to the
        // fastest successful ping in the pool, even when no challenger follows. Example: incumbent
        // 120ms, fastest 80ms gives "1.50".
        long minPingDelay = minPingDelay(candidatePool);
        String pingRatio = formatPingRatio(incumbent, minPingDelay);
        markAsDefault(sorted, pingRatio);

        // A challenger is only added for VIP callers that have room for at least two servers and
        // an incumbent with a positive delay.
        if (!isVipUser || maxServers < 2 || incumbent == null || incumbent.pingDelayTime <= 0) return;
        double smartQueueRatio = AdConfig.getInstance().getSmartQueueRatio();
        if (smartQueueRatio <= 0) return;

        List challengerCandidates = new ArrayList();
        Set<String> ips = new HashSet<>();
        // Example: an incumbent at 200ms with ratio 0.6 admits only candidates under 120ms.
        double maxChallengerPingDelay = incumbent.pingDelayTime * smartQueueRatio;
        // 候选从全局服务器列表中挑选, 延迟须低于 incumbent 延迟乘以比例
        for (Object obj : candidatePool) {
            HaloServer s = (HaloServer) obj;
            if (s == null || s.serverIp == null || s.serverIp.length() == 0) continue;
            if (isSameServer(s, incumbent)) continue;
            if (s.pingResult2 != 2 || s.pingDelayTime <= 0) continue;
            if (s.pingDelayTime >= maxChallengerPingDelay) continue;
            challengerCandidates.add(s);
            ips.add(s.serverIp);
        }
        if (challengerCandidates.size() == 0) return;

        // One query covers all candidate IPs. A null result stops here, and the servers keep the
        // "default" marks set above.
        List records = ServerRepository.queryServerRecords(new ArrayList<>(ips));
        if (records == null) {
            Logger.debug("PingHandlerHelper", "[SmartQueue] challenger skipped: record query failed");
            return;
        }
        Map map = new HashMap();
        for (Object obj : records) {
            ServerRecordBean r = (ServerRecordBean) obj;
            if (r != null && r.serverIp != null) map.put(r.serverIp, r);
        }
        HaloServer challenger = null;
        for (Object obj : challengerCandidates) {
            HaloServer s = (HaloServer) obj;
            ServerRecordBean record = (ServerRecordBean) map.get(s.serverIp);
            // A candidate with a stored record whose failTime is positive is excluded. Among the
            // rest the lowest delay wins, and because of the strict comparison the earlier
            // candidate keeps a tie.
            if (record != null && record.failTime > 0) continue;
            if (challenger == null || s.pingDelayTime < challenger.pingDelayTime) {
                challenger = s;
            }
        }
        if (challenger == null) return;

        challenger.connectRole = "challenger";
        challenger.pingRatio = pingRatio;
        incumbent.connectRole = "incumbent";
        incumbent.pingRatio = pingRatio;

        // The new order is challenger, incumbent, then the rest of sorted minus duplicates, capped
        // at maxServers. Example: maxServers 3, sorted [I, A, B] and challenger C give [C, I, A].
        List head = new ArrayList();
        head.add(challenger);
        head.add(incumbent);
        for (Object obj : sorted) {
            HaloServer s = (HaloServer) obj;
            if (s == null || head.contains(s)) continue;
            if (head.size() >= maxServers) break;
            head.add(s);
        }
        sorted.clear();
        sorted.addAll(head);
        Logger.debug("PingHandlerHelper", "[SmartQueue] challenger selected: " + challenger.serverIp
                + "(" + challenger.pingDelayTime + "ms), incumbent=" + incumbent.serverIp
                + "(" + incumbent.pingDelayTime + "ms), ratio=" + smartQueueRatio + ", pingRatio=" + pingRatio);
    }

    /**
     * Returns a new list in the input's order. A null input gives an empty list.
     */
    public static List filterByVip(List servers, boolean isVip) {
        List filtered = new ArrayList();
        if (servers == null) return filtered;
        for (Object o : servers) {
            HaloServer s = (HaloServer) o;
            if (s != null && s.isVipServer() == isVip) {
                filtered.add(s);
            }
        }
        return filtered;
    }

    /**
     * Only servers with pingResult2 2 and a positive delay count. With none of them, or a null
     * list, the result is 0, not Long.MAX_VALUE. Example: delays 150, 0 and 90 give 90.
     */
    public static long minPingDelay(List servers) {
        if (servers == null) return 0;
        long min = Long.MAX_VALUE;
        for (Object o : servers) {
            HaloServer s = (HaloServer) o;
            if (s != null && s.pingResult2 == 2 && s.pingDelayTime > 0
                    && s.pingDelayTime < min) {
                min = s.pingDelayTime;
            }
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    public static String formatPingRatio(HaloServer server, long minPingDelay) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale. Example: 250ms
        // over a fastest 100ms gives "2.50".
        if (server == null || server.pingDelayTime <= 0 || minPingDelay <= 0) return "0.00";
        return String.format(java.util.Locale.US, "%.2f", server.pingDelayTime * 1.0 / minPingDelay);
    }

    public static int getMaxServers() {
        int maxServers = (int) AdConfig.getInstance().getMaxServerCount();
        // A configured count of zero or less falls back to 10.
        return maxServers > 0 ? maxServers : 10;
    }

    /**
     * 分组服务器
     */
    public static void regroupServers(boolean isRepingForTestMode) {
        // The first pass copies the cache in insertion order. It remembers the connectType 0 title
        // as the smart title, with the last one winning if there are several. Every other title is
        // sorted by sortTitleServers, which also sets the pingSuccessCount that orders titles
        // below.
        Map regroupCache = new LinkedHashMap();
        HaloServerTitle smartTitle = null;
        for (Object obj : ServerManager.getInstance().cache.keySet()) {
            String key = (String) obj;
            HaloServerTitle title = (HaloServerTitle) ServerManager.getInstance().cache.get(key);
            if (title != null) {
                if (title.connectType == 0) {
                    smartTitle = title;
                } else {
                    sortTitleServers(title);
                }
            }
            regroupCache.put(key, title);
        }

        // 优先按 connect_record=1 放在首位
        List<HaloServer> freeServers = new ArrayList();
        // ping成功的vip服务器列表
        List<HaloServer> usefulVipServers = new ArrayList();
        // ping成功且 connectRecord 不为1 的服务器, 之后补入 freeServers 超出上限的部分
        List<HaloServer> localTempFreeServers = new ArrayList();
        //该类型的服务器ping未成功, 但是connectRecord 为1, 即最近连接过
        List<HaloServer> timeoutVipServers = new ArrayList();
        // Despite their names, these buckets hold free servers too. failed takes pingResult2 -1,
        // timeoutTesting takes pingResult2 2 with vpsWeight at most 0, and idle takes every other
        // ping value without a recent success.
        List<HaloServer> failedVipServers = new ArrayList();
        List<HaloServer> timeoutTestingServers = new ArrayList();
        List<HaloServer> idleVipServers = new ArrayList();
        // These counts are used only for the log lines below.
        int vipServerCount = 0;
        int freeServerCount = 0;

        for (Object o : ServerManager.getInstance().cache.keySet()) {
            String key = (String) o;
            HaloServerTitle haloServerTitle = (HaloServerTitle) ServerManager.getInstance().cache.get(key);
            // Only connectType 1 titles are bucketed, so servers that sit only under the smart
            // title are never ranked here.
            if (haloServerTitle != null && haloServerTitle.connectType == 1) {
                for (HaloServer haloServer : haloServerTitle.haloServers) {
                    // 普通用户跳过vip服务器
                    if (!ServerManager.getInstance().isEnabled() && haloServer.isVipServer()) {
                        continue;
                    }
                    if (haloServer.isVipServer()) {
                        vipServerCount++;
                    } else {
                        freeServerCount++;
                    }
                    // A server with pingResult2 2 and a positive vpsWeight goes to freeServers if
                    // its record is CONNECT_SUCCESS. Otherwise it goes to localTempFreeServers
                    // and, if it is VIP, to usefulVipServers as well, so one server can sit in two
                    // lists.
                    if (haloServer.pingResult2 == 2) {
                        if (haloServer.vpsWeight > 0) {
                            if (haloServer.connectRecord == HaloServer.CONNECT_SUCCESS) {
                                freeServers.add(haloServer);
                            } else {
                                if (haloServer.isVipServer()) {
                                    usefulVipServers.add(haloServer);
                                }
                                localTempFreeServers.add(haloServer);
                            }
                        } else {
                            timeoutTestingServers.add(haloServer);
                        }
                    } else if (haloServer.pingResult2 == -1) {
                        failedVipServers.add(haloServer);
                    } else {
                        if (haloServer.connectRecord == HaloServer.CONNECT_SUCCESS) {
                            timeoutVipServers.add(haloServer);
                        } else {
                            idleVipServers.add(haloServer);
                        }
                    }
                }
            }
        }

        Logger.debug(ServerManager.class.getSimpleName(), "vip ping成功的数量：" + usefulVipServers.size());

        if (ServerManager.getInstance().isEnabled()) {
            Logger.debug("PingHandlerHelper", "vip用户, vip服务器有" + vipServerCount + ", 普通服务器有" + freeServerCount);
        } else {
            Logger.debug("PingHandlerHelper", "非vip用户, vip服务器有" + vipServerCount + ", 普通服务器有" + freeServerCount);
        }

        // The seed comes from nextInt(1000), so the shuffles below follow one of at most 1000
        // sequences.
        Random random = new Random(new Random().nextInt(1000));

        // VIP用户按ping排序, 否则随机
        boolean sortByPingOnly = ServerManager.getInstance().isEnabled();

        // VIP优先+ping排序（不管random开关）
        Comparator sortByPingWithVipFirst = new Comparator<HaloServer>() {
            @Override
            public int compare(HaloServer o1, HaloServer o2) {
                // VIP sorts before non-VIP whatever the delay. Within each side the order is
                // ascending delay, and a non-positive delay counts as the largest. Example: VIP at
                // 300ms comes before free at 50ms, and free at 0ms comes after free at 900ms.
                boolean vip1 = o1.isVipServer();
                boolean vip2 = o2.isVipServer();
                if (vip1 != vip2) return vip1 ? -1 : 1;

                long d1 = o1.pingDelayTime > 0 ? o1.pingDelayTime : Long.MAX_VALUE;
                long d2 = o2.pingDelayTime > 0 ? o2.pingDelayTime : Long.MAX_VALUE;
                return Long.compare(d1, d2);
            }
        };

        // 纯按ping排序（VIP免费服务器混合排序用）
        Comparator sortByPingOnlyComparator = new Comparator<HaloServer>() {
            @Override
            public int compare(HaloServer o1, HaloServer o2) {
                long d1 = o1.pingDelayTime > 0 ? o1.pingDelayTime : Long.MAX_VALUE;
                long d2 = o2.pingDelayTime > 0 ? o2.pingDelayTime : Long.MAX_VALUE;
                return Long.compare(d1, d2);
            }
        };

        // The order of freeServers decides which of them get QUEUE_HIGH and which overflow into
        // the fallback list.
        if (sortByPingOnly) {
            Collections.sort(freeServers, sortByPingWithVipFirst);
        } else {
            Collections.shuffle(freeServers, random);
        }
        // For VIP users these are ordered again later, so the shuffle only sticks for other users.
        Collections.shuffle(timeoutTestingServers, random);
        Collections.shuffle(idleVipServers, random);

        Comparator cp = new Comparator<Map.Entry<String, HaloServerTitle>>() {
            @Override
            public int compare(Map.Entry<String, HaloServerTitle> p1, Map.Entry<String, HaloServerTitle> p2) {
                // Titles go in descending order of pingSuccessCount. Collections.sort is stable,
                // so titles with equal counts keep their cache order.
                return p2.getValue().pingSuccessCount - p1.getValue().pingSuccessCount;
            }
        };
        List<Map.Entry<String, HaloServerTitle>> regroupCacheList = new ArrayList<>(regroupCache.entrySet());
        Collections.sort(regroupCacheList, cp);
        regroupCache.clear();
        // "smart" is put first so it leads the iteration order, and re-putting an existing key
        // keeps its position. A smart title stored under another key appears twice. Without a
        // smart title no "smart" entry is made (a null one would break the next regroup's sort).
        if (smartTitle != null) {
            regroupCache.put("smart", smartTitle);
        }
        for (Map.Entry<String, HaloServerTitle> entry : regroupCacheList) {
            regroupCache.put(entry.getKey(), entry.getValue());
        }
        List usefulServers = new ArrayList();
        new ArrayList();
        // maxAttempts is set in pingList's finish step and capped at 3. Example: a configured max
        // of 10 with maxAttempts 2 lets only the first two freeServers take part in QUEUE_HIGH.
        int freeMaxCount = Math.min((int) AdConfig.getInstance().getMaxServerCount(), ServerManager.getInstance().maxAttempts);

        // 标记 freeServers 的队列状态
        for (int i = 0; i < freeServers.size(); i++) {
            freeServers.get(i).queueStatus = HaloServer.QUEUE_NORMAL;
        }
        // Example: 5 freeServers and freeMaxCount 2 put 2 HIGH servers into usefulServers. The
        // other 3 stay NORMAL and join the fallback list.
        if (freeServers.size() > freeMaxCount) {
            for (int i = 0; i < freeMaxCount; i++) {
                freeServers.get(i).queueStatus = HaloServer.QUEUE_HIGH;
            }
            List tempFreeServers = freeServers.subList(0, freeMaxCount);
            localTempFreeServers.addAll(freeServers.subList(freeMaxCount, freeServers.size()));
            usefulServers.addAll(tempFreeServers);
        } else {
            for (int i = 0; i < freeServers.size(); i++) {
                freeServers.get(i).queueStatus = HaloServer.QUEUE_HIGH;
            }
            usefulServers.addAll(freeServers);
        }
        // 在队列状态标记完成后，再按ping排序或随机打乱补位列表
        if (sortByPingOnly) {
            // The fallback list is ordered only after the overflow has joined it, so overflow
            // servers compete with the rest.
            Collections.sort(localTempFreeServers, sortByPingWithVipFirst);
        } else {
            Collections.shuffle(localTempFreeServers, random);
        }

        // VIP用户补入ping成功的VIP服务器
        if (ServerManager.getInstance().isEnabled()) {
            // For VIP users, ping-successful VIP servers in ascending delay fill up to the
            // configured maximum before the fallback list is used.
            Collections.sort(usefulVipServers, sortByPingOnlyComparator);
            if (usefulServers.size() < AdConfig.getInstance().getMaxServerCount()) {
                int remaining = (int) (AdConfig.getInstance().getMaxServerCount() - usefulServers.size());
                int toAdd = Math.min(remaining, usefulVipServers.size());
                if (toAdd > 0) {
                    usefulServers.addAll(usefulVipServers.subList(0, toAdd));
                }
            }
        }

        if (usefulServers.size() < AdConfig.getInstance().getMaxServerCount()) {
            int remaining = (int) (AdConfig.getInstance().getMaxServerCount() - usefulServers.size());
            int toAdd = Math.min(remaining, localTempFreeServers.size());
            if (toAdd > 0) {
                usefulServers.addAll(localTempFreeServers.subList(0, toAdd));
            }
        }
        // 测试模式下按开关过滤
        if (SwanApplication.getInstance().isTestMode() && !ServerManager.getInstance().ipv6Enabled) {
            usefulServers.clear();
        }

        // For non-VIP users the whole list is shuffled, so QUEUE_HIGH servers need not come first.
        if (!sortByPingOnly) {
            Collections.shuffle(usefulServers, random);
        }

        if (usefulServers.size() < AdConfig.getInstance().getMaxServerCount()) {
            int remaining = (int) (AdConfig.getInstance().getMaxServerCount() - usefulServers.size());
            int toAdd = Math.min(remaining, timeoutTestingServers.size());
            if (toAdd > 0) {
                // Clearing this subList view also removes those servers from timeoutTestingServers
                // itself, so the VIP block below no longer sees them.
                List latestTimeoutCaches = timeoutTestingServers.subList(0, toAdd);
                // 测试模式下按开关过滤
                if (SwanApplication.getInstance().isTestMode() && !ServerManager.getInstance().allowReconnect) {
                    latestTimeoutCaches.clear();
                }
                usefulServers.addAll(latestTimeoutCaches);
            }
        }

        // VIP用户: 重新按VIP优先+ping升序组合
        if (sortByPingOnly) {
            // VIP users get a list rebuilt from scratch, and the queueStatus marks set above are
            // kept. It is filled in this order: successful VIP, timed-out VIP, successful free and
            // timed-out free, each by ascending delay and up to getMaxServers in total.
            usefulServers.clear();

            int maxServers = getMaxServers();

            // vprivateServers: vpsWeight > 0 且 isVipServer
            {
                List vprivateServers = new ArrayList();
                // 从 freeServers 中筛选 vprivate（已按VIP优先+ping排序）
                mergeServers(vprivateServers, filterByVip(freeServers, true), Integer.MAX_VALUE);
                // 从 usefulVipServers 中混入（不截断）
                mergeServers(vprivateServers, usefulVipServers, Integer.MAX_VALUE);
                // 统一按ping最终排序
                Collections.sort(vprivateServers, sortByPingOnlyComparator);

                // These test-mode gates are the same ipv6Enabled and allowReconnect switches used
                // for non-VIP users above.
                if (!SwanApplication.getInstance().isTestMode() || ServerManager.getInstance().ipv6Enabled) {
                    mergeServers(usefulServers, vprivateServers, maxServers);
                }

                // vprivateTimeout: vpsWeight <= 0 的vip服务器
                List vprivateTimeout = filterByVip(timeoutTestingServers, true);
                Collections.sort(vprivateTimeout, sortByPingOnlyComparator);
                if (!SwanApplication.getInstance().isTestMode() || ServerManager.getInstance().allowReconnect) {
                    mergeServers(usefulServers, vprivateTimeout, maxServers);
                }
            }

            // 非vip服务器 补齐
            {
                List nonVprivateServers = new ArrayList();
                // localTempFreeServers also holds the freeServers overflow, but items present in
                // both lists are merged only once.
                mergeServers(nonVprivateServers, filterByVip(freeServers, false), Integer.MAX_VALUE);
                mergeServers(nonVprivateServers, filterByVip(localTempFreeServers, false), Integer.MAX_VALUE);
                Collections.sort(nonVprivateServers, sortByPingOnlyComparator);
                if (!SwanApplication.getInstance().isTestMode() || ServerManager.getInstance().ipv6Enabled) {
                    mergeServers(usefulServers, nonVprivateServers, maxServers);
                }

                List nonVprivateTimeout = filterByVip(timeoutTestingServers, false);
                Collections.sort(nonVprivateTimeout, sortByPingOnlyComparator);
                if (!SwanApplication.getInstance().isTestMode() || ServerManager.getInstance().allowReconnect) {
                    mergeServers(usefulServers, nonVprivateTimeout, maxServers);
                }
            }

            // The remaining fallback tiers are sorted only for VIP users. For other users idle
            // servers stay shuffled, and the timeout and failed servers keep the order they were
            // bucketed in.
            Collections.sort(timeoutVipServers, sortByPingWithVipFirst);
            Collections.sort(idleVipServers, sortByPingWithVipFirst);
            Collections.sort(failedVipServers, sortByPingWithVipFirst);
        }

        // Unlike the fills above, which compare against the raw configured count, these tiers stop
        // at getMaxServers, which falls back to 10.
        int limitCount = getMaxServers();
        if (usefulServers.size() < limitCount) {
            int toAdd = Math.min(limitCount - usefulServers.size(), timeoutVipServers.size());
            if (toAdd > 0) {
                // Clearing this view also removes the entries from timeoutVipServers itself. The
                // same pattern holds for the idle tier below.
                List moreCaches = timeoutVipServers.subList(0, toAdd);
                if (SwanApplication.getInstance().isTestMode() && !ServerManager.getInstance().bypassLanEnabled) {
                    moreCaches.clear();
                }
                usefulServers.addAll(moreCaches);
            }
        }

        if (usefulServers.size() < limitCount) {
            int toAdd = Math.min(limitCount - usefulServers.size(), idleVipServers.size());
            if (toAdd > 0) {
                List moreTestingServers = idleVipServers.subList(0, toAdd);
                if (SwanApplication.getInstance().isTestMode() && !ServerManager.getInstance().allowIdleServers) {
                    moreTestingServers.clear();
                }
                usefulServers.addAll(moreTestingServers);
            }
        }

        // Failed servers are the last tier and have no test-mode gate.
        if (usefulServers.size() < limitCount) {
            int toAdd = Math.min(limitCount - usefulServers.size(), failedVipServers.size());
            if (toAdd > 0) {
                List moreFailedServers = failedVipServers.subList(0, toAdd);
                usefulServers.addAll(moreFailedServers);
            }
        }

        // sortByPingOnly equals the VIP flag here, so only VIP users can get a challenger in
        // front.
        applySmartQueue(usefulServers, limitCount, sortByPingOnly);

        if (sortByPingOnly) {
            StringBuilder sb = new StringBuilder("[SmartQueue] VIP优先+ping升序: ");
            // Only the first 10 entries are logged.
            for (int i = 0; i < Math.min(usefulServers.size(), 10); i++) {
                HaloServer s = (HaloServer) usefulServers.get(i);
                sb.append(s.isVipServer() ? "[VIP]" : "[free]").append(s.serverIp).append("(").append(s.pingDelayTime).append("ms) ");
            }
            Logger.debug("PingHandlerHelper", sb.toString());
        }

        if (smartTitle != null) {
            // VIP users see every item under the smart title, and other users see only servers
            // whose serverType is "free". Both get the same ranked usefulServers list.
            if (ServerManager.getInstance().isEnabled()) {
                smartTitle.haloServers = ServerManager.getInstance().items;
                smartTitle.usefulHaloServers = usefulServers;
            } else {
                List<HaloServer> showList = new ArrayList<>();
                for (HaloServer haloServer : (List<HaloServer>) ServerManager.getInstance().items) {
                    // 普通用户只显示免费服务器
                    if ("free".equals(haloServer.serverType)) {
                        showList.add(haloServer);
                    }
                }
                smartTitle.haloServers = showList;
                smartTitle.usefulHaloServers = usefulServers;
            }

            ServerManager.getInstance().refreshStatus();
        }

        for (Object o : regroupCache.keySet()) {
            String key = (String) o;
            HaloServerTitle title = (HaloServerTitle) regroupCache.get(key);
            if (title == null) {
                continue;
            }
            // selectedTitle is pointed at the newly sorted title object with the same key, so
            // selection uses fresh data.
            if (ServerManager.getInstance().selectedTitle != null && title.getKey().equals(ServerManager.getInstance().selectedTitle.getKey())) {
                ServerManager.getInstance().selectedTitle = title;
            }
        }
        if (ServerManager.getInstance().selectedTitle != null) {
            // Without a selected title the smart title is used, and it may be null.
            ServerManager.getInstance().selectServer(ServerManager.getInstance().selectedTitle, isRepingForTestMode);
        } else {
            ServerManager.getInstance().selectServer(smartTitle, isRepingForTestMode);
        }

        // The old map is emptied before the new one is installed, so any holder of the old map
        // reference sees no titles.
        ServerManager.getInstance().cache.clear();
        ServerManager.getInstance().cache = regroupCache;
        Logger.debug(ServerManager.class.getSimpleName(), "ping分组完成");
    }

    /**
     * Blacklisted servers get pingResult2 -1 and are left out of usefulHaloServers. Because
     * pingCount is read after that change, they never count as successes. The field holds the same
     * list that is sorted afterwards, so it ends up in pingComparator order.
     */
    public static void sortTitleServers(HaloServerTitle oldCacheTitle) {
        final List<HaloServer> servers = oldCacheTitle.haloServers;
        List usefulServers = new ArrayList();
        int pingCount = 0;
        for (HaloServer haloServer : servers) {
            if (ServerManager.isServerBlacklisted(haloServer)) {
                haloServer.pingResult2 = -1;
            } else {
                usefulServers.add(haloServer);
            }
            if (haloServer.pingResult2 == 2) {
                pingCount++;
            }
        }

        oldCacheTitle.usefulHaloServers = usefulServers;
        oldCacheTitle.pingSuccessCount = pingCount;
        Collections.sort(usefulServers, pingComparator);

        // In test mode the full server list is also reordered in place.
        if (SwanApplication.getInstance().isTestMode()) {
            // 测试模式下全部排序
            Collections.sort(servers, pingComparator);
        }
    }

    public static void pingServers(final List list, final boolean isRepingForTestMode, final ServerManager.ServerCallback callback) {
        // The wrapper makes the ping result lead to a full regroup on the schedule pool. The
        // caller's callback then receives the list passed in here.
        ServerManager.ServerCallback groupCallback = new GroupCallback(isRepingForTestMode, callback, list);
        pingList(list, groupCallback);
    }

    /**
     * The ping runs asynchronously, and this method returns before finish runs. A null list fails
     * at the size call, which is why resetAndPing passes an empty list instead.
     */
    public static void pingList(final List servers, final ServerManager.ServerCallback callback) {
        Logger.debug(ServerManager.class.getSimpleName(), "总共ping: " + servers.size());

        PingUtils.PingCallback pingCallback = new PingUtils.PingCallback() {
            @Override
            public void onePingFinish(HaloServer haloServer) {

            }

            @Override
            public void finish(List successServers, List failedServers) {
                // Only the sizes of the two result lists are used here, for analytics and the log.
                int successCount = successServers.size();
                int failCount = failedServers.size();
                int totalCount = servers.size();
                VpnAnalytics.logApiPingFinish(totalCount, successCount, failCount);
                Logger.debug(ServerManager.class.getSimpleName(), "总共ping成功: " + successServers.size());

                List oldestServerRecords = ServerRepository.getOldestRecords((int) AdConfig.getInstance().getMaxServerCount());
                Map recordOldCaches = new HashMap();
                for (Object object : oldestServerRecords) {
                    ServerRecordBean rc = (ServerRecordBean) object;
                    recordOldCaches.put(rc.serverIp, rc);
                }

                // 快速重连次数上限, 最多3次
                ServerManager.getInstance().maxAttempts = (int) (AdConfig.getInstance().getMaxServerCount() * AdConfig.getInstance().getReconnectRatio());
                // The cast truncates and the cap is 3. Example: a max of 10 with ratio 0.25 gives
                // 2, and with ratio 0.5 gives 5, capped to 3.
                ServerManager.getInstance().maxAttempts = Math.min(3, ServerManager.getInstance().maxAttempts);

                List latestServerRecords = ServerRepository.getRecentRecords((int) AdConfig.getInstance().getMaxServerCount());
                Map recordCacheMap = new HashMap();
                for (Object object : latestServerRecords) {
                    ServerRecordBean rc = (ServerRecordBean) object;
                    recordCacheMap.put(rc.serverIp, rc);
                }

                // The first match wins. An IP in the oldest records is marked CONNECT_SUCCESS. An
                // IP found only in the recent records is marked CONNECT_FAIL, and its ping result
                // is overridden to -1. Any other IP is CONNECT_NONE. Servers with a null IP keep
                // their previous record.
                for (Object object : servers) {
                    HaloServer server = (HaloServer) object;
                    if (server.serverIp == null) {
                        continue;
                    }
                    // 最近连接过的服务器
                    if (recordOldCaches.containsKey(server.serverIp)) {
                        server.connectRecord = HaloServer.CONNECT_SUCCESS;
                        continue;
                    }
                    // 在最近记录中的服务器标记为ping失败
                    if (recordCacheMap.containsKey(server.serverIp)) {
                        server.connectRecord = HaloServer.CONNECT_FAIL;
                        server.pingResult2 = -1;
                        continue;
                    }
                    server.connectRecord = HaloServer.CONNECT_NONE;
                }

                if (callback != null) {
                    callback.onServersLoaded(servers);
                }
            }
        };

        PingUtils.pingServersAsync(servers, pingCallback);
    }

    /**
     * Servers are compared by IP when both have one, and by equals otherwise. Two nulls never
     * match.
     */
    public static boolean isSameServer(HaloServer left, HaloServer right) {
        if (left == null || right == null) return false;
        if (left.serverIp != null && right.serverIp != null) {
            return left.serverIp.equals(right.serverIp);
        }
        return left.equals(right);
    }

    /**
     * Resets every server in the list to the "default" role and gives each one the same ratio
     * string, so roles from an earlier run do not carry over.
     */
    public static void markAsDefault(List servers, String pingRatio) {
        if (servers == null) return;
        for (Object object : servers) {
            HaloServer server = (HaloServer) object;
            if (server == null) continue;
            server.connectRole = "default";
            server.pingRatio = pingRatio;
        }
    }

    public static void pingTitle(final HaloServerTitle title, final ServerManager.ServerCallback callback) {
        // TitleCallback sorts only this title instead of regrouping the whole cache.
        ServerManager.ServerCallback regroupCallback = new TitleCallback(title, callback);
        pingList(title.haloServers, regroupCallback);
    }

    public static void resetAndPing(boolean isRepingForTestMode, ServerManager.ServerCallback callback) {
        // The current index and server are cleared, and each smart server's protocol index is set
        // back to 0, before the new ping starts.
        ServerManager.getInstance().applyIndex(0);
        ServerManager.getInstance().setServer(null);
        List servers = ServerManager.getInstance().getSmartServers();
        if (servers != null) {
            for (Object serverObj : servers) {
                ((HaloServer) serverObj).currentProtocolIndex = 0;
            }
        }
        // A null smart list is replaced by an empty one, because pingList reads its size.
        PingHelper.pingServers(servers != null ? servers : new ArrayList(), isRepingForTestMode, callback);
    }
}
