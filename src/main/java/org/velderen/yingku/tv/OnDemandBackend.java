/*
 * Runs an external process only while it is wanted. start records the request and, on the single
 * worker thread, ends any earlier child before launching; a waiter thread reports an unexpected
 * exit, and stop or the idle timer ends the run. Flags and generation change only under the object
 * lock, while launching and terminating happen on the worker, so start and stop return without
 * waiting on the process.
 */
package org.velderen.yingku.tv;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns at most one bundled backend process and an independent idle timer. Multiple callers are
 * coalesced: only the first caller for a generation launches the process, and every stop bumps
 * the generation so late callers cannot resurrect service ownership.
 */
final class OnDemandBackend {
	interface Factory { Process launch() throws Exception; }
	interface Listener { void failed(String message); void stopped(); }

	private final long idleMillis;
	private final boolean canForce;
	private final ExecutorService worker;
	private final ScheduledExecutorService timer;
	/**
	 * Written by the worker without the lock and read by other threads.
	 */
	private volatile Process child;
	private ScheduledFuture<?> idle;
	private boolean requested;
	private boolean visible;
	private long generation;
	private Listener listener;

	OnDemandBackend(long idleMillis, boolean canForce) {
		this.idleMillis = idleMillis;
		this.canForce = canForce;
		// One worker thread runs launch and termination in submission order, so a stop's
		// termination follows any pending launch.
		worker = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "Yingku-backend-owner");
			t.setDaemon(true);
			return t;
		});
		timer = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread t = new Thread(task, "Yingku-backend-idle");
			t.setDaemon(true);
			return t;
		});
	}

	synchronized boolean requested() { return requested; }
	synchronized long generation() { return generation; }

	synchronized void visible(boolean value) {
		visible = value;
		if (value) cancelIdle(); else armIdle();
	}

	private void cancelIdle() {
		if (idle != null) {
			idle.cancel(false);
			idle = null;
		}
	}

	private void armIdle() {
		// Captures the generation so a timer left from an older run cannot stop a newer one.
		if (visible || !requested || idle != null) return;
		long observed = generation;
		idle = timer.schedule(() -> {
			synchronized (this) {
				if (!visible && requested && generation == observed) stop();
			}
		}, idleMillis, TimeUnit.MILLISECONDS);
	}

	synchronized void start(Factory factory, Listener callback) {
		if (requested) return;
		requested = true;
		listener = callback;
		// A stop during launch bumps generation past mine, so the rechecks below discard the task
		// or kill its fresh child.
		long mine = ++generation;
		armIdle();
		worker.execute(() -> {
			try {
				terminateChild();
				synchronized (this) {
					if (!requested || generation != mine) return;
				}
				Process launched = factory.launch();
				child = launched;
				boolean stale;
				synchronized (this) {
					stale = !requested || generation != mine;
				}
				if (stale) {
					terminateChild();
					return;
				}
				Thread waiter = new Thread(() -> {
					try {
						int code = launched.waitFor();
						boolean notify;
						synchronized (OnDemandBackend.this) {
							// An exit after stop finds requested false, so only unexpected exits
							// are reported.
							notify = child == launched && requested && generation == mine;
							if (notify) { requested = false; cancelIdle(); }
						}
						if (notify) {
							callback.failed("本机服务已退出，请重试（" + code + "）");
							callback.stopped();
						}
					} catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
				}, "Yingku-backend-exit");
				waiter.setDaemon(true);
				waiter.start();
			} catch (Exception e) {
				synchronized (this) {
					// A newer start or stop owns the state now, so this failure is dropped.
					if (generation != mine) return;
					requested = false;
					cancelIdle();
				}
				callback.failed(e instanceof IOException && e.getMessage() != null ? e.getMessage() : "本机服务暂时无法启动，请重试");
				callback.stopped();
			}
		});
	}

	/**
	 * A caller holding an old token cannot stop a later run.
	 */
	synchronized void stop(long expected) { if (generation == expected) stop(); }

	synchronized void stop() {
		requested = false;
		generation++;
		cancelIdle();
		Listener callback = listener;
		worker.execute(() -> {
			try { terminateChild(); }
			catch (Exception e) {
				if (callback != null) callback.failed("本机服务停止较慢，请重新打开LibreTV");
			}
			// stopped is reported even when termination timed out.
			if (callback != null) callback.stopped();
		});
	}

	private static boolean exited(Process process) {
		try { process.exitValue(); return true; }
		catch (IllegalThreadStateException e) { return false; }
	}

	private void terminateChild() throws Exception {
		Process p = child;
		if (p == null) return;
		p.destroy();
		// Polls every 20 ms for up to 2 s after destroy, then, when canForce, 2 s more after
		// destroyForcibly; a survivor raises IOException and stays in child for the next attempt.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
		while (!exited(p) && System.nanoTime() < deadline) Thread.sleep(20);
		if (!exited(p) && canForce) {
			p.destroyForcibly();
			long forceDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
			while (!exited(p) && System.nanoTime() < forceDeadline) Thread.sleep(20);
		}
		if (!exited(p)) {
			throw new IOException("本机服务停止较慢，请稍后重试");
		}
		child = null;
	}
}
