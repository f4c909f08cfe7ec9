package app.servers;

import account.Subscription;
import android.text.TextUtils;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the timestamp, subscription and flags used to decide whether a server connection may
 * proceed and whether state is fresh. Each method drives a string-keyed switch loop until it
 * reaches a return.
 */
public class ServerManager {
    /**
     * Within this class, callback is only read and compared with null. It is never assigned,
     * subscribed or disposed here.
     */
    public Subscription callback;
    /**
     * This is subtracted from System.currentTimeMillis, so it must hold an epoch time in
     * milliseconds from the same clock. At the default 0 the gap equals the current epoch time, so
     * any realistic timeout fails.
     */
    public long baseElapsed = 0L;
    public String statusText = "";
    public int retryCount = 0;
    public boolean enabled = true;
    public boolean allowed = true;
    public boolean visible = true;

    /**
     * Starts a background emission whose value goes to IntegerResultConsumer. subscribeOn moves
     * the work to the IO scheduler, so this method returns without waiting for the consumer to
     * run.
     */
    public void scheduleRefresh() {
        String phase = "\u06d6\u06da\u06e6\u06ec\u06d7\u06d7\u06e5\u06d8\u06dc\u06e8\u06e0\u06e0\u06e8\u06d9\u06e1\u06e7\u06e2\u06d6\u06e4";
        while (true) {
            // The case is chosen by the phase literal's hashCode XORed with both constants.
            // Editing a phase literal or either constant reroutes the flow. A value with no
            // matching case stays in default with the same phase and runs the loop again
            // unchanged.
            switch (phase.hashCode() ^ 0x1fa ^ 0x38e41de8) {
                case -2101478475:
                    return;
                case -1867400755:
                    {
                        // Emits once on the IO scheduler and hands the value to IntegerResultConsumer.
                        Observable.just(0).doOnNext(new IntegerResultConsumer(this)).subscribeOn(Schedulers.io()).subscribe();
                        // The Subscription returned by subscribe is not kept, in callback or
                        // anywhere else. Nothing in this class can dispose this emission later.
                        phase = "\u06da\u06eb\u06e2\u06e5\u06db\u06e6\u06d8\u06d8\u06e0\u06dc\u06e0\u06df\u06d7\u06e8\u06dc\u06d8";
                        continue;
                    }
                case 1079475650:
                    phase = "\u06e5\u06dc\u06db\u06ec\u06eb\u06d8\u06df\u06e5\u06e7\u06d8\u06e8\u06dc\u06e8\u06e6\u06e1\u06e1\u06d8\u06e5\u06e8\u06db\u06ec\u06db\u06eb\u06eb\u06e4\u06eb\u06e1\u06e6\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Decides from the ad country-code list, the exclusion and restriction flags, and the current
     * connection state. Three terminal cases return true and one returns false. Which one is
     * reached depends on the checks made along the way.
     */
    public boolean isConnectable() {
        // country stays null until the AdConfig read assigns it. No other statement in this method
        // writes it.
        String country = null;
        String phase = "\u06e5\u06d6\u06e8\u06e8\u06d6\u06e8\u06df\u06d9\u06d9\u06e7\u06e1\u06eb\u06db\u06da\u06e6\u06e7\u06e6\u06e4\u06eb\u06d9\u06e1";
        loop: while (true) {
            block: {
                // Same dispatch rule as the other methods, with this method's own pair of
                // constants. Case labels and phase literals must change together.
                dispatch: switch (phase.hashCode() ^ 0x110 ^ 0xe62f1224) {
                    case -1959461270:
                        {
                            String step = "\u06d6\u06d8\u06df\u06eb\u06e2\u06e2\u06df\u06d6\u06e8\u06d8\u06eb\u06e7\u06e5\u06e6\u06d9\u06d9\u06e2\u06eb\u06e6\u06d8\u06db\u06e0\u06e2\u06e6\u06e5\u06d8\u06db\u06ec\u06e8\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0x6f2b7bc3) {
                                    case -1953904265:
                                        step = "\u06d8\u06ec\u06e0\u06e1\u06df\u06dc\u06d8\u06e0\u06d9\u06e4\u06d8\u06ec\u06e0\u06d8\u06dc\u06e6\u06e8\u06db\u06e1\u06d8\u06e6\u06d8\u06e1";
                                        continue;
                                    case -1874543863:
                                        phase = "\u06e5\u06ec\u06e6\u06df\u06da\u06d8\u06db\u06e7\u06e6\u06d8\u06df\u06ec\u06ec\u06e6\u06d6\u06db\u06d8\u06da\u06e2";
                                        continue loop;
                                    case -294826583:
                                        // TextUtils.isEmpty treats null and "" alike, so an absent
                                        // code list and an empty one take the same branch.
                                        step = TextUtils.isEmpty(country)
                                                ? "\u06d8\u06da\u06e5\u06e2\u06d6\u06e8\u06d8\u06da\u06df\u06eb\u06d7\u06e4\u06db\u06db\u06e1\u06df\u06da\u06db\u06df"
                                                : "\u06df\u06e4\u06e7\u06e7\u06e0\u06d6\u06da\u06d6\u06e6\u06d8\u06dc\u06d8\u06e8\u06e6\u06ec\u06e8\u06e4\u06e5\u06d8";
                                        continue;
                                    case 975482235:
                                        phase = "\u06e2\u06e4\u06db\u06e6\u06ec\u06e1\u06d8\u06dc\u06d9\u06dc\u06d7\u06d8\u06d6\u06e5\u06d8\u06e4\u06db\u06dc\u06dc";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1805557017:
                        {
                            String step = "\u06d6\u06d7\u06e0\u06e5\u06e7\u06da\u06df\u06dc\u06dc\u06dc\u06eb\u06e6\u06dc\u06d6\u06dc\u06d9\u06df\u06dc\u06d8\u06d9\u06df\u06df";
                            while (true) {
                                switch (step.hashCode() ^ 0x3a1714cc) {
                                    case -2118411382:
                                        // Both outcomes of this flag only pick the next step.
                                        // Neither returns directly, so later checks still run on
                                        // either branch.
                                        step = getInstance().isExcluded()
                                                ? "\u06d6\u06d7\u06ec\u06dc\u06d6\u06e8\u06d8\u06e2\u06d7\u06e0\u06db\u06e6\u06ec\u06e0\u06da\u06e4\u06dc\u06d7\u06e8\u06d8"
                                                : "\u06e2\u06db\u06ec\u06df\u06d8\u06e7\u06d6\u06e0\u06dc\u06ec\u06d8\u06ec\u06dc\u06df\u06e8\u06df\u06ec\u06e1";
                                        continue;
                                    case -1699331322:
                                        step = "\u06d7\u06da\u06df\u06e5\u06e1\u06d9\u06d6\u06eb\u06e0\u06da\u06d6\u06eb\u06df\u06e4\u06e5\u06d6\u06d6\u06e6\u06e1\u06d6\u06e6\u06e7\u06e5\u06e8\u06d8\u06e2\u06ec\u06d6\u06d8";
                                        continue;
                                    case -196123092:
                                        phase = "\u06e4\u06eb\u06eb\u06ec\u06df\u06d6\u06e1\u06eb\u06ec\u06dc\u06d7\u06e4\u06e5\u06d6\u06d9\u06d6\u06e7";
                                        continue loop;
                                    case 479564628:
                                        phase = "\u06e7\u06e5\u06d9\u06db\u06d6\u06df\u06e5\u06ec\u06e8\u06da\u06e1\u06e1\u06d8\u06df\u06d6\u06eb";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1533338323:
                        // Every later use of country depends on this read. Both the emptiness test
                        // and the contains check see whatever string this call returned.
                        country = AdConfig.getInstance().getCountryCodes();
                        phase = "\u06e2\u06e4\u06d6\u06e6\u06e7\u06db\u06e2\u06e5\u06e1\u06e7\u06e4\u06e1\u06d8\u06e4\u06e0\u06e7\u06e7\u06da\u06e7";
                        continue;
                    case -1507450522:
                        return true;
                    case -1111832588:
                        phase = "\u06eb\u06e0\u06e7\u06d6\u06d6\u06e1\u06d8\u06e8\u06db\u06dc\u06d8\u06ec\u06d7\u06d6\u06d8\u06e1\u06dc\u06d8\u06d8\u06e6\u06e7\u06e1\u06d8\u06d8\u06eb\u06e4";
                        continue;
                    case -858892077:
                        return true;
                    case -357801947:
                        return false;
                    case 40272929:
                        {
                            String step = "\u06da\u06d8\u06e5\u06e4\u06d9\u06d6\u06d8\u06e6\u06d7\u06e5\u06d8\u06d7\u06dc\u06d9\u06d7\u06db\u06da\u06da\u06d7\u06d9\u06e6\u06df\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0xf258cc06) {
                                    case -1748812034:
                                        phase = "\u06e4\u06e4\u06dc\u06d8\u06eb\u06d9\u06e5\u06d8\u06db\u06d7\u06e5\u06d8\u06eb\u06db\u06ec\u06d6\u06e5\u06e8";
                                        continue loop;
                                    case 1072390977:
                                        // This tests only that a server is set. It does not look
                                        // at its country code, which is read in a separate step.
                                        step = getInstance().connectionState.server != null
                                                ? "\u06e0\u06d7\u06e1\u06dc\u06d6\u06d6\u06eb\u06e5\u06e6\u06eb\u06df\u06dc\u06d8\u06e6\u06dc\u06dc\u06e2\u06e5\u06e8\u06e5\u06d6\u06d6\u06d8"
                                                : "\u06e7\u06eb\u06e5\u06d8\u06e5\u06e8\u06d7\u06dc\u06d9\u06e5\u06d8\u06d9\u06d8\u06e1\u06d8\u06e5\u06d6\u06e1\u06d8\u06dc\u06d7\u06d6";
                                        continue;
                                    case 1812913466:
                                        step = "\u06e0\u06e0\u06e7\u06db\u06eb\u06d6\u06d8\u06e6\u06dc\u06e5\u06d7\u06d7\u06e4\u06e6\u06e0\u06d7\u06d6\u06db\u06e0\u06d7\u06da\u06df\u06d7\u06d9\u06d7\u06e2\u06db\u06d6";
                                        continue;
                                    case 1905560054:
                                        break block;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 277552329:
                        {
                            String step = "\u06d9\u06d9\u06e0\u06e8\u06d7\u06e7\u06e0\u06dc\u06d8\u06d8\u06df\u06e7\u06d6\u06d8\u06e2\u06da\u06e8\u06ec\u06d9\u06dc\u06d9\u06dc\u06d6\u06ec\u06df\u06dc\u06d8\u06e4\u06d9\u06e0";
                            while (true) {
                                switch (step.hashCode() ^ 0x7d9d6295) {
                                    case -830593279:
                                        step = "\u06e7\u06e6\u06df\u06e5\u06eb\u06d7\u06d8\u06ec\u06eb\u06db\u06e2\u06d6\u06d8\u06d7\u06d7\u06e8\u06d8\u06df\u06d6\u06e7\u06d8\u06e8\u06eb\u06ec\u06e8\u06da\u06dc\u06d8";
                                        continue;
                                    case -125918989:
                                        // Only the exact value 6 takes the first branch. Every
                                        // other step value, higher or lower, takes the second.
                                        step = getInstance().connectionState.connectStep == 6
                                                ? "\u06e2\u06eb\u06ec\u06db\u06d6\u06d6\u06e8\u06e4\u06e7\u06e4\u06e6\u06da\u06ec\u06ec\u06eb\u06e4\u06e4\u06da\u06dc\u06da\u06d6\u06d8"
                                                : "\u06da\u06d6\u06dc\u06d8\u06d7\u06d8\u06d9\u06dc\u06e1\u06d7\u06e6\u06d7\u06ec\u06da\u06e6\u06dc\u06d8\u06db\u06eb\u06d6";
                                        continue;
                                    case 1452293472:
                                        break block;
                                    case 2000378245:
                                        phase = "\u06da\u06e1\u06d7\u06e7\u06d6\u06dc\u06d8\u06e4\u06e8\u06eb\u06e1\u06d6\u06e7\u06eb\u06eb\u06e8\u06eb\u06e7\u06e5\u06d8\u06dc\u06e0";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 394523906:
                        {
                            String step = "\u06d8\u06e5\u06e1\u06e6\u06df\u06e5\u06d6\u06d9\u06d7\u06e2\u06da\u06d7\u06e8\u06d9\u06eb\u06e6\u06e1\u06d8\u06d8\u06d7\u06e1\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0x3f147611) {
                                    case -384781533:
                                        phase = "\u06df\u06e4\u06d9\u06d7\u06d9\u06ec\u06df\u06e6\u06d8\u06e1\u06eb\u06db\u06e7\u06d8\u06e0\u06e2\u06e6\u06d8\u06d8";
                                        continue loop;
                                    case 667286518:
                                        step = "\u06e8\u06d9\u06df\u06e2\u06e0\u06d6\u06e4\u06dc\u06e7\u06d8\u06d6\u06eb\u06d9\u06e7\u06d6\u06e6\u06d8";
                                        continue;
                                    case 1331500333:
                                        // getInstance() is called afresh for each check rather
                                        // than held in a local. Each test reads whatever that call
                                        // returns at that moment.
                                        step = getInstance().connectionState != null
                                                ? "\u06ec\u06e0\u06e0\u06e7\u06e5\u06e7\u06e5\u06d9\u06d6\u06d7\u06dc\u06e0\u06eb\u06df\u06d6\u06d7\u06e4\u06e6\u06e0\u06e7\u06d6\u06d8\u06e0\u06d8\u06e4\u06d6\u06e7"
                                                : "\u06e5\u06e7\u06dc\u06d8\u06ec\u06e1\u06e7\u06d7\u06e8\u06eb\u06ec\u06da\u06e7\u06e4\u06d8\u06e8";
                                        continue;
                                    case 1617053328:
                                        break block;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 741460359:
                        break;
                    case 1129804417:
                        {
                            String step = "\u06ec\u06e7\u06d8\u06da\u06e0\u06db\u06e7\u06d7\u06e2\u06e2\u06e7\u06da\u06db\u06da\u06df\u06d6\u06d9\u06e6";
                            while (true) {
                                switch (step.hashCode() ^ 0xcede94e5) {
                                    case -1976632975:
                                        step = "\u06d6\u06e4\u06e2\u06e7\u06d6\u06e4\u06dc\u06e0\u06e8\u06d6\u06e8\u06e5\u06e1\u06ec\u06d7\u06e0\u06e2\u06d6\u06e4\u06d6\u06d8\u06ec\u06db\u06e7";
                                        continue;
                                    case -1636606147:
                                        break dispatch;
                                    case -120740945:
                                        phase = "\u06d6\u06e1\u06ec\u06df\u06d8\u06e2\u06df\u06e4\u06df\u06d8\u06e8\u06e5\u06d8\u06e7\u06ec\u06e1\u06d8\u06eb\u06e1\u06e7\u06d8\u06df\u06da\u06e6";
                                        continue loop;
                                    case 1623842779:
                                        // As with the exclusion flag, both results feed the step
                                        // chain rather than ending the method here.
                                        step = getInstance().isRestricted()
                                                ? "\u06e2\u06da\u06e1\u06d8\u06d6\u06ec\u06df\u06e5\u06da\u06e6\u06d8\u06eb\u06eb\u06e5\u06d8\u06e6\u06da\u06dc"
                                                : "\u06e6\u06e7\u06e6\u06da\u06e4\u06eb\u06db\u06e7\u06e7\u06e1\u06e7\u06df\u06e5\u06d9\u06e4\u06e4\u06e1\u06d6\u06d8\u06d6\u06da\u06d6\u06d8\u06e5\u06e6\u06dc\u06d8";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1394804940:
                        return true;
                    case 2110862749:
                        {
                            String step = "\u06d8\u06ec\u06dc\u06d7\u06d6\u06da\u06e0\u06e4\u06e0\u06df\u06e7\u06e4\u06e7\u06d6\u06d6\u06d8\u06dc\u06e7\u06d9\u06e4\u06e0\u06e0\u06e0\u06eb";
                            while (true) {
                                switch (step.hashCode() ^ 0xc04f963a) {
                                    case -1686584422:
                                        step = "\u06d6\u06e8\u06d6\u06eb\u06e0\u06e6\u06d8\u06e7\u06e7\u06e0\u06e4\u06e2\u06e6\u06e0\u06d6\u06e2\u06df\u06d8\u06e4";
                                        continue;
                                    case -647288265:
                                        break block;
                                    case 894703359:
                                        // String.contains is a plain substring test over the whole
                                        // code list, not a match against separate codes. A list
                                        // "US,DE" matches the server code "US", but it also
                                        // matches a one-letter code such as "S". This line reads
                                        // country, connectionState and connectionState.server
                                        // without a null check of its own.
                                        step = country.contains(getInstance().connectionState.server.serverCountryCode)
                                                ? "\u06e8\u06d9\u06e5\u06d6\u06e0\u06e2\u06df\u06e0\u06e8\u06d8\u06d9\u06d8\u06dc\u06e7\u06e4\u06e5\u06e5\u06e6\u06e5\u06d8\u06e0\u06da\u06e6\u06d8"
                                                : "\u06dc\u06df\u06e5\u06e6\u06e6\u06db\u06e2\u06df\u06e7\u06e1\u06d9\u06d6\u06d8\u06e2\u06e0\u06d8\u06e8\u06d8\u06ec";
                                        continue;
                                    case 1301729672:
                                        phase = "\u06db\u06d6\u06e1\u06d8\u06d9\u06dc\u06e0\u06d9\u06e8\u06e8\u06dc\u06da\u06df\u06ec\u06d9\u06e6\u06e4\u06da\u06e7\u06db\u06e8\u06e8\u06d8\u06eb\u06e7\u06d6";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    default:
                        continue;
                }
                // Both break dispatch and the bare break in the switch land here. break block
                // skips this line and goes to the assignment after the block.
                phase = "\u06d8\u06d7\u06dc\u06d8\u06e6\u06db\u06dc\u06d8\u06d6\u06e1\u06da\u06e8\u06e1\u06e8\u06d9\u06df\u06d8\u06d8\u06d7\u06eb\u06e1\u06d8\u06df\u06e5\u06eb\u06d9\u06d7\u06e6\u06df\u06e6";
                continue;
            }
            // Every break block in the inner step loops lands here and sets the phase for the next
            // pass of the outer loop.
            phase = "\u06e5\u06dc\u06d6\u06d8\u06dc\u06d6\u06db\u06db\u06ec\u06e0\u06e6\u06da\u06e6\u06e5\u06eb";
        }
    }

    /**
     * Reports whether baseElapsed lies less than timeoutMillis before now. A null test on callback
     * is also one of the steps. The result comes from whichever of the three result-setting cases
     * the phase chain reaches.
     */
    public boolean isUpdatedWithin(long timeoutMillis) {
        String phase = "\u06e4\u06e4\u06d9\u06e2\u06ec\u06e6\u06d9\u06d8\u06e7\u06e4\u06d6\u06e8\u06d8\u06d9\u06e7\u06dc\u06d8\u06da\u06d7\u06dc\u06d9\u06e2\u06e6\u06d8";
        loop: while (true) {
            // Because result is declared inside the loop, Java's definite-assignment rule forces
            // every path that falls out of the switch to set it first.
            boolean result;
            switch (phase.hashCode() ^ 0x1f8 ^ 0x931725b8) {
                case -1627365498:
                    result = true;
                    break;
                case -1464308221:
                    result = false;
                    break;
                case -143908919:
                    {
                        String step = "\u06da\u06df\u06eb\u06d8\u06e4\u06e6\u06d8\u06e2\u06e1\u06d9\u06d9\u06e4\u06e6\u06d8\u06e0\u06df\u06e2\u06df\u06e5\u06db\u06e2\u06e6\u06d6\u06e1\u06e5\u06dc";
                        while (true) {
                            switch (step.hashCode() ^ 0x900c8e8c) {
                                case -2061744818:
                                    phase = "\u06d9\u06e1\u06d7\u06d7\u06e5\u06ec\u06eb\u06dc\u06da\u06ec\u06da\u06e0\u06d8\u06da\u06da\u06da\u06e5\u06eb";
                                    continue loop;
                                case 76976519:
                                    // callback is never assigned in this class, so the outcome
                                    // here depends on whoever sets the public field.
                                    step = callback == null
                                            ? "\u06e5\u06e1\u06e1\u06e1\u06e5\u06d6\u06e5\u06e0\u06da\u06eb\u06e8\u06d8\u06e8\u06d7\u06d8\u06d8\u06e8\u06d8\u06e5"
                                            : "\u06dc\u06d6\u06e5\u06df\u06d6\u06e5\u06d7\u06e2\u06e7\u06e7\u06d9\u06ec\u06eb\u06d8\u06e6\u06d8\u06e6\u06e8\u06e6\u06e2\u06e2\u06e5\u06e7\u06eb\u06d6\u06d8\u06e0\u06d8\u06e1";
                                    continue;
                                case 465341007:
                                    phase = "\u06ec\u06e8\u06dc\u06df\u06e0\u06df\u06e2\u06ec\u06e2\u06df\u06e1\u06e5\u06d8\u06e1\u06dc\u06da\u06e2\u06d6\u06e4\u06e4\u06e5\u06d6\u06d8";
                                    continue loop;
                                case 1762644497:
                                    step = "\u06e7\u06ec\u06e8\u06d8\u06df\u06e6\u06df\u06e4\u06d6\u06d6\u06e0\u06e4\u06e5\u06d8\u06e1\u06ec\u06e8\u06d8\u06dc\u06e7\u06d8\u06df\u06d8\u06df\u06ec\u06e4\u06e7";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 496992391:
                    phase = "\u06e6\u06da\u06e6\u06e6\u06e6\u06d9\u06d7\u06d9\u06e7\u06e7\u06e0\u06e8\u06d8\u06eb\u06eb\u06d6\u06d8\u06e2\u06e4\u06e4\u06e0\u06e0\u06e2\u06df\u06df";
                    continue;
                case 918022656:
                    {
                        String step = "\u06eb\u06df\u06e1\u06d8\u06e1\u06e1\u06e8\u06db\u06d9\u06dc\u06d8\u06d8\u06df\u06e1\u06e2\u06d6\u06db\u06e1\u06db\u06ec";
                        while (true) {
                            switch (step.hashCode() ^ 0x95256784) {
                                case -2091842450:
                                    step = "\u06e2\u06e2\u06e5\u06ec\u06d8\u06e7\u06d8\u06e1\u06e7\u06eb\u06eb\u06da\u06e6\u06d9\u06dc\u06e2\u06d6\u06dc\u06e8";
                                    continue;
                                case -871603565:
                                    phase = "\u06e0\u06e0\u06d6\u06d8\u06df\u06e5\u06eb\u06e6\u06e6\u06e6\u06ec\u06e6\u06d9\u06e7\u06e7\u06d8\u06d8\u06e7\u06e4\u06dc\u06e5\u06d8\u06dc";
                                    continue loop;
                                case 1054489944:
                                    phase = "\u06d6\u06eb\u06e8\u06d8\u06d9\u06d8\u06e7\u06d8\u06e1\u06dc\u06db\u06df\u06e6\u06e6\u06d8\u06d9\u06e7\u06da";
                                    continue loop;
                                case 2035053770:
                                    // The elapsed time is wall-clock milliseconds since
                                    // baseElapsed, and the comparison is strict. With baseElapsed
                                    // 10000, now 14000 and timeoutMillis 5000, the gap is 4000 and
                                    // passes. A gap of exactly 5000 fails. A timeout of zero or
                                    // less never passes unless the clock has moved behind
                                    // baseElapsed. A negative gap always passes.
                                    step = System.currentTimeMillis() - baseElapsed < timeoutMillis
                                            ? "\u06d9\u06e1\u06e1\u06d8\u06d7\u06d9\u06d7\u06d8\u06e8\u06e0\u06d7\u06db\u06e5\u06d7\u06da"
                                            : "\u06ec\u06d6\u06e5\u06e1\u06e7\u06e1\u06d8\u06e8\u06d7\u06e1\u06e4\u06d8\u06eb\u06ec\u06e0\u06d8\u06d8\u06e5\u06d8\u06e5\u06d8\u06ec\u06da\u06e8\u06d8\u06e1\u06d8\u06e8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1313400712:
                    result = false;
                    break;
                case 1682394121:
                    phase = "\u06e7\u06db\u06d8\u06d8\u06e6\u06da\u06e8\u06d8\u06e4\u06d6\u06dc\u06e8\u06d6\u06dc\u06df\u06e7\u06eb\u06d7\u06eb\u06e2";
                    continue;
                default:
                    continue;
            }
            // Only the three cases that assign result reach this return. Every other case either
            // continues the switch loop or jumps back through continue loop.
            return result;
        }
    }
}
