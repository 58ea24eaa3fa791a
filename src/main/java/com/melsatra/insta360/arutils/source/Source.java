/*
 * Base for all media sources. It holds the payload, an optional offset string, the FishEyeMode
 * parsed from that offset and a free-form string map. Subclasses resolve textureVO lazily in
 * getTextureVO through applyOffset, which parses without touching offsetSet, so they set offsetSet
 * themselves. updateOffset instead parses and marks the offset in one step. Static helpers test
 * whether metadata text is Base64 and whether it has the offset shape.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Source<T> implements ISource<T>, Serializable {

    /**
     * Parsed by getDefaultTextureVO whenever a subclass finds no usable offset.
     */
    public static final String DEFAULT_OFFSET = "2_676.50_717.25_714.00_0.00_0.00_0.36_674.55_2160.15_724.35_0.00_0.00_0.00_2880_1440";

    protected HashMap<String, String> strings = new HashMap<>();
    protected String offset;
    /**
     * True only once a supplied or embedded offset, not the default, has produced the texture
     * settings.
     */
    protected boolean offsetSet = false;
    protected T data = null;
    protected FishEyeMode textureVO = null;

    /**
     * Decide whether it is the data about offset format.
     *
     * @param dataStr Data that need to be compared.
     * @return Boolean that shows it is the data about offset or not.
     */
    private static boolean matchesOffsetPattern(String dataStr) {
        boolean isOffset = false;

        // Accepts only strings of at least 80 characters made entirely of digits, underscores,
        // dots, signs and whitespace. Requiring the first match to span from index 0 to the end
        // makes this a full match. For example, "1_2.5" fails on length alone.
        if (null != dataStr && dataStr.length() >= 80) {
            Pattern offsetPattern = Pattern.compile("[\\d_\\.\\-\\+\\s\\n\\t]+");
            Matcher offsetMatcher = offsetPattern.matcher(dataStr);
            if (offsetMatcher.find() && offsetMatcher.start() == 0 && offsetMatcher.end() == dataStr.length()) {
                isOffset = true;
            }
        }

        return isOffset;
    }

    /**
     * Returns true only when decoding and then re-encoding with DEFAULT flags reproduces the input
     * string exactly. Any exception during decoding gives false.
     */
    public static boolean isBase64Data(String base64Str) {
        boolean decodeSucceed = false;
        try {
            byte[] decodeBytes = Base64.decode(base64Str, Base64.DEFAULT);
            String decodeStr = new String(decodeBytes);
            Log.i("base64", "decodeStr:" + decodeStr);
            String encodeStr = new String(Base64.encode(decodeBytes, Base64.DEFAULT));
            Log.i("base64", "encodeStr:" + encodeStr);
            decodeSucceed = encodeStr.equals(base64Str);
        } catch (Throwable e) {
            Log.e("base64", "e:" + e.getMessage());
            decodeSucceed = false;
        }
        return decodeSucceed;
    }

    public static boolean isOffsetData(String dataStr) {
        return matchesOffsetPattern(dataStr);
    }

    /**
     * Ignores empty input, so an existing textureVO stays untouched. It does not set offsetSet;
     * callers decide that.
     */
    protected void applyOffset(String strOffset) {
        if (!TextUtils.isEmpty(strOffset)) {
            this.offset = strOffset;
            textureVO = FishEyeMode.parseOffset(strOffset);
        }
    }

    @Override
    public T getData() {
        return data;
    }

    public FishEyeMode getDefaultTextureVO() {
        return FishEyeMode.parseOffset(DEFAULT_OFFSET);
    }

    @Override
    public MODEL_TYPE getModelType() {
        return MODEL_TYPE.NORMAL;
    }

    @Override
    public String getOffset() {
        return offset;
    }

    @Override
    public String getString(String key) {
        return strings.get(key);
    }

    @Override
    public FishEyeMode getTextureVO() {
        return textureVO;
    }

    @Override
    public SOURCE_TYPE getType() {
        return null;
    }

    @Override
    public void putString(String key, String value) {
        strings.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" type:").append(getType()).append(" data:").append(getData()).append(" texture:").append(getTextureVO());
        return sb.toString();
    }

    /**
     * Sets the offset explicitly and marks the source as having one.
     */
    @Override
    public void updateOffset(String offset) {
        // An empty offset is ignored. Otherwise it replaces any earlier texture, and the lazy
        // getTextureVO overrides skip their own resolution afterwards.
        if (!TextUtils.isEmpty(offset)){
            this.offset = offset;
            textureVO = FishEyeMode.parseOffset(offset);
            offsetSet = true;
        }
    }

}
