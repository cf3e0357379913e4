/*
 * Key/value row for the settings lists; value stays null until filled.
 */
package com.fenrario.mobile.helper.home.model;

public class SetItem {

	public String key;
	public String value;

    public SetItem() {
    }

    public SetItem(String key) {
        this.key = key;
    }
}
