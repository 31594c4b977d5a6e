/*
 * Stand-in for Facebook Login's access token (a sign-in service, not rebuilt here): the user, the
 * permissions granted and the profile fields that the login screen returned.
 */
package com.facebook;

import android.os.Bundle;

import java.util.Collection;

public class AccessToken
{
    private final String userId;
    final Collection<String> permissions;
    final Bundle profile;

    public AccessToken(String userId, Collection<String> permissions, Bundle profile) {
        this.userId = userId;
        this.permissions = permissions;
        this.profile = profile;
    }

    public String getUserId() {
        return userId;
    }
}
