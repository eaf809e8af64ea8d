// Stand-in for an Ayla device share (a device of the owner opened to another user).
package com.aylanetworks.aylasdk;

public class AylaShare {
    String id, ownerEmail;
    final String resourceId, userEmail;

    AylaShare(String resourceId, String userEmail) {
        this.resourceId = resourceId;
        this.userEmail = userEmail;
    }

    public String getResourceId() {
        return resourceId;
    }
}
