/*
 * Builds new, resized copies of int, boolean and object arrays, and offers a linear search and a
 * bracketed debug string. drop removes one slot. expand grows an array by a given count, leaving
 * default values at the tail. append is expand by one followed by writing the new last slot. Most
 * variants catch any exception, log its class and return the input array itself. The boolean drop
 * lets its exceptions through.
 */
package com.evvalor.tools;

import android.util.Log;

import java.lang.reflect.Array;

public class ArrayUtils {

	/**
	 * Example: {4,7,9} with idx 1 gives {4,9}. An idx outside the array overflows result on the
	 * last copy, so the original array is returned. Arrays of length 0 or 1 always give an empty
	 * array.
	 */
	public static int[] drop(int[] arr, int idx) {
		int newlen = arr.length - 1;
		int[] result;
		try {
			if (newlen > 0) {
				result = new int[newlen];
				int j = 0;
				for (int i = 0; i < arr.length; i++) {
					if (i != idx) {
						result[j] = arr[i];
						j++;
					}
				}
			} else {
				result = new int[0];
			}
		} catch (Exception e) {
			Log.e("+++", "Error ArrayUtils.drop() " + e.getClass().getName());
			result = arr;
		}
		
		return result;
	}

	/**
	 * Returns a copy without the element at idx, which must be in range.
	 */
	public static boolean[] drop(boolean[] arr, int idx) {
		boolean[] result = new boolean[arr.length - 1];
		for (int i = 0, j = 0; i < arr.length; i++)
			if (i != idx) result[j++] = arr[i];
		return result;
	}

	/**
	 * Array.newInstance uses the input's runtime component type, so a String[] yields a String[]
	 * and the final cast to T[] holds.
	 */
	public static <T> T[] drop(T[] arr, int idx) {
		int newlen = arr.length - 1;
		Object[] result;
		try {
			if (newlen > 0) {
				result = (Object[]) Array.newInstance(arr.getClass()
						.getComponentType(), newlen);
				int j = 0;
				for (int i = 0; i < arr.length; i++) {
					if (i != idx) {
						result[j] = arr[i];
						j++;
					}
				}
			} else {
				result = (Object[]) Array.newInstance(arr.getClass()
						.getComponentType(), 0);
			}
		} catch (Exception e) {
			Log.e("+++", "Error ArrayUtils.drop() " + e.getClass().getName());
			result = arr;
		}
		return (T[]) result;
	}
	
	/**
	 * Example: {1,2} with add 2 gives {1,2,0,0}. A negative add makes the allocation or the copy
	 * fail, so the original array comes back.
	 */
	public static int[] expand(int[] arr, int add) {
		int newlen = arr.length + add;
		int[] result;
		try {
			result = new int[newlen];
			System.arraycopy(arr, 0, result, 0, arr.length);
		} catch(Exception e) {
			Log.e("+++", "Error ArrayUtils.expand() " + e.getClass().getName());
			result = arr;
		}
		return result;
	}
	
	public static boolean[] expand(boolean[] arr, int add) {
		int newlen = arr.length + add;
		boolean[] result;
		try {
			result = new boolean[newlen];
			System.arraycopy(arr, 0, result, 0, arr.length);
		} catch(Exception e) {
			Log.e("+++", "Error ArrayUtils.expand() " + e.getClass().getName());
			result = arr;
		}
		return result;
	}

	/**
	 * The new array keeps the input's runtime component type. Added slots start as null.
	 */
	public static <T> T[] expand(T[] arr, int add) {
		int newlen = arr.length + add;
		Object[] result;
		try {
			result = (Object[]) Array.newInstance(arr.getClass()
					.getComponentType(), newlen);
			System.arraycopy(arr, 0, result, 0, arr.length);
		} catch (Exception e) {
			Log.e("+++", "Error ArrayUtils.expand() " + e.getClass().getName());
			result = arr;
		}
		
		return (T[]) result;
	}

	public static int[] append(int[] arr, int add) {
		int len = arr.length;
		int[] result = expand(arr, 1);
		result[len] = add;
		return result;
	}
	
	public static boolean[] append(boolean[] arr, boolean add) {
		int len = arr.length;
		boolean[] result = expand(arr, 1);
		result[len] = add;
		return result;
	}

	/**
	 * add must fit the array's runtime component type. Otherwise the store throws
	 * ArrayStoreException, which is not caught here.
	 */
	public static <T> T[] append(T[] arr, T add) {
		int len = arr.length;
		Object[] result = expand(arr, 1);
		result[len] = add;
		return (T[]) result;
	}

	/**
	 * Returns the first matching index, or -1 when the value is absent or ids is empty.
	 */
	public static int indexOf(int one, int[] ids) {
		int i;
		for (i = 0; i < ids.length; i++) {
			if (ids[i] == one) {
				return i;
			}
		}
		return -1;
	}

	public static <T> int indexOf(T one, T[] ids) {
		int i;
		for (i = 0; i < ids.length; i++) {
			// The identity test lets a null one match a null slot; other null slots are skipped.
			if (ids[i] == one || (ids[i] != null && ids[i].equals(one))) {
				return i;
			}
		}
		return -1;
	}
	
	public static String showArray(boolean[] arr) {
		StringBuilder b = new StringBuilder();
		b.append("[");
		for (boolean v : arr) {
			// The buffer holds only "[" before the first value, so no comma precedes it. Example:
			// {true,false} gives "[true,false]".
			if (b.length() > 1)
				b.append(",");
			b.append(v);
		}
		b.append("]");
		return b.toString();
	}

	public static String showArray(int[] arr) {
		StringBuilder b = new StringBuilder();
		b.append("[");
		for (int v : arr) {
			if (b.length() > 1)
				b.append(",");
			b.append(v);
		}
		b.append("]");
		return b.toString();
	}
}
