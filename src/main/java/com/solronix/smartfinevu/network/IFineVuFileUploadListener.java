/*
 * Callback signalled when a file upload completes, with no payload.
 */
package com.solronix.smartfinevu.network;

public interface IFineVuFileUploadListener {
    void onFileUploadComplete();
}
