package app.servers;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

/**
 * Both methods run a state machine keyed by strings. Each step assigns the next state string and
 * the loop dispatches again on its hash, so the order of effects is set by those strings, not by
 * the order of the cases.
 */
public class ServerResultHandler {

  // Flattened control flow: the hash of the current state string picks the next step.
  public final void applyServerResult(
      final ServerManager manager,
      final boolean isManual,
      final boolean showConnectingAd,
      final ServerManager.ServerCallback callback,
      final FirebaseServerResult result) {
    // selected is the value handed to logServerResult. It starts null and is only ever assigned
    // from candidate, which is only assigned from result, so a null result can only yield a null
    // selected.
    FirebaseServerResult selected = null;
    String state = "\u06e4\u06e7\u06df\u06e6\u06ec\u06e6\u06da\u06d8\u06e0\u06e4\u06e4\u06e6\u06d7\u06d7\u06e4";
    FirebaseServerResult candidate = null;
    outer:
    while (true) {
      // Every case label equals the state string's hashCode XORed with both constants. Changing
      // either constant or any string means recomputing the matching labels. A state that matches
      // no label leaves this loop spinning with no exit.
      switch (state.hashCode() ^ 0xa1b63891 ^ 0x23d) {
        case -2057393632:
          {
            String innerState =
                "\u06e0\u06e8\u06d8\u06da\u06e1\u06d8\u06d8\u06d6\u06eb\u06e8\u06d7\u06eb\u06e7\u06e2\u06e8\u06d6\u06eb\u06d7\u06d8\u06d8\u06da\u06d7\u06e1\u06d8";
            // Inside this loop, break only leaves the inner switch and dispatches again on
            // innerState. The only ways out are the cases using continue outer, so control never
            // falls through into the cases below.
            while (true) {
              switch (innerState.hashCode() ^ 0x4d184339) {
                case -1001490592:
                  {
                    // The branch taken here depends on the application-wide test-mode flag, which
                    // is read at this step rather than passed in.
                    innerState =
                        SwanApplication.getInstance().isTestMode()
                            ? "\u06d7\u06eb\u06ec\u06e1\u06e1\u06e4\u06e6\u06e6\u06e1\u06d8\u06e2\u06d9\u06db\u06ec\u06dc\u06d8\u06df\u06d9\u06eb\u06e5\u06e5\u06d7"
                            : "\u06ec\u06e2\u06df\u06e4\u06e4\u06dc\u06d8\u06ec\u06e5\u06e5\u06d8\u06eb\u06e4\u06e5\u06eb\u06e6\u06e5\u06e8\u06db\u06e4\u06d8\u06e7\u06df\u06db\u06df\u06df\u06e5\u06dc\u06e6\u06d8";
                    break;
                  }
                case -942822028:
                  {
                    innerState =
                        "\u06d6\u06e0\u06da\u06d9\u06da\u06d7\u06da\u06df\u06ec\u06e2\u06e4\u06e1\u06e7\u06dc\u06d8\u06d8\u06da\u06eb\u06dc\u06d6\u06e4\u06d8";
                    break;
                  }
                case -876553749:
                  {
                    state =
                        "\u06da\u06d8\u06df\u06e2\u06d7\u06d9\u06dc\u06d9\u06d6\u06d9\u06e4\u06d7\u06e6\u06e7\u06d9\u06ec\u06d6\u06eb\u06d6\u06d7\u06eb\u06d7\u06df\u06d6";
                    continue outer;
                  }
                case -729512977:
                  {
                    state =
                        "\u06dc\u06d9\u06d9\u06e2\u06e1\u06da\u06e1\u06dc\u06d8\u06d8\u06e6\u06e4\u06eb\u06e2\u06d6\u06e5\u06d8\u06da\u06dc\u06d6\u06d8\u06e7\u06ec\u06e6\u06d8";
                    continue outer;
                  }
              }
            }
          }
        // These two labels are the only exits of applyServerResult, so every path must eventually
        // reach one of their states.
        case -2033180171:
        case -2009523788:
          return;
        case -2026616144:
          {
            state =
                "\u06d8\u06e0\u06d9\u06db\u06d9\u06dc\u06e7\u06d9\u06d6\u06d8\u06da\u06d8\u06d6\u06d8\u06e0\u06e5\u06ec";
            break;
          }
        case -1702885992:
          {
            state =
                "\u06e0\u06e8\u06d6\u06e2\u06e2\u06e8\u06e2\u06d7\u06da\u06dc\u06db\u06db\u06e4\u06e5\u06db\u06da\u06ec\u06eb\u06ec";
            break;
          }
        case -1671449699:
          {
            state =
                "\u06d9\u06e1\u06d7\u06dc\u06e7\u06ec\u06da\u06ec\u06e1\u06dc\u06d6\u06e6\u06d8\u06d7\u06dc\u06e6\u06d8\u06e0\u06dc\u06eb\u06d8\u06e5\u06d8\u06e2\u06d8";
            // This clears any earlier pick, so the path through here hands null onward.
            selected = null;
            break;
          }
        case -1296839126:
          {
            state =
                "\u06ec\u06d8\u06d8\u06d8\u06d8\u06eb\u06e5\u06d8\u06dc\u06e6\u06df\u06e6\u06e8\u06da\u06e6\u06da\u06e6\u06d8\u06db\u06e0\u06e2\u06e4\u06d7\u06db\u06d9\u06da\u06df";
            break;
          }
        case -1195830165:
          {
            logServerResult(manager, selected, isManual, showConnectingAd, callback);
            state =
                "\u06e7\u06db\u06eb\u06eb\u06e6\u06e7\u06eb\u06d6\u06d7\u06db\u06d8\u06e1\u06db\u06e1\u06d8";
            break;
          }
        case -318037804:
          {
            state =
                "\u06eb\u06db\u06e0\u06e1\u06d7\u06d7\u06eb\u06da\u06e7\u06e5\u06d7\u06e6\u06da\u06e8\u06ec\u06e8\u06ec\u06e1\u06d8";
            break;
          }
        case -97781576:
          {
            handleApiFail(manager, 0, callback);
            state =
                "\u06df\u06e2\u06e6\u06e6\u06e0\u06e5\u06d8\u06e2\u06dc\u06e1\u06d8\u06e5\u06e7\u06eb\u06e8\u06d9";
            break;
          }
        case 284345745:
          {
            String innerState =
                "\u06e5\u06dc\u06e4\u06e2\u06d6\u06dc\u06e0\u06e0\u06e8\u06e7\u06d8\u06d8\u06db\u06e8\u06d8";
            while (true) {
              switch (innerState.hashCode() ^ 0x201eef25) {
                case -1923125110:
                  {
                    state =
                        "\u06d7\u06e0\u06d6\u06d8\u06e1\u06da\u06e2\u06ec\u06e7\u06e5\u06e5\u06e4\u06d8\u06d7\u06e5\u06dc\u06e6\u06da\u06e1\u06da\u06e1\u06d7\u06d8";
                    continue outer;
                  }
                case -447248684:
                  {
                    // This branches on whether a result was kept; a null selected takes the other
                    // state.
                    innerState =
                        selected != null
                            ? "\u06e2\u06df\u06e6\u06db\u06e2\u06e7\u06d6\u06e5\u06e4\u06df\u06e5\u06dc\u06d9\u06d6\u06e0"
                            : "\u06d9\u06e7\u06e5\u06d8\u06e4\u06e5\u06e6\u06d8\u06ec\u06e1\u06e0\u06db\u06e7\u06dc\u06e0\u06e6\u06d8\u06ec\u06e5\u06e1";
                    break;
                  }
                case -91164242:
                  {
                    innerState =
                        "\u06e5\u06d7\u06e6\u06e5\u06e6\u06d8\u06da\u06da\u06dc\u06d8\u06d8\u06e4\u06ec\u06e1\u06e8\u06d6\u06d7\u06e5\u06dc\u06e7\u06e4\u06e6\u06e4\u06df\u06d8";
                    break;
                  }
                case 515342289:
                  {
                    state =
                        "\u06dc\u06e5\u06d9\u06d8\u06e2\u06dc\u06d8\u06d9\u06df\u06e2\u06da\u06d9\u06e4\u06e7\u06dc\u06db";
                    continue outer;
                  }
              }
            }
          }
        case 702274864:
          {
            state =
                "\u06dc\u06ec\u06e7\u06db\u06df\u06e6\u06df\u06e2\u06d8\u06e8\u06d8\u06e0\u06ec\u06d7\u06db\u06da\u06e1";
            break;
          }
        case 722848345:
          {
            state =
                "\u06dc\u06e8\u06d7\u06e4\u06ec\u06e0\u06e1\u06e5\u06e8\u06d8\u06d7\u06ec\u06e1\u06d8\u06e0\u06e2\u06e5\u06d8\u06da\u06d9\u06dc\u06ec\u06db\u06e6\u06e6\u06d6\u06db\u06e0";
            // result is first kept in candidate, and selected gets it only in the case that copies
            // candidate over. Until that case runs, selected stays whatever it was.
            candidate = result;
            break;
          }
        case 1182287241:
          {
            // The last argument here is null rather than the caller's callback.
            connect(manager, 3, 1, false, isManual, showConnectingAd, null);
            state =
                "\u06e6\u06e8\u06e1\u06e8\u06e1\u06e0\u06d6\u06e8\u06e1\u06d8\u06e1\u06e6\u06d8\u06e7\u06d6\u06d8\u06d8\u06eb\u06d9\u06e4\u06db\u06d6\u06d8";
            break;
          }
        case 1238739165:
          {
            state =
                "\u06e1\u06e1\u06d6\u06d8\u06e7\u06eb\u06d9\u06e8\u06e8\u06dc\u06d8\u06d6\u06d8\u06e5\u06d8\u06ec\u06db\u06df\u06eb\u06d8\u06e2\u06e4\u06e2\u06e0\u06eb\u06e7\u06e8\u06df\u06db\u06ec";
            selected = candidate;
            break;
          }
        case 1343693053:
          {
            state =
                "\u06d6\u06ec\u06d8\u06d8\u06d8\u06e7\u06d9\u06d9\u06d7\u06d8\u06da\u06e2\u06e4\u06e5\u06e0\u06e7\u06e6\u06dc\u06d9\u06df\u06df\u06e1";
            break;
          }
        case 1867783951:
          {
            state =
                "\u06eb\u06e5\u06dc\u06e5\u06e6\u06df\u06d9\u06eb\u06e4\u06ec\u06e6\u06eb\u06e8\u06e8\u06ec";
            break;
          }
        case 2114400030:
          {
            // This assigns the same state string as the case that copies candidate into selected,
            // so both lead to the same following step.
            state =
                "\u06e1\u06e1\u06d6\u06d8\u06e7\u06eb\u06d9\u06e8\u06e8\u06dc\u06d8\u06d6\u06d8\u06e5\u06d8\u06ec\u06db\u06df\u06eb\u06d8\u06e2\u06e4\u06e2\u06e0\u06eb\u06e7\u06e8\u06df\u06db\u06ec";
            break;
          }
      }
    }
  }

  /**
   * Reports a server result through the callback. result and callback are each tested for null
   * inside the loop rather than before it.
   */
  public final void showServerStatus(
      final ServerManager manager,
      final boolean showConnectingAd,
      final boolean showTestingMsg,
      final ServerManager.ServerCallback callback,
      final FirebaseServerResult result) {
    String state =
        "\u06e5\u06d8\u06d6\u06d6\u06e4\u06d6\u06eb\u06e1\u06db\u06e5\u06e5\u06d8\u06d8\u06e1\u06e2\u06d9";
    outer:
    while (true) {
      // The same rule applies as in applyServerResult: labels are derived from the string hash XOR
      // both constants, and an unmatched state never exits.
      switch (state.hashCode() ^ 0x65a974be ^ 0x2e9) {
        case -1803777825:
          {
            state =
                "\u06d7\u06e5\u06d7\u06e6\u06e7\u06e8\u06e5\u06e6\u06da\u06e0\u06e1\u06e5\u06d8\u06e1\u06d8\u06e6\u06d8\u06dc\u06e2\u06e1";
            break;
          }
        // These two labels are the only exits of showServerStatus.
        case -1450861720:
        case 522328110:
          return;
        case -1207496110:
          {
            state =
                "\u06e0\u06d7\u06da\u06e4\u06e2\u06e4\u06d9\u06dc\u06e0\u06e0\u06ec\u06d6\u06d8\u06e6\u06e6\u06dc\u06e8\u06da\u06d8\u06eb\u06e7\u06eb\u06db\u06d9\u06e4";
            break;
          }
        case -923091139:
          {
            // The error is reported with a fixed argument, and nothing from result is passed
            // along.
            callback.onError("");
            state =
                "\u06df\u06d7\u06ec\u06e5\u06ec\u06eb\u06ec\u06da\u06e0\u06d9\u06db\u06df\u06db\u06e1\u06df\u06e8\u06d6\u06e5\u06d8";
            break;
          }
        case -727858882:
          {
            String innerState =
                "\u06e8\u06d6\u06dc\u06e1\u06ec\u06dc\u06db\u06e2\u06e1\u06db\u06df\u06eb\u06e8\u06d8\u06d6\u06d8\u06d6\u06e2\u06e6\u06e1\u06df\u06eb";
            // break only re-dispatches on innerState; only the continue outer cases leave this
            // loop, so the case below is never entered by falling through.
            while (true) {
              switch (innerState.hashCode() ^ 0xdfc221e6) {
                case -1814570925:
                  {
                    innerState =
                        result != null
                            ? "\u06e7\u06e6\u06da\u06d8\u06e0\u06e1\u06db\u06e8\u06e1\u06d8\u06e7\u06eb\u06e5\u06d8\u06d7\u06d8\u06e1\u06e5\u06da\u06d6\u06d9\u06df\u06ec\u06d9\u06d9\u06dc\u06d8\u06dc\u06d7\u06d9"
                            : "\u06eb\u06d8\u06e6\u06d8\u06df\u06d9\u06e8\u06d8\u06e8\u06e8\u06df\u06e6\u06db\u06e7\u06d8\u06e4\u06e8\u06d8\u06e6\u06e5\u06dc\u06d8\u06d6\u06e7\u06e5\u06d8\u06ec\u06e2\u06d9";
                    break;
                  }
                case -708131926:
                  {
                    state =
                        "\u06e1\u06e2\u06d6\u06d8\u06ec\u06dc\u06dc\u06e8\u06e7\u06d6\u06d8\u06e7\u06e6\u06e6\u06d8\u06db\u06d7\u06d6\u06d8\u06d6\u06d9\u06e6\u06e6\u06da\u06d7";
                    continue outer;
                  }
                case 326642512:
                  {
                    innerState =
                        "\u06e6\u06df\u06dc\u06e5\u06d9\u06dc\u06e2\u06e4\u06e1\u06d8\u06ec\u06db\u06e1\u06e2\u06e8\u06e5\u06e4\u06d9\u06d6\u06d8\u06e0\u06db\u06e6";
                    break;
                  }
                case 1946745263:
                  {
                    state =
                        "\u06db\u06db\u06d7\u06dc\u06e7\u06e8\u06d8\u06e0\u06ec\u06e6\u06d8\u06e6\u06e2\u06e5\u06ec\u06e8\u06eb\u06e8\u06d9\u06e5\u06d8\u06e5\u06dc\u06ec\u06eb\u06df\u06e6\u06d8";
                    continue outer;
                  }
              }
            }
          }
        case 251851213:
          {
            state =
                "\u06e6\u06ec\u06da\u06e4\u06d7\u06e6\u06d8\u06ec\u06dc\u06d8\u06d8\u06ec\u06dc\u06d8\u06da\u06ec\u06db\u06d8\u06e5\u06d7\u06e4\u06d8\u06e6\u06e1\u06da\u06db";
            break;
          }
        case 778973044:
          {
            state =
                "\u06dc\u06dc\u06ec\u06df\u06d6\u06da\u06e4\u06e4\u06df\u06e1\u06d9\u06e8\u06e6\u06db\u06dc\u06da\u06d8\u06e2";
            break;
          }
        case 1044429071:
          {
            state =
                "\u06dc\u06e1\u06d9\u06e0\u06e7\u06df\u06e7\u06e5\u06dc\u06d7\u06d8\u06e2\u06d9\u06ec\u06e6\u06e4\u06eb\u06dc\u06eb\u06d6\u06e6\u06d8\u06e7\u06df\u06d8";
            break;
          }
        case 1202258294:
          {
            logServerResult(manager, result, showConnectingAd, showTestingMsg, callback);
            state =
                "\u06e1\u06dc\u06e6\u06d6\u06e1\u06e8\u06d8\u06e0\u06e8\u06e0\u06da\u06d8\u06d7\u06e6\u06d6\u06dc\u06d9\u06d9\u06e2\u06d7\u06d8\u06d7";
            break;
          }
        case 1305443342:
          {
            String innerState =
                "\u06d8\u06df\u06d6\u06dc\u06e5\u06d9\u06db\u06da\u06dc\u06d8\u06d8\u06e5\u06dc\u06db\u06e2\u06d8\u06d8\u06d9\u06d9\u06e6\u06d8";
            // Only the continue outer cases leave this loop, so the case below is never entered by
            // falling through.
            while (true) {
              switch (innerState.hashCode() ^ 0x68832c8) {
                case -1685633244:
                  {
                    innerState =
                        callback != null
                            ? "\u06ec\u06e2\u06d8\u06d8\u06d8\u06e0\u06e1\u06e2\u06db\u06e6\u06d6\u06e2\u06e2\u06e0\u06df\u06da\u06e1\u06db\u06eb"
                            : "\u06e5\u06e1\u06e0\u06e8\u06ec\u06ec\u06dc\u06df\u06e8\u06dc\u06df\u06e5\u06d8\u06e5\u06eb\u06db\u06e1\u06e0\u06e6\u06e5\u06db\u06dc";
                    break;
                  }
                case -279565816:
                  {
                    state =
                        "\u06e5\u06da\u06e1\u06d8\u06db\u06db\u06e0\u06d9\u06da\u06db\u06e5\u06e1\u06e4\u06eb\u06dc\u06e1\u06d8";
                    continue outer;
                  }
                case 1901815509:
                  {
                    // This is the same state string that the case calling onError moves to, so
                    // both paths continue at one common step.
                    state =
                        "\u06df\u06d7\u06ec\u06e5\u06ec\u06eb\u06ec\u06da\u06e0\u06d9\u06db\u06df\u06db\u06e1\u06df\u06e8\u06d6\u06e5\u06d8";
                    continue outer;
                  }
                case 1917070282:
                  {
                    innerState =
                        "\u06e7\u06e0\u06e8\u06e8\u06e0\u06e8\u06db\u06ec\u06db\u06ec\u06d8\u06dc\u06d8\u06e7\u06d6\u06eb\u06dc\u06dc\u06d8\u06ec\u06d8\u06e5\u06e5\u06db\u06e2";
                    break;
                  }
              }
            }
          }
        case 2126275399:
          {
            state =
                "\u06e4\u06db\u06d8\u06d8\u06e0\u06e8\u06e7\u06d7\u06dc\u06d9\u06d9\u06d8\u06d8\u06d8\u06d7\u06d9\u06d6\u06d9\u06e0\u06d7\u06e8\u06db\u06dc\u06d8\u06df\u06e1\u06e0";
            break;
          }
      }
    }
  }
}
