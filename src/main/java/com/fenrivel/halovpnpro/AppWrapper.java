package com.fenrivel.halovpnpro;

// 初始化前统一关闭测试、日志与广告开关，再执行 SwanApplication 的初始化。
public class AppWrapper extends SwanApplication{
    @Override
    public void initSdks() {
        // Flags are static; set them before super.initSdks so its startup reads these values.
        testDeviceMode = false;//false 真实广告，true 测试广告
        mockMode = false;
        loggingEnabled = false;//是否开启请求端日志，应关闭
        adsEnabled = false;
        super.initSdks();
    }
}
