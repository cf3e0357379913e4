/*
 * Pairs a list of LiveChannel items with a separate count field.
 */
package com.fenrario.mobile.helper.home.model;

import java.util.List;

public class SectionGroup {
	public List<LiveChannel> items;
	public int count;
}
