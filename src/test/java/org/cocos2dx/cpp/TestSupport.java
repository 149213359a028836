package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.inf.ref.google.EntryEx;
import com.android.inf.ref.wvp.WVPEntryEx;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/** Shared by the tests: the pay server stand-in, the app's start, the game stand-in's output. */
public final class TestSupport {
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	private static HttpServer master, slave;

	static {
		final PrintStream orig = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				orig.write(b);
				synchronized (OUT) {
					OUT.write(b);
				}
			}
		}, true));
	}

	/** The pay server stand-in on URL_HOST and URL_HOST_SLAVE. */
	public static synchronized void servers() throws IOException {
		if (master == null) master = PayServer.start(18080);
		if (slave == null) slave = PayServer.start(18081);
	}

	public static synchronized void stop(boolean slaveToo) {
		master.stop(0);
		master = null;
		if (slaveToo) {
			slave.stop(0);
			slave = null;
		}
	}

	/** AppActivity started as Android starts it: the manifest's launcher intent. */
	public static AppActivity launch() {
		EntryEx.mEntry = null;
		WVPEntryEx.mEntry = null;
		synchronized (OUT) {
			OUT.reset();
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
	}

	/** What the game stand-in and the rest printed since launch(). */
	public static String printed() {
		synchronized (OUT) {
			return OUT.toString();
		}
	}

	/** Runs the main looper until cond holds; 30 s at most. */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Traps System.exit: the status is kept and a SecurityException thrown instead. */
	public static class ExitTrap extends SecurityManager {
		public Integer status;

		public void checkExit(int s) {
			status = s;
			throw new SecurityException("exit " + s);
		}

		public void checkPermission(Permission p) {
		}
	}
}
