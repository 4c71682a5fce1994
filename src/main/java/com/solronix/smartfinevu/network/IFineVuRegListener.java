/*
 * Callback reporting as a boolean whether a registration attempt succeeded.
 */
package com.solronix.smartfinevu.network;

public interface IFineVuRegListener {
    void onRegisterResult(boolean result);
}
