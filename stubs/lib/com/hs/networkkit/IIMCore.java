// Stand-in for the outside library com.hs.networkkit: what a task needs from the core.
package com.hs.networkkit;

import android.content.Context;

import java.util.Set;

public interface IIMCore {

	/** Registers l (when not null) and returns the listener set. */
	public Set<NetworkListener> getListeners(NetworkListener l);

	public String getAuthKey();

	public IProtocol getProtocol();

	public Context getContext();
}
