/*
 * Starts the mail application as a MIDlet: the constructor runs an AppController on a
 * maximum-priority thread, sleeps for the controller's delay, then launches the app once under a
 * shared lock. startApp waits on that lock until the launch has happened and then begins the
 * Navigator, while pause and destroy are forwarded to the Navigator.
 */
package com.oz.mobile.email.application;

import emailapp.core.AppController;
import emailapp.core.Navigator;
import emailapp.ui2.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MobileClient extends MIDlet {
	private static Object lock = new Object();
	private static boolean started = false;
	public MobileClient() {
		Navigator.midlet = this;
		ScreenManager.setMidlet(this);

		AppController splash = new AppController(Display.getDisplay(this));
		splash.init();

		AppController.thread = new Thread(splash);
		AppController.thread.setPriority(Thread.MAX_PRIORITY);
		AppController.thread.start();

		try {
			Thread.sleep(AppController.getDelay());
		} catch(InterruptedException e) {
			e.printStackTrace();
		}

		synchronized (lock) {
			if (!started) {
				AppController.launch(Display.getDisplay(this), this);
				started = true;
			}

			// Wakes a startApp call that is already waiting; if startApp comes later, the started
			// flag makes it skip waiting.
			lock.notify();
		}
	}

	protected void startApp() {
		// Wait until the constructor has launched the application
		synchronized (lock) {
			if (!started) {
				try {
					lock.wait();
				} catch (InterruptedException ex) { }
			}
		}
		if (!Navigator.instance.isRunning()) {
			Navigator.instance.begin();
		}
    }

    protected void pauseApp()  {
    	Navigator.instance.pause();
    }

    public void destroyApp(boolean notfc) {
    	Navigator.instance.destroy();
	}
}
