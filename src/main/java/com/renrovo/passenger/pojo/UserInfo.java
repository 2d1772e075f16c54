/*
 * An account record with four fields set once by the constructor and only read afterwards, since
 * there are no setters; RestApi builds it from the server's preferences reply and CommonMethods
 * from stored preferences.
 */
package com.renrovo.passenger.pojo;

/**
 * The logged-in passenger's account, as the server's account preferences give it.
 */
public class UserInfo {

    private String first_name;
    private String last_name;
    private String email;
    private String phone;

    /**
     * Any argument may be null: CommonMethods.getUserInfo passes stored names and phone that may
     * be absent.
     */
    public UserInfo(String first_name, String last_name, String email, String phone) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.phone = phone;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
