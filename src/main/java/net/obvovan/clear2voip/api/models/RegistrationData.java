/*
 * Mutable bean holding the account settings used for registration: credentials, display name,
 * server address and port, transport and whether DNS SRV lookup is used. Fields are
 * package-private, with public getters and setters. They stay null, zero or false until set.
 */
package net.obvovan.clear2voip.api.models;

public class RegistrationData {
    String username;
    String displayName;
    String password;
    String serverUrl;
    int port;
    TransportType transportType;
    boolean useDnsSrv;

    /**
     * Transport protocol choices for reaching the server.
     */
    public enum TransportType {
        TRANSPORT_TYPE_UDP, TRANSPORT_TYPE_TCP, TRANSPORT_TYPE_TLS;
    }

    /**
     * Leaves every field unset; callers fill it through the setters.
     */
    public RegistrationData() {

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }

    public boolean isUseDnsSrv() {
        return useDnsSrv;
    }

    public void setUseDnsSrv(boolean useDnsSrv) {
        this.useDnsSrv = useDnsSrv;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
