package com.cydara.ott.overseas.global.network.model;

import java.util.ArrayList;

/**
 * The user profile reply: the customer and the subscriptions (and, after a sign-in, the session token).
 */
public class UserModel {

    private String sessionToken;
    private Data data;

    public String getSessionToken() {
        return sessionToken;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private Customer customer;
        private ArrayList<Subscription> subscriptions;

        public Customer getCustomer() {
            return customer;
        }

        public ArrayList<Subscription> getSubscriptions() {
            return subscriptions;
        }
    }
}
