/*
 * Holds the account holder's profile as read-only values. Every field is private and has only a
 * getter, so nothing but reflection can fill them, and nothing in the class changes them
 * afterwards.
 */
package com.cydara.ott.overseas.global.network.model;

/**
 * The account holder's details, as the backend sends them.
 */
public class Customer {

    /**
     * Boxed, so it is null when never set; String.valueOf then gives the text "null", as the
     * membership rows would show.
     */
    private Integer accountId;
    private String email;
    private String contactEmail;
    private String mobileNumber;
    private String personalStatus;
    private String gender;
    /**
     * Birth month and year stay text, and nothing here parses or checks them.
     */
    private String monthOfBirth;
    private String yearOfBirth;
    private String profileThumbnailImage;
    private String profileFullBackground;
    /**
     * The membership screen shows this stage; userStage is a separate field.
     */
    private String customerStage;
    private String userStage;

    public Integer getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPersonalStatus() {
        return personalStatus;
    }

    public String getGender() {
        return gender;
    }

    public String getMonthOfBirth() {
        return monthOfBirth;
    }

    public String getYearOfBirth() {
        return yearOfBirth;
    }

    public String getProfileThumbnailImage() {
        return profileThumbnailImage;
    }

    public String getProfileFullBackground() {
        return profileFullBackground;
    }

    public String getCustomerStage() {
        return customerStage;
    }

    public String getUserStage() {
        return userStage;
    }
}
