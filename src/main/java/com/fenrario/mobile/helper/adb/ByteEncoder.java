/*
 * Turns a byte array into a string, such as Base64 text.
 */
package com.fenrario.mobile.helper.adb;

public interface ByteEncoder {
  String encode(byte[] b);
}
