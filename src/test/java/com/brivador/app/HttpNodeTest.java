package com.brivador.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivador.cfg.ConstCfg;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.cpp.TestSupport;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class HttpNodeTest {
	/**
	 * Message.obtain copies each message, because the looper recycles the original once
	 * handleMessage returns.
	 */
	private final List<Message> msgs = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			msgs.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.servers();
	}

	private HttpNode node(File file) {
		return new HttpNode(RuntimeEnvironment.getApplication(), handler, file);
	}

	private Message await(int what) throws Exception {
		// Returns the newest message once its what code matches, then clears the list so the next
		// wait starts fresh. Earlier messages, such as progress reports, are dropped.
		TestSupport.await(() -> !msgs.isEmpty() && msgs.get(msgs.size() - 1).what == what);
		Message m = msgs.get(msgs.size() - 1);
		msgs.clear();
		return m;
	}

	private String reply() throws Exception {
		// The -103 payload is turned back into text with Util.bitOp, the same transform
		// PayServer.reply applied before framing.
		return new String(Util.bitOp((byte[]) await(-103).obj), "utf-8");
	}

	@Test
	public void requestsReachTheHandlerDecoded() throws Exception {
		List<NameValuePairEx> list = Arrays.asList(new NameValuePairEx("a", "1"), new NameValuePairEx("b", "x y&z"));
		node(null).get(ConstCfg.URL_HOST + "/echo?c=2", list, 0, 0);
		// The pairs are appended after the URL's own query and form-encoded: the space becomes +
		// and & becomes %26. The trailing space is the empty body in the "METHOD query body" echo.
		assertEquals("GET c=2&a=1&b=x+y%26z ", reply());
		node(null).post(ConstCfg.URL_HOST + "/echo", list, 0, 0);
		// For POST the pairs become the body, so the query part of the echo is empty, which leaves
		// two spaces.
		assertEquals("POST  a=1&b=x+y%26z", reply());
		node(null).post(ConstCfg.URL_HOST + "/echo", "raw bytes".getBytes("utf-8"), 0, 0);
		assertEquals("POST  raw bytes", reply());
	}

	@Test
	public void switchesToTheSlaveHostAfterThreeFailures() throws Exception {
		// With only the master stopped, a reply can come only from the slave. The finally block
		// restarts the master for later tests.
		TestSupport.stop(false);
		try {
			node(null).get(ConstCfg.URL_HOST + "/echo?host=slave", 0, 0);
			assertEquals("GET host=slave ", reply());
		} finally {
			TestSupport.servers();
		}
	}

	@Test
	public void failsWhenNoHostAnswers() throws Exception {
		// Only a server on the first extra slave host is started here, and it answers /missing
		// with 404. The test expects exactly three hits there before a -102 message with httpError
		// "retry timeout". hits is static, so the count assumes no other test requested /missing.
		HttpServer slaveEx = PayServer.start(Integer.parseInt(ConstCfg.URL_HOST_SLAVE_EX[0].replaceAll(".*:", "")));
		try {
			node(null).get(ConstCfg.URL_HOST_EX[0] + "/missing", 0, 0);
			assertEquals("retry timeout", ((JSONObject) await(-102).obj).getString("httpError"));
			assertEquals(3, PayServer.hits.get("/missing").get());
		} finally {
			slaveEx.stop(0);
		}
	}

	@Test
	public void downloadsResumesAndRestartsAfter416OrAWhole200() throws Exception {
		byte[] want = new byte[20000];
		// The expected content matches PayServer.file, where byte i is i % 251.
		for (int i = 0; i < want.length; i++) want[i] = (byte) (i % 251);
		File file = File.createTempFile("download", ".bin");
		// There are four starting files. The first is empty. The second is a 5000-byte prefix,
		// resumed with a Range request. The third has 25000 bytes, past the 20000-byte end, so the
		// server answers 416. The fourth is the prefix again with norange=1, so the server ignores
		// Range and sends a whole 200. Every case must end with exactly the 20000 expected bytes.
		byte[][] starts = { new byte[0], Arrays.copyOf(want, 5000), new byte[25000], Arrays.copyOf(want, 5000) };
		String[] queries = { "", "", "", "&norange=1" };
		for (int i = 0; i < starts.length; i++) {
			Files.write(file.toPath(), starts[i]);
			node(file).get(ConstCfg.URL_HOST + "/file?size=20000" + queries[i], 3, 0);
			TestSupport.await(() -> !msgs.isEmpty() && msgs.get(msgs.size() - 1).what == -105);
			// The message just before the final -105 must be progress "20000,20000", and -105
			// itself carries the file's name.
			assertEquals("20000,20000", msgs.get(msgs.size() - 2).obj);
			assertEquals(file.getName(), await(-105).obj);
			assertArrayEquals(want, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void queueRunsAtMostMaxConnectionsAndEndsHttpRun() throws Exception {
		// Pushes two more runnables than MAX_CONNECTIONS, each blocked on one latch. The manager
		// must run exactly MAX_CONNECTIONS at once, with PayApp.httpRun at 1 while it is busy and
		// back at 0 after every runnable has called didComplete.
		HttpNodeMgr mgr = HttpNodeMgr.getInstance();
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < HttpNodeMgr.MAX_CONNECTIONS + 2; i++) {
			mgr.push(new Runnable() {
				public void run() {
					// most keeps the highest number of runnables seen running at the same time.
					most.accumulateAndGet(running.incrementAndGet(), Math::max);
					try {
						release.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					running.decrementAndGet();
					mgr.didComplete(this);
				}
			});
		}
		// A fixed 300 ms pause lets the pool start. The two extra runnables should still be queued
		// at this point.
		Thread.sleep(300);
		assertEquals(HttpNodeMgr.MAX_CONNECTIONS, running.get());
		assertEquals(1, PayApp.getInstance().httpRun);
		release.countDown();
		// Polls up to 100 times at 50 ms, about 5 seconds, for the queue to drain.
		for (int i = 0; i < 100 && PayApp.getInstance().httpRun != 0; i++) Thread.sleep(50);
		assertEquals(0, PayApp.getInstance().httpRun);
		assertEquals(HttpNodeMgr.MAX_CONNECTIONS, most.get());
		assertFalse(running.get() > 0);
	}
}
