package org.renralor.android.pizzaplacc.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * A queue of background jobs run by a fixed number of worker threads. A job is a Runnable, or a
 * Task whose doInBackground() runs on a worker and whose onPostExecute() then runs on the main
 * thread. The workers can be paused and resumed; quit() stops them and drops waiting jobs.
 */
public class AsyncTaskQueue {

	public static abstract class Task {
		public abstract void doInBackground();

		public abstract void onPostExecute();
	}

	private final LinkedList<Object> tasks = new LinkedList<Object>();
	private final Worker[] workers;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so workers see quit outside the lock.
	 */
	private volatile boolean quit = false;

	/**
	 * @param maxThreads number of worker threads
	 * @param priority   thread priority of the workers, Thread.MIN_PRIORITY to MAX_PRIORITY
	 */
	public AsyncTaskQueue(int maxThreads, int priority) {
		workers = new Worker[maxThreads];
		for (int i = 0; i < maxThreads; i++) {
			workers[i] = new Worker();
			workers[i].setPriority(priority);
			// Daemon threads do not keep the process alive.
			workers[i].setDaemon(true);
		}
	}

	public void start() {
		for (Worker worker : workers) {
			worker.start();
		}
	}

	public void quit() {
		quit = true;
		synchronized (tasks) {
			// Waiting jobs are dropped; a job a worker has already taken still runs to its end.
			tasks.clear();
			tasks.notifyAll();
		}
		for (Worker worker : workers) {
			// Resumed before the interrupt, so a paused worker can go on to the quit check.
			worker.resumeThread();
			worker.interrupt();
		}
	}

	public void suspendExecution() {
		for (Worker worker : workers) {
			worker.suspendThread();
		}
	}

	public void resumeExecution() {
		for (Worker worker : workers) {
			worker.resumeThread();
		}
	}

	public void addNewTask(Runnable task) {
		add(task, false);
	}

	public void addNewTask(Task task) {
		add(task, false);
	}

	/**
	 * Only a Task can go to the head; a Runnable always goes to the end.
	 */
	public void addNewTaskFirst(Task task) {
		add(task, true);
	}

	/**
	 * Moves a job that is still waiting to the head of the queue.
	 */
	public void bringToFront(Task task) {
		synchronized (tasks) {
			// A job a worker has already taken is no longer in the list, so it is left alone.
			if (tasks.remove(task)) {
				tasks.addFirst(task);
			}
		}
	}

	private void add(Object task, boolean first) {
		synchronized (tasks) {
			if (first) {
				tasks.addFirst(task);
			} else {
				tasks.addLast(task);
			}
			// One notify per job wakes one waiting worker for it.
			tasks.notify();
		}
	}

	private class Worker extends SuspendableThread {
		@Override
		public void run() {
			while (!quit) {
				waitIfSuspended();
				Object job;
				synchronized (tasks) {
					// The loop guards against spurious wakeups and the interrupt from quit().
					while (!quit && tasks.isEmpty()) {
						try {
							tasks.wait();
						} catch (InterruptedException e) {
							// quit() interrupts; the loop condition decides
						}
					}
					if (quit) {
						return;
					}
					// Taken under the lock but run outside it, so the other workers can take jobs
					// meanwhile.
					job = tasks.removeFirst();
				}
				try {
					if (job instanceof Task) {
						final Task task = (Task) job;
						task.doInBackground();
						// Posted only after doInBackground returns; if it throws, onPostExecute
						// never runs.
						mainHandler.post(new Runnable() {
							public void run() {
								task.onPostExecute();
							}
						});
					} else {
						((Runnable) job).run();
					}
				} catch (Throwable e) {
					// A failing job is printed, and the worker goes on with the next one.
					e.printStackTrace();
				}
			}
		}
	}
}
