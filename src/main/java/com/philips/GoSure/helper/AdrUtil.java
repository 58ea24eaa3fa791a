/*
 * Builds and strips the model-specific prefixes put in front of a recording's file name. A 920
 * gets "VRADR_920_" when type is "VR" and "ADR_920_" otherwise, a 730I gets "ADR_730_", and any
 * other model gets "ADR_820_". stripAdrPrefix removes the prefix again by its length.
 */
package com.philips.GoSure.helper;

import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;

public class AdrUtil {

    public static String buildAdrName(String originalName, DeviceConfig.DeviceModel currentDeviceModel, String type) {
        StringBuilder sb = new StringBuilder();
        if (currentDeviceModel == DeviceConfig.DeviceModel.DEVICE_920) {
            if (type.equals("VR")) {
                sb.append("VRADR_920_");
            }
            else {
                sb.append("ADR_920_");
            }
        }
        else if (currentDeviceModel == DeviceConfig.DeviceModel.DEVICE_730I) {
            sb.append("ADR_730_");
        }
        else {
            sb.append("ADR_820_");
        }
        sb.append(originalName);
        return sb.toString();
    }

    /**
     * Uses the same prefixes as the model overload, but it has no 730 case, so any model that is
     * not a 920 gets "ADR_820_".
     */
    public static String buildAdrName(String originalName, boolean is920, String type) {
        StringBuilder sb = new StringBuilder();
        if (is920) {
            if (type.equals("VR")) {
                sb.append("VRADR_920_");
            }
            else {
                sb.append("ADR_920_");
            }
        }
        else {
            sb.append("ADR_820_");
        }
        sb.append(originalName);
        return sb.toString();
    }

    public static boolean isBlank(String originalName) {
        return originalName == null || originalName.trim().length() == 0;
    }

    /**
     * Cuts 10 characters when the name matches "VR" and 8 otherwise. "ADR_920_", "ADR_730_" and
     * "ADR_820_" are all 8 long, so one length covers each plain prefix; for example,
     * "ADR_730_clip" gives "clip". A name that does not match "ADR" comes back unchanged.
     */
    public static String stripAdrPrefix(String name){
        String simpleName = name;
        if(Util.isContainExactWord(name, "ADR"))
        {
            if(Util.isContainExactWord(name, "VR"))
            {
                simpleName = name.substring("VRADR_920_".length(), name.length());
            }
            else {
                simpleName = name.substring("ADR_920_".length(), name.length());
            }
        }

        return simpleName;
    }
}
