// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

public class UserIdentity {

    private final String name;
    private final String password;

    public UserIdentity(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
