package app.settings2;

import java.io.Serializable;

/**
 * Fields start as empty strings so that equals() can compare them without null checks.
 */
public final class ProfileInfo implements Serializable {
    public String name;
    public String address;
    public String username;
    public String password;
    public String domain;

    public ProfileInfo() {
        name = "";
        address = "";
        username = "";
        password = "";
        domain = "";
    }

    @Override
    public final boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null || this.getClass() != o.getClass()) {
            return false;
        } else {
            ProfileInfo that = (ProfileInfo)o;
            // Equal only when all five fields match. This object's fields must be non-null, so an
            // object from the int constructor needs them set first.
            return !this.name.equals(that.name) ? false : (!this.address.equals(that.address) ? false : (!this.username.equals(that.username) ? false : (!this.password.equals(that.password) ? false : this.domain.equals(that.domain))));
        }
    }

    // Leaves all fields unset
    public ProfileInfo(int unused) {
    }
}
