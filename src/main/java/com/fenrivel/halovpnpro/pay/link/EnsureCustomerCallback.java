/*
 * Handles the reply to the ensure-customer request PurchaseLinker sends for a signed-in subject. A
 * 200 or 201 clears the stored pending subject and the retry counter. A 404 marks the subject
 * pending and asks the linker for a delayed retry. A network failure only marks it pending, so the
 * next app resume retries it, and other codes are only logged.
 */
package com.fenrivel.halovpnpro.pay.link;

import app.logging.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EnsureCustomerCallback implements Callback {

    private static final String TAG = "HaloPayLink";

    private final PurchaseLinker linker;
    private final String sub;

    EnsureCustomerCallback(PurchaseLinker linker, String sub) {
        this.linker = linker;
        this.sub = sub;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.log(TAG, "callEnsureCustomer: 网络失败: " + e.getMessage());
        linker.saveEnsurePending(sub);
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        // Only the status code is needed, so the response is closed at once.
        response.close();
        if (code == 200 || code == 201) {
            Logger.log(TAG, "callEnsureCustomer: 成功 (" + code + ")");
            linker.clearEnsurePending();
            linker.ensureRetries = 0;
        } else if (code == 404) {
            Logger.log(TAG, "callEnsureCustomer: 404，标记待重试");
            linker.saveEnsurePending(sub);
            linker.scheduleEnsureRetry(sub);
        } else {
            Logger.log(TAG, "callEnsureCustomer: 响应 code=" + code);
        }
    }
}
