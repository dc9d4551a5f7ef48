/*
 * Volley listener that shows a short success toast, using the application as context; the reply
 * body is never read.
 */
package com.beltevik.lansator;

import android.widget.Toast;

import com.android.volley.Response.Listener;
import com.beltevik.lansator.AppController;

final class TabActivity$27 implements Listener<String> {
	@Override
	public void onResponse(String response) {
		final AppController instance = AppController.getInstance();
		Toast.makeText(instance, instance.getResources().getString(R.string.gallery_modified_success), Toast.LENGTH_SHORT).show();
	}
}
