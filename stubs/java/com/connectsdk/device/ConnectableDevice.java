// Stand-in for ConnectSDK's ConnectableDevice: a device found by SSDP, with the fields its description gives.
package com.connectsdk.device;

public class ConnectableDevice {
    private final String ipAddress, friendlyName, modelName, manufacturer;

    public ConnectableDevice(String ipAddress, String friendlyName, String modelName, String manufacturer) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.manufacturer = manufacturer;
    }

    public String getIpAddress() { return ipAddress; }

    public String getFriendlyName() { return friendlyName; }

    public String getModelName() { return modelName; }

    public String getManufacturer() { return manufacturer; }
}
