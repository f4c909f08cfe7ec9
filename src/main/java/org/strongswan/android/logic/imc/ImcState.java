package org.strongswan.android.logic.imc;

/**
 * Result of the IMC (endpoint assessment) for the connection: UNKNOWN until assessed; BLOCK means
 * the gateway refused access after assessment.
 */
public enum ImcState {
    UNKNOWN,
    BLOCK
}
