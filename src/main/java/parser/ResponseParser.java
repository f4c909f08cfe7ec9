package parser;

import android.text.TextUtils;

import app.api.result.ApiResult;
import app.util.GsonUtils;

import com.fenrivel.halovpnpro.http.exception.ServerHttpException;

import network.request.ResponseKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app API's reply envelope {"code": .., "msg": .., "data": ..}: the code goes to
 * result.title (keys.successCode means success; any other code throws ServerHttpException with the
 * message), the data to result.payload, parsed into dataType when one is given, else kept as its
 * JSON text.
 */
public class ResponseParser {

    public ResponseKeys keys = new ResponseKeys();
    public Class dataType;

    public ResponseParser() {
    }

    public ResponseParser(Class dataType) {
        this.dataType = dataType;
    }

    public void setKeys(ResponseKeys keys) {
        this.keys = keys;
    }

    public void fill(String body, ApiResult result) throws ServerHttpException, JSONException {
        if (TextUtils.isEmpty(body)) {
            throw new ServerHttpException("empty response body");
        }
        result.body = body;
        JSONObject json = new JSONObject(body);
        String code = json.has(keys.codeKey) ? json.optString(keys.codeKey) : json.optString(keys.returnCodeKey);
        result.title = code;
        result.reason = json.optString("msg", "");
        if (!keys.successCode.equals(code)) {
            throw new ServerHttpException(code + ":" + result.reason);
        }
        Object data = json.opt(keys.dataKey);
        if (data == null || data == JSONObject.NULL) {
            result.payload = null;
        } else if (dataType != null) {
            result.payload = GsonUtils.fromJson(data.toString(), dataType);
        } else {
            result.payload = data.toString();
        }
    }
}
