package com.common.dev.storage;

/**
 * Same store as com.common.dev.prefs.Prefs, under the name some callers import.
 */
public class Prefs extends com.common.dev.prefs.Prefs {
}
