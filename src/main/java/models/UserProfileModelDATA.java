/*
 * Immutable name, email and country of one profile entry; the getters return the fields as stored,
 * with no checks.
 */
package models;

public final class UserProfileModelDATA {
    public final String name;
    public final String email;
    public final String country;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public UserProfileModelDATA(String name, String email, String country) {
        this.name = name;
        this.email = email;
        this.country = country;
    }
}
