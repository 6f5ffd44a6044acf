package cn.org.ralrivel.util;

import java.util.LinkedList;

/** A FIFO of at most capacity items: adding to a full queue drops the oldest. */
public class FixQueue<T> {

	private final LinkedList<T> list = new LinkedList<T>();
	private final int capacity;
	private final String name;

	public FixQueue(int capacity, String name) {
		this.capacity = capacity;
		this.name = name;
	}

	public synchronized void addBack(T item) {
		if (list.size() >= capacity)
			list.removeFirst();
		list.addLast(item);
	}

	public synchronized T popFront() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized int getSize() {
		return list.size();
	}

	public String toString() {
		return name + list;
	}
}
