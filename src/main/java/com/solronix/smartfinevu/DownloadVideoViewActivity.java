/*
 * Activity with no members of its own; all behavior comes from BaseActivity.
 */
package com.solronix.smartfinevu;

public class DownloadVideoViewActivity extends BaseActivity {
}
