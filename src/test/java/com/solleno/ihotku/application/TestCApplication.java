/*
 * Before CApplication's own onCreate runs, creates BluetoothLeService and NotificationService
 * through Robolectric and registers each one's binder with the shadow application, so a later
 * bindService for either class gets that binder.
 */
package com.solleno.ihotku.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.solleno.ihotku.bluetooth.BluetoothLeService;
import com.solleno.ihotku.broadcast.NotificationService;

import org.robolectric.Robolectric;

/**
 * The host's part of CApplication: Android binds the app's own services, Robolectric is told to.
 */
public class TestCApplication extends CApplication {
	@Override
	public void onCreate() {
		bind(Robolectric.buildService(BluetoothLeService.class).create().get());
		bind(Robolectric.buildService(NotificationService.class).create().get());
		// Runs after both binders are registered, so binds made while the application starts can
		// find them.
		super.onCreate();
	}

	private void bind(Service service) {
		Intent intent = new Intent(this, service.getClass());
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}
}
