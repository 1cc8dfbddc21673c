/*
 * Stand-in for the Facebook SDK's AccessToken: one login, with the id of the account it was
 * issued for. It also carries what the stand-in Graph API answers about that account
 * (name, e-mail, granted permissions), since there is no Facebook server on this host; it is
 * made by the stand-in LoginManager.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private final String userId;
    final String name;
    final String email;
    final Set<String> permissions;

    public AccessToken(String userId, String name, String email, Iterable<String> permissions) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        Set<String> granted = new HashSet<>();
        for (String permission : permissions) {
            granted.add(permission);
        }
        this.permissions = Collections.unmodifiableSet(granted);
    }

    public String getUserId() {
        return userId;
    }
}
