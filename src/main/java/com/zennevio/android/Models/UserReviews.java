package com.zennevio.android.Models;

/** A review of a library, as the review and feedback lists show it. */
public class UserReviews {
    public String id;
    public String UserName;
    public String feedback;
    public String photo;
    public String CrDate;
    public String ratings;
    public String email;
    public String Mobile;
}
