/*
 * Holds a version string and a file URL, set through public fields and read through getters.
 */
package com.philips.GoSure.upload;

import android.os.Parcelable;

import com.a.a.o;

@com.a.a.d(a = "OTACheck")
public class OtaCheck extends o {

    public static final Parcelable.Creator CREATOR = o.a.a;

    public String version;
    public String fileUrl;

    public String getVersion() {
        return version;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
