/*
 * Sample program that builds a fixed set of objects and then leaves every thread asleep, so
 * successive dumps see an unchanged heap. The constructor starts five non-daemon threads, each
 * creating ten ASampleClass objects in a list and ten in a map keyed 0 to 9, then sleeping for
 * Long.MAX_VALUE. The main thread also sleeps for good.
 */
package org.obraria.dump.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DumperTesterSteadyState {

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
		DumperTesterSteadyState dt = new DumperTesterSteadyState();

		// The outer loop swallows any exception, such as an interrupt, and goes back to sleep.
		for (;;) {
			try {
				int count = 0;
				while (true) {
					System.out.println(Thread.currentThread().getName() + "\tEnters sleep forever.");
					Thread.sleep(Long.MAX_VALUE);
				}
			} catch (Exception e) {
			}
		}
	}

	DumperTesterSteadyState() {
		for (int i = 1; i <= 5; i++) {
			final int delay = i;
			Thread t = new Thread() {
				public void run() {
					ASampleClass aSampleClass = new ASampleClass();
					aSampleClass.getSampleClassInt();

					List myList = new ArrayList();
					Map myMap = new HashMap();

					// Each thread holds 21 ASampleClass instances: one local, ten in the list and
					// ten as map values.
					for (int i = 0; i < 10; ++i) {
						myList.add(new ASampleClass());
						myMap.put(new Integer(i), new ASampleClass());
					}

					try {
						System.out.println(Thread.currentThread().getName() + "\tEnters sleep forever.");
						Thread.currentThread().sleep(Long.MAX_VALUE);
					} catch (InterruptedException e) {
					}
				}
			};
			t.setName("Thread " + i);
			t.setDaemon(false);
			t.start();
		}
	}
}
