package com.philips.GoSure.upload;

import android.os.Parcelable;

import com.a.a.o;

@com.a.a.d(a = "_File")
public class FileInfo extends o {

    public static final Parcelable.Creator CREATOR = o.a.a;

    private String path;
    private String checksum;
    public String name;

    // Sets a field inherited from the base class
    public void setTitle(String title) {
        this.d = title;
    }

    // Sets a field inherited from the base class
    public void setDescription(String description) {
        this.e = description;
    }

    /**
     * The checksum accessors use this class's own field rather than inherited state.
     */
    @Override
    public String d() {
        return checksum;
    }

    @Override
    public void f(String checksum) {
        this.checksum = checksum;
    }

    public String getName() {
        return name;
    }

    /**
     * path and name stay null until assigned elsewhere, and path has no setter in this class.
     */
    public String getPath() {
        return path;
    }
}
