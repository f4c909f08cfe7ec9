/*
 * Builds errors in the GMA domain. Each factory pairs one GMAEvent with a message and passes extra
 * params to the l_2 base. Factories that take h8.c_2 metadata pass its c() and d() values and then
 * the message, the same order in which f passes placement id, query id and message.
 */
package com.unity3d.scar.adapter.common;

public class b_2 extends l_2 {
    public b_2(GMAEvent gmaEvent, String message, Object... params) {
        super(gmaEvent, message, params);
    }

    public b_2(GMAEvent gmaEvent, Object... params) {
        super(gmaEvent, (String) null, params);
    }

    public static b_2 a(h8.c_2 metadata) {
        String message = String.format("Cannot show ad that is not loaded for placement %s", metadata.c());
        return new b_2(GMAEvent.AD_NOT_LOADED_ERROR, message, metadata.c(), metadata.d(), message);
    }

    public static b_2 b(String message) {
        // Unlike the other factories, this one passes no params, while e passes only the message.
        return new b_2(GMAEvent.SCAR_UNSUPPORTED, message, new Object[0]);
    }

    public static b_2 c(h8.c_2 metadata, String message) {
        return new b_2(GMAEvent.INTERNAL_LOAD_ERROR, message, metadata.c(), metadata.d(), message);
    }

    public static b_2 d(h8.c_2 metadata, String message) {
        return new b_2(GMAEvent.INTERNAL_SHOW_ERROR, message, metadata.c(), metadata.d(), message);
    }

    public static b_2 e(String message) {
        return new b_2(GMAEvent.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static b_2 f(String placementId, String queryId, String message) {
        return new b_2(GMAEvent.NO_AD_ERROR, message, placementId, queryId, message);
    }

    @Override
    public String getDomain() {
        return "GMA";
    }
}
