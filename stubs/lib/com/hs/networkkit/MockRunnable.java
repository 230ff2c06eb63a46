// Stand-in for the outside library com.hs.networkkit: a task that IMCore runs on a worker thread.
package com.hs.networkkit;

public interface MockRunnable {

	public void run() throws Exception;

	public void timeoutCallback();
}
