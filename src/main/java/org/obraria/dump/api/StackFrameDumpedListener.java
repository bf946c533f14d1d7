package org.obraria.dump.api;

/**
 * Listener interface for workers who wish to be notified after the
 * processing of a stack frame is complete.
 */
public interface StackFrameDumpedListener {

	/**
	 * Note that the stack frame and local objects have been dumped.
	 */
	public void stackFrameDumped(int threadIndex, int frameIndex);
}
