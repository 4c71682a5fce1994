/*
 * Callback that receives a single boolean result through onRegisterSN_PWResult.
 */
package com.solronix.smartfinevu.network;

public interface IFineVuRegSN_PWListener {
    void onRegisterSN_PWResult(boolean result);
}
