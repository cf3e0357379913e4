/*
 * Supplies no device names, so incoming info queries are never answered.
 */
package com.common.dev.callback;

public class EmptyNameProvider implements RemoteControl.NameProvider {
    @Override
    public String getDeviceName(String ip) {
        return null;
    }
}
