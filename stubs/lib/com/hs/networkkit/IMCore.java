// Stand-in for the outside library com.hs.networkkit: runs request tasks on worker threads.
package com.hs.networkkit;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMCore implements IIMCore {

	private static IMCore instance = null;

	private final Context context;

	private final Set<NetworkListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<NetworkListener, Boolean>());

	private final IProtocol protocol = new IProtocol();

	private final ExecutorService pool = Executors.newCachedThreadPool();

	private IMCore(Context context) {
		this.context = context;
	}

	public static synchronized IMCore getInstance(Context context) {
		if (instance == null) {
			instance = new IMCore(context);
		}
		return instance;
	}

	/** Runs the task on a worker thread; every task runs, whatever its name. */
	public void put(Object group, String name, int priority, final MockRunnable task, boolean async) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public Set<NetworkListener> getListeners(NetworkListener l) {
		if (l != null) {
			listeners.add(l);
		}
		return listeners;
	}

	@Override
	public String getAuthKey() {
		return "";
	}

	@Override
	public IProtocol getProtocol() {
		return protocol;
	}

	@Override
	public Context getContext() {
		return context;
	}
}
