/*
 * Processing callback that opens a prepared Intent once processing ends with the result "Success".
 * It ignores every kind of progress report. Each finish overload funnels into the single-string
 * version, and only that version decides whether the activity starts.
 */
package com.beltevik.lansator;

import android.content.Intent;
import android.graphics.Bitmap;

import com.beltevik.lansator.log.LogIndicatorType;

import beltevik.vislib.VisualizationMeshStorage;

class TabActivity$11 implements ProcessingCallback {
	final TabActivity tabActivity;
	final Intent intent;

	TabActivity$11(final TabActivity tabActivity, final Intent intent) {
		this.tabActivity = tabActivity;
		this.intent = intent;
	}

	public void onProgress(final int n, final int n2) {
	}

	public void onProgress(final int n, final int n2, final String s) {
	}

	public void onProgress(final int n, final int n2, final String s, final Bitmap bitmap, final VisualizationMeshStorage visualizationMeshStorage, final int n3) {
	}

	@Override
	public void onProcessingFinished(final String s) {
		// The match is exact and case-sensitive, so "success" or "Success." starts nothing, and no
		// failure is shown.
		if (s.equals("Success")) {
			tabActivity.startActivity(intent);
		}
	}
	
	@Override
    public void onProcessingFinished(final String s, final int n) {
        onProcessingFinished(s);
    }
	
	@Override
	public void onProcessingFinished(String filename, String processorLog) {
		// The processor output is logged under "AppEvent" before the finish check, so it is
		// recorded even when no activity starts.
		DLog.d("AppEvent", LogIndicatorType.FY_LANSATOR_PROCESSED.getMessage() + processorLog);
		
		onProcessingFinished(filename);
	}
}
