// Stand-in for the cloud SDK's record base class. com.orm.dao.DaoFactory fills a record's fields
// from the data file (gson, by field name); a.a rebuilds one from a Parcel holding its class name
// and that JSON.
package com.a.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class o {

    public static class a {
        public static final Parcelable.Creator a = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                try {
                    Class<?> type = Class.forName(in.readString());
                    return new Gson().fromJson(in.readString(), type);
                } catch (ClassNotFoundException x) {
                    throw new IllegalArgumentException(x);
                }
            }

            @Override
            public Object[] newArray(int size) {
                return new o[size];
            }
        };
    }

    protected String d; // title
    protected String e; // description
    private transient String checksum;

    public String d() {
        return checksum;
    }

    public void f(String checksum) {
        this.checksum = checksum;
    }
}
