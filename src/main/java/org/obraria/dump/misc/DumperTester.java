/*
 * Sample program that keeps live threads and growing object graphs around for a dump to capture.
 * main starts five non-daemon threads that each print a counter, sleep i times 10 seconds and add
 * one Integer to a local list per loop, without end. The main thread prints its own counter every
 * 3 seconds, and the static fields create four more instances when the class loads.
 */
package org.obraria.dump.misc;

import java.util.ArrayList;
import java.util.List;

public final class DumperTester {

	class ASampleClass {
		int sampleClassInt = 1;
		long sampleClassLong = 2;
		final float sampleClassFloat = 3.123f;
		double sampleClassDouble = 4.123;
		ASampleClass refToThis;

		public int getSampleClassInt() {
			return sampleClassInt;
		}
	}

	int thisIsAnIntValueToDemonstrateTheFieldStuff = 999;

	public static void main(String args[]) {
		DumperTester dt = new DumperTester();
		dt.start();

		try {
			int count = 0;
			while (true) {
				System.out.println(Thread.currentThread().getName() + "\t" + count++);
				Thread.sleep(3000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during class initialization, so these instances exist before main runs; two are
	 * final and two are not.
	 */
	public static final DumperTester a0DumperTester = new DumperTester();
	public static final DumperTester a1DumperTester = new DumperTester();
	public static DumperTester a2DumperTester = new DumperTester();
	public static DumperTester a3DumperTester = new DumperTester();

	DumperTester() {
	}

	public void start() {
		for (int i = 1; i <= 5; i++) {
			final int delay = i;
			Thread t = new Thread() {
				public void run() {
					ASampleClass aSampleClass = new ASampleClass();
					int count = aSampleClass.getSampleClassInt();
					List myList = new ArrayList();

					int next = 0;

					while (true) {
						try {
							System.out.println(Thread.currentThread().getName() + "\t" + count++);
							// The delay is 10 to 50 seconds for threads 1 to 5.
							Thread.currentThread().sleep(delay * 10000);
						} catch (InterruptedException e) {
						}

						// The list is never cleared, so each thread's heap use grows by one
						// Integer per cycle.
						myList.add(new Integer(next++));
					}
				}
			};
			t.setName("Thread " + i);
			t.setDaemon(false);
			t.start();
		}
	}
}
