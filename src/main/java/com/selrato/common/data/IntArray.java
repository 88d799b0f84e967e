/*
 * A growable int list whose backing array starts with 8 slots and doubles when full. toArray
 * copies only the first size() values. getInternalArray returns the backing array itself,
 * including its unused slots.
 */
package com.selrato.common.data;

public class IntArray{
	private int[] elements = new int[8];
	private int  	count = 0;
	public IntArray(){}
	public void add(int value){
		if (elements.length == count) {
			int[] tmps = new int[count + count];
			System.arraycopy(elements, 0, tmps, 0, count);
			elements = tmps;
		}
		elements[count++] = value;
	}
	public int size(){
		return(count);
	}
	public int[] toArray(int[] arr){
		if(arr == null || arr.length < count) arr = new int[count];
		System.arraycopy(elements, 0, arr, 0, count);
		return(arr);
	}
	public int[] getInternalArray(){
		return(elements);
	}
	public void clear(){
		count = 0;
		if(elements.length != 8)
			elements = new int[8];
	}
}
