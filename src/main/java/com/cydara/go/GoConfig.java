package com.cydara.go;

import java.util.List;

/**
 * The SDK's configuration for the signed-in user: the libraries that the user's subscriptions open.
 */
public class GoConfig {

    private final UserSubscribedLibConfig userSubscribedLibConfig;

    public GoConfig(List<Integer> libIds) {
        userSubscribedLibConfig = new UserSubscribedLibConfig(libIds);
    }

    public UserSubscribedLibConfig getUserSubscribedLibConfig() {
        return userSubscribedLibConfig;
    }

    public static class UserSubscribedLibConfig {

        private final List<Integer> libIds;

        UserSubscribedLibConfig(List<Integer> libIds) {
            this.libIds = libIds;
        }

        public List<Integer> getLibIds() {
            return libIds;
        }
    }
}
