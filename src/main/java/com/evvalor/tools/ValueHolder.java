/*
 * Wraps one value of type T, which set replaces and get returns.
 */
package com.evvalor.tools;

public class ValueHolder<T> {
	private T value=null;
	public ValueHolder(T inital){
		value=inital;
	}
	public void set(T v){
		value=v;
	}
	public T get(){
		return value;
	}
}
