/*
 * Mutable pair of a text label and an integer count.
 */
package com.fenrario.mobile.helper.home.model;

public class LabelCount {
    public String label;
    public int count;
}
