/*
 * Routes each broadcast action to the listeners registered for it through one shared instance. The
 * first listener for an action creates an ActionReceiver and registers it on the stored context
 * with a filter for that action. Later listeners for the same action only join that receiver's
 * list. Removing a listener unregisters every receiver that is left with no listeners. setup must
 * run before any registration, because registering calls into the stored context.
 */
package com.mx.melberio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the broadcasts of an action to the listeners registered for it: one receiver on the
 * context for each action, registered while it has listeners.
 */
class BroadcastDispatcher {

	interface BroadcastListener {
		void onReceiveAction(Context context, Intent intent);
	}

	private static BroadcastDispatcher sInstance = null;

	private Context mContext = null;
	private final Map<String, ActionReceiver> mReceivers = new HashMap<String, ActionReceiver>();

	static synchronized BroadcastDispatcher getInstance() {
		if (sInstance == null) {
			sInstance = new BroadcastDispatcher();
		}
		return sInstance;
	}

	/**
	 * A context other than the stored one empties the action map, so the next registration of any
	 * action creates and registers a fresh receiver on the new context.
	 */
	synchronized void setup(Context context) {
		if (mContext != context) {
			mReceivers.clear();
		}
		mContext = context;
	}

	synchronized void registerBroadcastListener(String action, BroadcastListener listener) {
		ActionReceiver receiver = mReceivers.get(action);
		if (receiver == null) {
			receiver = new ActionReceiver();
			mReceivers.put(action, receiver);
			receiver.mListeners.add(listener);
			mContext.registerReceiver(receiver, new IntentFilter(action));
		} else {
			// addIfAbsent keeps a listener that registers the same action twice from being called
			// twice for one broadcast.
			receiver.mListeners.addIfAbsent(listener);
		}
	}

	/**
	 * The listener is removed from every action's list, so one call detaches it from all the
	 * actions it joined.
	 */
	synchronized void unRegisterListener(BroadcastListener listener) {
		Iterator<ActionReceiver> it = mReceivers.values().iterator();
		while (it.hasNext()) {
			ActionReceiver receiver = it.next();
			receiver.mListeners.remove(listener);
			if (receiver.mListeners.isEmpty()) {
				// Removing through the iterator keeps the HashMap iteration valid while the
				// emptied action is dropped.
				it.remove();
				mContext.unregisterReceiver(receiver);
			}
		}
	}

	private static class ActionReceiver extends BroadcastReceiver {
		/**
		 * A copy-on-write list lets onReceive iterate while listeners are added or removed under
		 * the dispatcher's lock, with no ConcurrentModificationException.
		 */
		final CopyOnWriteArrayList<BroadcastListener> mListeners = new CopyOnWriteArrayList<BroadcastListener>();

		@Override
		public void onReceive(Context context, Intent intent) {
			for (BroadcastListener listener : mListeners) {
				listener.onReceiveAction(context, intent);
			}
		}
	}
}
