/*
 * Launches AppActivity through the manifest's launcher intent and checks its start-up effects and
 * its exit messages. ExitTrap turns System.exit into a SecurityException that records the status,
 * so the test process survives.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.brivador.app.PayCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Test
	public void startsFromManifestAndServesClipboard() {
		AppActivity act = TestSupport.launch();
		assertSame(act, AppActivity.mInstance);
		// Launching must register both module names in PayCfg.thdModules and print the
		// appEnterFore call.
		assertTrue(PayCfg.thdModules.contains("googlepay20180402") && PayCfg.thdModules.contains("wvp2"));
		assertTrue(TestSupport.printed().contains("JavaCallCpp.appEnterFore()"));
		CppCallJava.copyToClipboard("code-123");
		// The main looper is idled so any work queued by copyToClipboard has run before the clip
		// is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void exitMessagesEndTheProcess() {
		TestSupport.ExitTrap trap = new TestSupport.ExitTrap();
		System.setSecurityManager(trap);
		try {
			// Messages 257 and 258 must each exit with status 0 and finish the activity. Each gets
			// a fresh launch and a cleared status.
			for (int what : new int[] { 257, 258 }) {
				AppActivity act = TestSupport.launch();
				trap.status = null;
				act.getActivityHandler().sendEmptyMessage(what);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				assertEquals(Integer.valueOf(0), trap.status);
				assertTrue(act.isFinishing());
			}
		} finally {
			// Removing the trap restores the normal System.exit for later tests.
			System.setSecurityManager(null);
		}
	}
}
