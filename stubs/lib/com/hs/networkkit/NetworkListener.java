// Stand-in for the outside library com.hs.networkkit: receives the reply text of a request.
package com.hs.networkkit;

public interface NetworkListener {

	public void onFinish_NetWork(String result, String listenerName);
}
