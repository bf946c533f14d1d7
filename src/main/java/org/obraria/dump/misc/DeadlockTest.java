/*
 * Interactive tool that drives a set of worker threads into chosen lock orders so that monitor
 * contention and deadlocks can be produced on demand. Each thread owns a request queue; the GUI's
 * Go button puts an acquire or release Request on the selected thread's queue and notifies it, and
 * the thread blocks in dequeueRequest until one arrives. An acquire enters a synchronized block on
 * the chosen MonitorObject and recurses to handle further requests while holding it, so the
 * monitors a thread holds nest like a stack. A release is accepted only for the innermost held
 * monitor and returns out of its synchronized block; any other release beeps and is ignored.
 */
package org.obraria.dump.misc;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeadlockTest implements ActionListener {
	int threads;
	/**
	 * One queue per thread, indexed by thread number; each queue is also the lock and wait object
	 * for its thread.
	 */
	ArrayList[] queues;
	/**
	 * Monitor count equals thread count, so with two threads there are monitors 0 and 1.
	 */
	Object[] monitors;

	JFrame f;

	JComboBox threadList;
	JComboBox actionList;
	JComboBox monitorList;

	JButton goButton;
	JButton closeButton;

	/**
	 * The optional first argument sets the thread count and defaults to 2; a non-numeric value
	 * prints an error and exits with status 1.
	 */
	public static void main(String args[]) {
		int threads = 2;
		try {
			if (args.length > 0) {
				threads = Integer.parseInt(args[0]);
			}
		} catch (NumberFormatException e) {
			System.err.println("Illegal argument: " + e.getMessage());
			System.exit(1);
		}
		new DeadlockTest(threads);
	}

	public DeadlockTest(int threads) {
		this.threads = threads;

		// Create the lock queues.
		queues = new ArrayList[threads];
		for (int i = 0; i < queues.length; i++) {
			queues[i] = new ArrayList();
		}

		// Create the monitor objects.
		monitors = new Object[threads];
		for (int i = 0; i < monitors.length; i++) {
			monitors[i] = new MonitorObject(i);
		}

		// The threads start before the frame exists but only block on their empty queues; requests
		// come only from actionPerformed, which the buttons created in createGui trigger.
		startThreads();
		createGui();
	}

	void createGui() {
		f = new JFrame("Deadlock test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container cp = f.getContentPane();
		cp.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;

		// GUI: Thread list.
		c.weightx = 1.0;
		cp.add(new JLabel("Thread to operate on:"), c);

		String[] items = new String[threads];
		for (int i = 0; i < threads; i++) {
			items[i] = "Thread " + i;
		}
		threadList = new JComboBox(items);

		c.insets.bottom = 10;
		cp.add(threadList, c);
		c.insets.bottom = 0;

		// GUI: Action list.
		cp.add(new JLabel("Request to make of the thread:"), c);

		// The combo items are indexed by the Request constants, so the selected index is used
		// directly as the request type.
		items = new String[Request.REQUEST_COUNT];
		items[Request.ACQUIRE] = "Acquire the monitor";
		items[Request.RELEASE] = "Release the monitor";
		actionList = new JComboBox(items);

		c.insets.bottom = 10;
		cp.add(actionList, c);
		c.insets.bottom = 0;

		// GUI: Monitor list.
		cp.add(new JLabel("Monitor to operate on:"), c);

		items = new String[threads];
		for (int i = 0; i < threads; i++) {
			items[i] = "Monitor " + i;
		}
		monitorList = new JComboBox(items);

		c.insets.bottom = 10;
		cp.add(monitorList, c);

		// GUI: Buttons.
		JPanel buttonPanel = new JPanel();

		goButton = new JButton("Go");
		goButton.setMnemonic(KeyEvent.VK_G);
		goButton.addActionListener(this);
		buttonPanel.add(goButton);

		closeButton = new JButton("Close");
		closeButton.setMnemonic(KeyEvent.VK_C);
		closeButton.addActionListener(this);
		buttonPanel.add(closeButton);

		c.fill = GridBagConstraints.HORIZONTAL;
		cp.add(buttonPanel, c);

		f.pack();
		f.show();
	}

	public void startThreads() {
		// Start the test threads.
		for (int i = 0; i < threads; i++) {
			final int threadId = i;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					testThread(threadId);
				}
			}, "Test thread " + i);
			thread.start();
		}
	}

	void performMonitorAction(int thread, int action, int monitor) {
		ArrayList queue = queues[thread];
		Object monitorObject = monitors[monitor];

		Request request = new Request();
		request.type = action;
		request.object = monitorObject;

		// Adding and notifying under the queue's lock wakes the thread that is waiting in
		// dequeueRequest on this queue.
		synchronized (queue) {
			queue.add(request);
			queue.notify();
		}
	}

	void testThread(final int threadId) {
		ArrayList queue = queues[threadId];

		processRequestsUntilMonitorReleased(threadId, queue, null);
	}

	/**
	 * monitor is the innermost monitor this call holds, or null at the top level. Example: acquire
	 * monitor 0, acquire monitor 1, then release monitor 0 beeps, because the innermost held
	 * monitor is monitor 1.
	 */
	void processRequestsUntilMonitorReleased(final int threadId, ArrayList queue, Object monitor) {
		for (;;) {
			Request request = dequeueRequest(threadId, queue);
			switch (request.type) {
				case Request.ACQUIRE: {
					Object mon = request.object;
					System.out.println("Thread " + threadId + ": Acquiring monitor \"" + mon + '"');

					synchronized (mon) {
						System.out.println("Thread " + threadId + ": Acquired  monitor \"" + mon + '"');

						// The nested call keeps this lock held until a matching release makes it
						// return.
						processRequestsUntilMonitorReleased(threadId, queue, mon);
					}

					System.out.println("Thread " + threadId + ": Released  monitor \"" + mon + '"');
				}
					break;

				case Request.RELEASE: {
					if (monitor == null || request.object != monitor) {
						f.getToolkit().beep();
						continue;
					}

					// Returning leaves the caller's synchronized block, which releases the
					// monitor.
					return;
				}

				default:
			}
		}
	}

	/**
	 * Waits in a loop so that a wakeup with the queue still empty, or an interrupt, only logs and
	 * waits again, and requests are removed in FIFO order.
	 */
	Request dequeueRequest(final int threadId, ArrayList queue) {
		synchronized (queue) {
			while (queue.isEmpty()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					System.out.println("Thread " + threadId + ": Wait interrupted on thread " + Thread.currentThread().getName());
				}
			}
			return (Request) queue.remove(0);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == closeButton) {
			System.exit(0);
		}

		int thread = threadList.getSelectedIndex();
		int action = actionList.getSelectedIndex();
		int monitor = monitorList.getSelectedIndex();

		// An index of -1 means that a combo box has no selection.
		if (thread == -1 || action == -1 || monitor == -1) {
			return;
		}

		performMonitorAction(thread, action, monitor);
	}

	class Request {
		final static int ACQUIRE = 0;
		final static int RELEASE = 1;
		final static int REQUEST_COUNT = 2;

		int type;
		Object object;
	}

	/**
	 * toString supplies the monitor name shown in the log lines.
	 */
	class MonitorObject {
		int monitorId;

		MonitorObject(int id) {
			monitorId = id;
		}

		public String toString() {
			return "monitor " + monitorId;
		}
	}
}
