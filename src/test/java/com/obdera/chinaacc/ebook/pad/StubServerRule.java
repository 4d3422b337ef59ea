/*
 * JUnit rule that starts the stub server before each test and stops it afterwards. It also
 * provides a polling helper that lets tests wait for asynchronous work while draining the
 * Robolectric main looper.
 */
package com.obdera.chinaacc.ebook.pad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * 测试用：在本进程内启动替身服务器（memberapi 指向的 127.0.0.1:18080），测试结束后停止
 */
public class StubServerRule extends ExternalResource {

	/**
	 * Public so tests can read the requests the server recorded.
	 */
	public StubServer server;

	@Override
	protected void before() throws Throwable {
		// 端口被别的测试进程占用时等它放开(最多 5 分钟)
		long end = System.currentTimeMillis() + 300000;
		while (server == null) {
			try {
				// Retries every 200 ms on BindException until the deadline passes, then rethrows.
				server = StubServer.start(18080, new File("stubs/server/data"));
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@Override
	protected void after() {
		server.stop();
	}

	/**
	 * 处理主线程消息，直到条件成立；后台线程上的请求在此期间完成，超过 10 秒则失败
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before idling, so a condition that is already true returns at
		// once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("等待超时");
			}
			// Runs callbacks that background work posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
