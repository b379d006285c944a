/*
 * Plain mutable record of one discovery reply: the sender's IP address, serial number, MAC string
 * and version string. The constructor sets all four fields, which are then exposed through getters
 * and setters. DeviceAdapter reads the getters to fill a row, DiscoveryActivity saves the address
 * and version as preferences, and toString formats every field for the discovery log.
 */
package com.elralor.H30Series;

public class H30Device {

    private String IPAddress;
    private String serial;
    private String MAC;
    private String Version;

    public H30Device(String IPAddress, String serial, String MAC, String version) {
        this.IPAddress = IPAddress;
        this.serial = serial;
        this.MAC = MAC;
        Version = version;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    @Override
    public String toString() {
        return "H30Device{" +
                "IPAddress='" + IPAddress + '\'' +
                ", serial='" + serial + '\'' +
                ", MAC='" + MAC + '\'' +
                ", Version='" + Version + '\'' +
                '}';
    }
}
