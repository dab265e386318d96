/*
 * Sends an integer command with an optional payload to every registered listener synchronously, in
 * registration order. A listener added twice is called twice per tick.
 */
package com.evvalor.tools;

import java.util.ArrayList;
import java.util.List;

public class EventBus {

	public interface EventBusListener {
		public void tick(int command, Object obj);
	}

	private List<EventBusListener> list = new ArrayList<EventBusListener>();

	public void addListener(EventBusListener v) {
		this.list.add(v);
	}

	public void removeListener(EventBusListener v) {
		this.list.remove(v);
	}

	public void tick(int command, Object obj) {
		for (EventBusListener v : list) {
			v.tick(command, obj);
		}
	}
}
