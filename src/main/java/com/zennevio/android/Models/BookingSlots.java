package com.zennevio.android.Models;

/** One slot of a library: its times, book type ("1" daily, "2" monthly), price and switch. */
public class BookingSlots {
    public String id;
    public String StartTime;
    public String EndTime;
    public String BookType;
    public String Price;
    public String isActive;
    /** "1" while the slot is the chosen one on the booking screen. */
    public String isSelected = "0";
}
