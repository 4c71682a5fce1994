/*
 * Callback that receives a file list delivered as an org.json JSONObject.
 */
package com.solronix.smartfinevu.network;

import org.json.JSONObject;

public interface IFineVuFileListListener {
    void onFileList(JSONObject fileList);
}
