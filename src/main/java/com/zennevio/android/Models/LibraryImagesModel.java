package com.zennevio.android.Models;

/** One of a library's images. */
public class LibraryImagesModel {
    public String id;
    public String ImagePath;
}
