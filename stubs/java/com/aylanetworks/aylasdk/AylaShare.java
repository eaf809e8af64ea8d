// Stand-in for an Ayla device share (a device of the owner opened to another user).
package com.aylanetworks.aylasdk;

public class AylaShare {
    String id, ownerEmail;
    final String resourceId, userEmail, operation;

    AylaShare(String resourceId, String userEmail, String operation) {
        this.resourceId = resourceId;
        this.userEmail = userEmail;
        this.operation = operation;
    }

    public String getResourceId() {
        return resourceId;
    }
}
