package com.zennevio.android.Models;

/** A user account in the admin's users list. */
public class UserModel {
    public String id;
    public String name;
    public String address;
    public String mobile;
    public String email;
    public String isActive;
}
