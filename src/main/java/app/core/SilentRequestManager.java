/*
 * Runs background server-list requests with a short retry chain, all timed through one Handler so
 * reset can cancel them. scheduleRequest asks ServerRepository for cached servers; a null result
 * leads to a request. sendSilentRequest raises requestCount and calls connectWithPorts. Success
 * zeroes the count; the first and second failures schedule scheduleRequest again after 10 s and 60
 * s, and the third ends the chain.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import app.servers.ServerManager;
import app.util.ServerRepository;

import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;

import app.logging.Logger;

import java.util.List;

public class SilentRequestManager {

    public int requestCount = 0;
    /**
     * Created with the no-argument Handler constructor, which binds to the Looper of the
     * constructing thread, so this object must be built on a thread that has one.
     */
    public RequestHandler handler = new RequestHandler();

    public void reset() {
        Logger.debug(ServerManager.class.getSimpleName(),"静默数据清空");
        requestCount = 0;
        // A null token removes every pending callback and message on this handler.
        this.handler.removeCallbacksAndMessages(null);
    }

    public static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public void scheduleRequest() {
        ServerRepository.fetchCachedServers(432000000L, this::handleServerResult);
    }

    public final void handleServerResult(FirebaseServerResult result) {
        // A non-null result triggers nothing here.
        if (result == null) {
            // Trace: count 0 waits 10 s then sends (count 1); a failure waits 10 s and rechecks, a
            // null result sends at once (count 2); a failure waits 60 s, sends (count 3), and a
            // third failure stops.
            if (requestCount == 0) {
                Logger.debug(ServerManager.class.getSimpleName(),"第一次延迟10s执行静默请求");
                this.handler.postDelayed(new RetryTask(this), 10 * 1000);
            } else {
                sendSilentRequest();
            }
        }
    }

    public final void sendSilentRequest() {
        requestCount++;
        Logger.debug(ServerManager.class.getSimpleName(),"静默请求普通接口,第" + requestCount + "次");
        ServerManager.getInstance().connectWithPorts(0, 2, false,true, true, new ServerManager.ServerCallback() {
                    @Override
                    public void onServersLoaded(List newServers) {
                        // Zeroing here lets a later chain start again with the 10 s first delay.
                        requestCount = 0;
                        Logger.debug(ServerManager.class.getSimpleName(),"静默请求成功");
                    }

                    @Override
                    public void onError(String msg) {
                        if (requestCount == 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleRequest();
                                }
                            }, 10 * 1000);
                        } else if (requestCount == 2) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleRequest();
                                }
                            }, 60 * 1000);
                        } else {
                            Logger.debug(ServerManager.class.getSimpleName(),"静默请求失败，不再进行请求");
                        }
                    }
                }
        );
    }
}
