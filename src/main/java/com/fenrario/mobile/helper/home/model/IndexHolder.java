/*
 * Wraps a single int index that is fixed at construction.
 */
package com.fenrario.mobile.helper.home.model;

public class IndexHolder {

	private int index;
	public IndexHolder(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
}
