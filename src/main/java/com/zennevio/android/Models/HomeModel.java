package com.zennevio.android.Models;

/** A library in the libraries list. */
public class HomeModel {
    public String id;
    public String name;
    public String distance;
    public String address;
    public String img;
    public String isActive;
    /** 1 when the admin has starred the library. */
    public int isstar;

    public String getName() {
        return name;
    }

    public String getDistance() {
        return distance;
    }

    public String getAddress() {
        return address;
    }

    public String getImg() {
        return img;
    }

    public int getIsstar() {
        return isstar;
    }
}
