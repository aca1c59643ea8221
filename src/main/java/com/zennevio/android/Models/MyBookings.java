package com.zennevio.android.Models;

/**
 * A booking row. UserName, address, Mobile, latitude and longitude describe the other party;
 * userid is the booking's user.
 */
public class MyBookings {
    public String id;
    public String userid;
    public String UserName;
    public String Slot;
    public String BookType;
    public String address;
    public String latitude;
    public String longitude;
    public String Price;
    public String Status;
    public String Mobile;
    public String CrDate;
    public String startdate;
    public String enddate;
    public String isActive;
    public String paidamount;
}
