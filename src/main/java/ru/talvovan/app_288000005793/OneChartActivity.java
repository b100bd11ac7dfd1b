/*
 * Keeps a chart id across recreation. onCreate reads it from the restored bundle under
 * "CHART_ID_TAG", defaulting to -1, and saveState writes it back under the same key. The id and
 * lastDate appear only in the debug tag.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {
	
	private int chartId = -1;
	private String chartTag = "";
	private int lastDate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chartId = BundleUtils.getInt(restoreBundle(savedInstanceState), "CHART_ID_TAG", -1);
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		try {
			BundleUtils.putInt(outState, "CHART_ID_TAG", chartId);
		} catch (Exception e) {
		}
	}

	@Override
	public String getDebugTag() {
		return String
				.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
	}
}
