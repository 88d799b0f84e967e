/*
 * Drives ThreadPool through its job contract. A result reaches both the Future and its listener.
 * At most two CPU-mode jobs run at once, while jobs switched to network mode stop counting against
 * that limit. Cancelling a queued job skips it, and a throwing job yields null. It also checks how
 * BytesBufferPool buffers grow when filled by readFrom inside a job, and which ones recycle keeps.
 * Latches order the threads, and await fails the test after ten seconds instead of hanging.
 */
package com.selrato.common.task;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selrato.common.data.BytesBufferPool;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
	private final ThreadPool pool = new ThreadPool();

	/**
	 * Turns a timeout or an interruption into a test failure.
	 */
	private static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(10, SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void jobResultReachesFutureAndListener() {
		CountDownLatch heard = new CountDownLatch(1);
		AtomicReference<Future<String>> seen = new AtomicReference<>();
		// The listener must receive the same Future that submit returned.
		Future<String> future = pool.<String>submit(jc -> "done", f -> {
			seen.set(f);
			heard.countDown();
		});
		assertEquals("done", future.get());
		await(heard);
		assertSame(future, seen.get());
		assertTrue(future.isDone());
	}

	@Test
	public void twoCpuJobsAtOnceAndNetworkModeFreesTheCpuPermit() {
		AtomicInteger running = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch twoStarted = new CountDownLatch(2);
		ThreadPool.Job<Integer> cpuJob = jc -> {
			int now = running.incrementAndGet();
			twoStarted.countDown();
			await(release);
			running.decrementAndGet();
			return now;
		};
		// Three jobs block on release; twoStarted proves two run together, and the 200 ms pause
		// gives a third the chance to start and push running to 3. Each job returns the count it
		// saw on starting, so no value above 2 shows the limit held throughout.
		Future<Integer> a = pool.submit(cpuJob), b = pool.submit(cpuJob), c = pool.submit(cpuJob);
		await(twoStarted);
		sleep(200);
		assertEquals(2, running.get());
		release.countDown();
		assertTrue(a.get() <= 2 && b.get() <= 2 && c.get() <= 2);

		// jobs waiting in network mode leave the CPU permits to others
		CountDownLatch hold = new CountDownLatch(1);
		CountDownLatch switched = new CountDownLatch(2);
		ThreadPool.Job<Boolean> netJob = jc -> {
			// Both network jobs hold their threads until hold opens. The new CPU job completing
			// meanwhile shows they no longer hold the CPU permits.
			boolean ok = jc.setMode(ThreadPool.MODE_NETWORK);
			switched.countDown();
			await(hold);
			return ok;
		};
		Future<Boolean> n1 = pool.submit(netJob), n2 = pool.submit(netJob);
		await(switched);
		assertEquals("cpu", pool.<String>submit(jc -> "cpu").get());
		hold.countDown();
		assertTrue(n1.get() && n2.get());
	}

	@Test
	public void cancelSkipsAWaitingJobAndThrowingJobsGiveNull() {
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch busy = new CountDownLatch(2);
		ThreadPool.Job<String> blocker = jc -> {
			busy.countDown();
			await(release);
			return "x";
		};
		// Two blockers fill both CPU slots so the next job has to wait in the queue.
		pool.submit(blocker);
		pool.submit(blocker);
		await(busy);
		AtomicBoolean ran = new AtomicBoolean();
		CountDownLatch heard = new CountDownLatch(1);
		Future<String> waiting = pool.<String>submit(jc -> {
			ran.set(true);
			return "y";
		}, f -> heard.countDown());
		sleep(100);
		// Cancelling while it waits makes get() return null and still calls the listener, and the
		// job body never runs.
		waiting.cancel();
		assertNull(waiting.get());
		await(heard);
		assertFalse(ran.get());
		assertTrue(waiting.isCancelled());
		release.countDown();

		// get returns null rather than rethrowing the job's exception.
		assertNull(pool.<String>submit(jc -> {
			throw new IllegalStateException("boom");
		}).get());

		// a cancel listener set after the cancel is called at once
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		AtomicBoolean toldOfCancel = new AtomicBoolean();
		Future<Boolean> running = pool.<Boolean>submit(jc -> {
			started.countDown();
			await(cancelled);
			// isCancelled reports true inside the job, and the listener set after the cancel has
			// run by the time get returns.
			jc.setCancelListener(() -> toldOfCancel.set(true));
			return jc.isCancelled();
		});
		await(started);
		running.cancel();
		cancelled.countDown();
		assertTrue(running.get());
		assertTrue(toldOfCancel.get());
	}

	@Test
	public void bufferReadInAJobGrowsAndOnlyPlainBuffersGoBack() throws Exception {
		byte[] content = new byte[10000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i % 251);
		}
		File file = File.createTempFile("bytes", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		// A pool that keeps at most one buffer of 8192 bytes. The 10000-byte file forces readFrom
		// to grow the buffer, here to 16384, twice the start.
		BytesBufferPool buffers = new BytesBufferPool(1, 8192);
		BytesBufferPool.BytesBuffer buffer = buffers.get();
		pool.<Void>submit(jc -> {
			try (FileInputStream in = new FileInputStream(file)) {
				buffer.readFrom(jc, in.getFD());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return null;
		}).get();
		assertEquals(10000, buffer.length);
		assertEquals(16384, buffer.data.length);
		assertArrayEquals(content, Arrays.copyOf(buffer.data, buffer.length));

		// a grown buffer is not pooled, nor one past maxCount
		buffers.recycle(buffer);
		BytesBufferPool.BytesBuffer a = buffers.get(), b = buffers.get();
		assertNotSame(buffer, a);
		buffers.recycle(a);
		buffers.recycle(b);
		// With room for one, a is kept and b is dropped, so after a is handed out again a further
		// get gives a new buffer.
		assertSame(a, buffers.get());
		assertNotSame(b, buffers.get());

		// a cancelled job reads nothing
		CountDownLatch started = new CountDownLatch(1);
		Future<Integer> cancelled = pool.<Integer>submit(jc -> {
			started.countDown();
			// Spins until the cancel lands, so readFrom runs on an already cancelled job and must
			// leave length 0.
			while (!jc.isCancelled()) {
				Thread.yield();
			}
			try (FileInputStream in = new FileInputStream(file)) {
				a.readFrom(jc, in.getFD());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return a.length;
		});
		await(started);
		cancelled.cancel();
		assertEquals(Integer.valueOf(0), cancelled.get());
	}
}
