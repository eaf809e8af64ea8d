// Stand-in for the Ayla SDK's user sent at sign-up.
package com.aylanetworks.aylasdk;

public class AylaUser {
    String email, password, firstname, lastname, country;

    public void setEmail(String email) { this.email = email; }

    public void setPassword(String password) { this.password = password; }

    public void setFirstname(String firstname) { this.firstname = firstname; }

    public void setLastname(String lastname) { this.lastname = lastname; }

    public void setCountry(String country) { this.country = country; }
}
