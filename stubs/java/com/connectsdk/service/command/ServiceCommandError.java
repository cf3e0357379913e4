// Stand-in for ConnectSDK's ServiceCommandError: why discovery failed.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
