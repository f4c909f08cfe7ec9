/*
 * Application class that picks its startup work from the current process name and, in the main
 * process, runs initSdks. initSdks sets up storage, auth, purchase linking, WorkManager, servers,
 * ads, and one shared OkHttp client on the main thread. It then hands off to asyncInit on a
 * background thread, which sets screenStep to 1 and starts the server connect whose InitCallback
 * finishes the flow. The static flags are read during this sequence, so a subclass must set them
 * before calling super.initSdks().
 */
package com.fenrivel.halovpnpro;

import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.elamods;
import com.google.android.gms.ads.RequestConfiguration;
import com.tencent.mmkv.MMKV;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import app.logging.Logger;
import app.network.HostSetting;

import account.UserAuth;

import app.ads.AdManager;
import app.core.ActivityTracker;
import app.remote.RemoteConfigLoader;
import app.servers.SelectedAppsManager;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.AndroidUtils;
import app.util.AppStartup;
import app.util.LanguageUtils;
import app.util.ThreadUtils;
import app.util.VpnAnalytics;

import cookie.AppCookieJar;

import app.ssl.TlsSocketFactory;
import app.ssl.TrustManagers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import network.request.HttpTaskManager;

import events.EventHub;
import handler.RequestEventHandler;
import handler.ResponseEventHandler;

public class SwanApplication extends elamods {
    /**
     * Only gates the AdMob test-device setup in setupAdTestConfig and, with mockMode, feeds
     * isTestMode.
     */
    public static boolean testDeviceMode = false;//false 真实广告，true 测试广告
    public static boolean mockMode = false;
    /**
     * Copied into Logger.enabled at the start of initSdks and checked when the HTTP client is
     * built, so changing it later has no effect until initHttpClient runs again.
     */
    public static boolean loggingEnabled = false;//是否开启请求端日志
    public static boolean adsEnabled = true;
    public static boolean initEnabled = true;
    public static SwanApplication instance;
    public static Context appContext;
    public OkHttpClient httpClient;
    public ActivityTracker lifecycleCallbacks = new ActivityTracker();
    
    /**
     * Static bridge so the anonymous interceptor in initHttpClient can build error responses from
     * an explicit instance.
     */
    public static Response interceptedResponse(SwanApplication swanApplication, Request request, String msg) {
        return swanApplication.buildErrorResponse(request, msg);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static synchronized SwanApplication getInstance() {
        return instance;
    }

    static {
        // Runs once when the class is first loaded, before any instance exists; a missing library
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("androidbridge");
    }
    public static synchronized void setInstance(SwanApplication inst) {
        instance = inst;
    }

    public SwanApplication() {
        super(0);
        // Registering in the constructor makes getInstance() non-null before onCreate and
        // attachBaseContext run.
        setInstance(this);
    }


    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve with the language chosen through
        // LanguageUtils.
        super.attachBaseContext(LanguageUtils.wrapContext(base));
    }

    public void startAsyncInit() {
        ThreadUtils.runInBackground(() -> asyncInit());
    }

    /**
     * Builds a local 400 response that never reaches the network. For example, a call with
     * "Invalid port: 70000" gives a body of "This request has been intercepted due to an error:
     * Invalid port: 70000".
     */
    public final Response buildErrorResponse(Request request, String errorMessage) {
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(400)
                .message(errorMessage)
                .body(ResponseBody.create("This request has been intercepted due to an error: " + errorMessage, MediaType.parse("text/plain")))
                .build();
    }

    public OkHttpClient getHttpClient() {
        // Builds the client lazily if initSdks has not run, as in the :bg or :openvpn processes.
        if (httpClient == null) {
            initHttpClient();
        }
        return httpClient;
    }

    public void initSdks() {
        Logger.enabled = loggingEnabled;
        // Set first so later code can use the static context during the rest of this method.
        appContext = getApplicationContext();
        MMKV.initialize(this);
        UserAuth.getInstance().restoreAuthState();
        UserAuth.getInstance().validateOnStartup(SwanApplication.this);

        // 进程启动时补发待处理的购买验单。
        com.fenrivel.halovpnpro.pay.link.PurchaseLinker.getInstance().onAppResume();
        // 首开归因上报。
        com.fenrivel.halovpnpro.pay.link.HaloPayFirstOpenReporter.getInstance().sendIfNeeded(this);

        // 每次从后台回到前台触发登录态刷新
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            // ProcessLifecycleOwner sends onStart each time the app as a whole comes to the
            // foreground, not for each activity.
            @Override
            public void onStart(LifecycleOwner owner) {
                if (UserAuth.getInstance().isLoggedIn()) {
                    UserAuth.getInstance().forceRefreshToken(getApplicationContext(), 1, refreshed -> {});
                }
                // 前台每次回显都补一次 Link。
                com.fenrivel.halovpnpro.pay.link.PurchaseLinker.getInstance().onAppResume();
            }
        });

        // 配置 WorkManager：指定独立子进程（:bg）
        Configuration bgConfig = new Configuration.Builder()
                .setDefaultProcessName("com.fenrivel.halovpnpro:bg")
                .build();
        // WorkManager may be initialized only once per process, and a second call throws
        // IllegalStateException. The same default process name is used in onCreate's :bg branch,
        // so both processes agree on where workers run.
        WorkManager.initialize(this, bgConfig);
        AppStartup.init(getApplicationContext());
        ServerManager.getInstance().load(getApplicationContext());


        VpnAnalytics.updateUserProperties();
        SessionState.getInstance().refresh();


        AdManager.getInstance().syncAdConfigs();

        // Called eagerly here, so getHttpClient() normally returns this instance without
        // rebuilding it.
        initHttpClient();


        // Register ActivityLifecycleCallbacks
        registerLifecycleCallbacks();

        // Runs last, so the background work starts only after the HTTP client and activity
        // callbacks exist.
        startAsyncInit();
    }

    /**
     * With testDeviceMode and mockMode both false, only the log line runs.
     */
    public final void setupAdTestConfig() {
        Logger.log(ServerManager.class.getSimpleName(), "关闭年龄弹窗");

        // AdMob test devices apply only with testDeviceMode. The LevelPlay block below also runs
        // with mockMode alone.
        if(testDeviceMode) {
            // AdMob: 设置测试设备ID
            List<String> testDeviceIds = Arrays.asList(
                    "6669BCAED902F1D28A89D23AC9BC510D",
                    "d9e866c762fbdaea031a010049000802");
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();
            com.google.android.gms.ads.MobileAds.setRequestConfiguration(configuration);
        }
        // Unity LevelPlay: 开启测试套件
        if (SwanApplication.getInstance().isTestMode()) {
            LevelPlay.setMetaData("is_test_suite", "enable");
            // 设置展示数据监听器
            LevelPlay.addImpressionDataListener(new LevelPlayImpressionDataListener() {
                @Override
                public void onImpressionSuccess(LevelPlayImpressionData impressionData) {
                    if (impressionData != null) {
                        Logger.log("SwanApplication", impressionData.getAllData().toString());
                    }
                }
            });
        }
    }

    public void initHttpClient() {
        // Clears the pending tasks and the handler list before adding the two handlers, so a
        // repeated call leaves exactly two handlers and no earlier tasks.
        HttpTaskManager.getTasks().clear();
        EventHub.getHandlers().clear();
        EventHub.getHandlers().add(new RequestEventHandler());
        EventHub.getHandlers().add(new ResponseEventHandler());

        // Logging interceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Custom interceptor to block requests to invalid ports
        Interceptor portInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url();

                try {
                    // Any IllegalArgumentException raised in the try block, including one from
                    // proceed, is caught below and becomes a 400 response.
                    int port = url.port();

                    // Additional safety check for valid port range (0-65535)
                    if (port < 0 || port > 65535) {
                        String errorMsg = "Invalid port detected: " + port + " in URL: " + url;
                        System.err.println(errorMsg);
                        VpnAnalytics.logError(errorMsg);

                        // Instead of throwing exception, return an error response
                        return interceptedResponse(SwanApplication.this, request,
                                "Invalid port: " + port);
                    }

                    // Pass to the next interceptor
                    return chain.proceed(request.newBuilder()
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .header("appVersion", ServerManager.getInstance().getVersionName())
                            .method(request.method(), request.body())
                            .build());
                } catch (IllegalArgumentException e) {
                    String errorMsg = "IllegalArgumentException intercepted in OkHttp Interceptor: " + e.getMessage();
                    System.err.println(errorMsg);
                    VpnAnalytics.logError(errorMsg);

                    // Handle the exception and return an error response
                    return interceptedResponse(SwanApplication.this, request,
                            e.getMessage());
                }
            }
        };

        // Cookie manager
        AppCookieJar cookieJar = new AppCookieJar(getApplicationContext());

        // The same trust manager goes to both the socket factory and the builder, because OkHttp's
        // sslSocketFactory overload needs the trust manager that matches the factory.
        X509TrustManager x509TrustManager = TrustManagers.create();

        // 401 响应拦截器
        Interceptor authInterceptor = chain -> {
            Request req = chain.request();
            Response resp = chain.proceed(req);
            String host = req.url().host();
            // Only 401 responses from hosts containing this substring notify UserAuth. The
            // response itself is always returned unchanged.
            if (resp.code() == 401 && host != null && host.contains("backend.example")) {
                UserAuth.getInstance().notifySessionKickedByHttp401();
            }
            return resp;
        };

        // Build final client
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(portInterceptor)
                .addInterceptor(authInterceptor)
                .sslSocketFactory(new TlsSocketFactory(x509TrustManager), x509TrustManager)
                .retryOnConnectionFailure(true)
                .cookieJar(cookieJar)
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS);


        if (loggingEnabled) {
            builder.addInterceptor(loggingInterceptor);
        }

        // The builder passes through HostSetting.apply before build, so that call gets the last
        // say on the client's settings.
        httpClient = HostSetting.apply(builder).build();
    }

    public final void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public boolean isTestMode() {
        // True when either flag is set; it decides whether the LevelPlay test suite and impression
        // logging are enabled.
        return testDeviceMode || mockMode;
    }
    /**
     * Runs on a background thread from startAsyncInit. The ad test config is applied before the
     * server connect starts.
     */
    public final void asyncInit() {

        // screenStep goes to 1 here. InitCallback then sets it to 2 on success or 3 on error.
        ServerManager.getInstance().screenStep = 1;
        Logger.log(ServerManager.class.getSimpleName(), "application asynInit发起请求");

        // Setup testing environment if enabled
        setupAdTestConfig();

        RemoteConfigLoader.prefetchRemote();

        // The InitCallback moves screenStep from 1 to 2 or 3 when this connect completes.
        ServerManager.getInstance().connect(true, true, new InitCallback(this));
        SelectedAppsManager.getInstance().init(getApplicationContext());

    }



    @Override
    public void onCreate() {
        super.onCreate();
        String processName = AndroidUtils.getProcessName(this, android.os.Process.myPid());
        Logger.log("SwanApplication", "当前进程：" + processName);
        
        // A null process name is treated as the main process and gets the full initSdks.
        if(processName != null){
            // The :Metrica and :openvpn processes only log and skip all SDK setup, so httpClient
            // stays null there until getHttpClient() is called.
            if(processName.contains(":Metrica")) {
                Logger.log("SwanApplication", "yandex application");
            } else if(processName.contains(":openvpn")) {
                // :openvpn 进程不做初始化
                Logger.log("SwanApplication", "openvpn application");
            } else if(processName.contains(":bg")) {
                // :bg 进程只初始化 WorkManager
                Logger.log("SwanApplication", "bg application");
                WorkManager.initialize(this, new Configuration.Builder()
                        .setDefaultProcessName("com.fenrivel.halovpnpro:bg")
                        .build());
            }else{
                // Any other process name, including the main one, runs the full initialization.
                initSdks();
            }
        } else {
            initSdks();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
