/*
 * Callback interface reporting an AdapterView selection with its position and row id.
 */
package com.solronix.smartfinevu.view;

import android.view.View;
import android.widget.AdapterView;

public interface OnDataSelectionListener {
	public void onDataSelected(AdapterView parent, View v, int position, long id);
}
