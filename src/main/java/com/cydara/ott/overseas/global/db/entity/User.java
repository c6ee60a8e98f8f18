package com.cydara.ott.overseas.global.db.entity;

import com.cydara.ott.overseas.global.network.model.Customer;
import com.cydara.ott.overseas.global.network.model.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the app stores it: session token, customer details and subscriptions.
 */
public class User {

    private String sessionToken;
    private Customer customer;
    private ArrayList<Subscription> subscription;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public List<Subscription> getSubscription() {
        return subscription;
    }

    public void setSubscription(List<Subscription> subscription) {
        this.subscription = subscription == null ? null : new ArrayList<>(subscription);
    }

    /** A user whose customer stage is not "paid" (or who is not signed in) watches free content only. */
    public boolean isFree() {
        return customer == null || !"paid".equalsIgnoreCase(customer.getCustomerStage());
    }
}
