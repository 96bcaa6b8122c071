package com.microsoft.windowsazure.messaging;

/**
 * Stand-in for Azure Notification Hubs' Registration: the id of one registration.
 */
public class Registration {

    private final String registrationId;

    Registration(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
