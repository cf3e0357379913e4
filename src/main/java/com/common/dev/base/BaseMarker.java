/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.common.dev.base;

public class BaseMarker {

}
