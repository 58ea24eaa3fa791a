/*
 * Turns high-level output settings into string options of the form Component:Key=value, which
 * ARCompose passes to native code. configOutputFormat records the chosen format and emits the
 * muxer and codec options. The JPEG-quality and bitrate calls check that recorded format and throw
 * if none was set or if it does not fit. The resolution and hardware-codec calls emit options
 * whatever the format.
 */
package com.melsatra.arcompose;

import com.melsatra.nativeutils.Log;

import java.util.Locale;

public class ARComposeConfigurator {
    private static final String TAG = "ARComposeConfigurator";

    public enum Type {
        /**
         * toString returns each constant's string, so concatenation yields options such as
         * FFMuxer:SphericalType=top-bottom.
         */
        Unknown("unknown"),
        SphericalMono("mono"),
        SphericalTopBottom("top-bottom"),
        SphericalLeftRight("left-right");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return (otherName != null) && name.equals(otherName);
        }

        public String toString() {
            return this.name;
        }
    }

    public enum Format {
        MP4("mp4"),
        /**
         * JPEG and MJPEG share the name mjpeg, so equalsName("mjpeg") is true for both; they
         * differ only in the options configOutputFormat emits.
         */
        JPEG("mjpeg"),
        MJPEG("mjpeg"),
        FLV("flv"),
        UNKNOWN("unknown");

        private final String name;

        Format(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return (otherName != null) && name.equals(otherName);
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Starts as UNKNOWN, which the quality setters treat as not yet configured.
     */
    private Format mOutputForamt;

    private ARCompose mCompose;

    public ARComposeConfigurator(ARCompose compose) {
        mOutputForamt = Format.UNKNOWN;
        mCompose = compose;
    }

    public void configOutputFormat(Format format, Type type) {
        mOutputForamt = format;

        // UNKNOWN has no case here, so passing it emits no options and leaves both quality setters
        // throwing IllegalStateException.
        switch (format) {
            case MP4:
                mCompose.setOption("FFMuxer:OutputFormat=mp4");
                mCompose.setOption("FFEncoder:VideoCodec=h264");
                if (type != Type.Unknown) {
                    mCompose.setOption("FFMuxer:SphericalType="+type);
                }
                break;
            case JPEG:
                mCompose.setOption("FFMuxer:OutputFormat=mjpeg");
                // Only the JPEG branch sets GenerateThumbnail=1; otherwise it emits the same muxer
                // and codec options as MJPEG.
                mCompose.setOption("ARCompose:GenerateThumbnail=1");
                mCompose.setOption("FFEncoder:VideoCodec=mjpeg");
                if (type != Type.Unknown) {
                    // A type other than mono only produces a warning; the spherical tag option is
                    // still emitted.
                    if (type != Type.SphericalMono) {
                        Log.w(TAG, "typejpeg image output is not support by arcompose");
                    }
                    mCompose.setOption("FFMuxer:SphericalType="+type);
                }
                break;
            case MJPEG:
                mCompose.setOption("FFMuxer:OutputFormat=mjpeg");
                mCompose.setOption("FFEncoder:VideoCodec=mjpeg");
                // MJPEG and FLV ignore the type apart from a log line, and send no spherical tag
                // option.
                if (type != Type.Unknown) {
                    Log.i(TAG, "mjpeg video doesn't support add spherical video tag info");
                }
                break;
            case FLV:
                mCompose.setOption("FFMuxer:OutputFormat=flv");
                mCompose.setOption("FFEncoder:VideoCodec=h264");
                if (type != Type.Unknown) {
                    Log.i(TAG, "flv video format doesn't support add spherical video tag info");
                }
                break;
        }
    }

    public void configOutputJpegTurboQuality(int quality) {
        if (mOutputForamt == Format.UNKNOWN) {
            throw new IllegalStateException("Before set quality, set output format firstly");
        }

        if (mOutputForamt == Format.JPEG || mOutputForamt == Format.MJPEG) {
            // Locale.US keeps the %d output in ASCII digits whatever the device locale is.
            mCompose.setOption(String.format(Locale.US, "FFEncoder:JpegTurboEncodingQuality=%d", quality));
        } else {
            throw new IllegalArgumentException("invalid option for output format: " + mOutputForamt);
        }
    }

    public void configOutputResolution(AspectRatio ratio, int height) {
        if (ratio.isCustomRatioType()) {
            if (height == 0) {
                throw new IllegalArgumentException("custom ratio cannot using with height 0");
            }
            AspectRatio.RatioValue ratioValue = ratio.getCustomRatioValue();
            // Integer math multiplies before it divides: 16:9 at height 1080 gives 16*1080/9 =
            // 1920, and 4:3 at 1000 gives 4000/3 = 1333 after truncation. A den of 0 throws
            // ArithmeticException here.
            int width = ratioValue.num * height / ratioValue.den;
            mCompose.setOption(String.format(Locale.US, "ARCompose:TargetWidth=%d", width));
            mCompose.setOption(String.format(Locale.US, "ARCompose:TargetHeight=%d", height));
        } else {
            // A keep-source ratio sends only the height, and a height of 0 is passed through
            // unchanged.
            mCompose.setOption(String.format(Locale.US, "ARCompose:TargetHeight=%d", height));
        }
    }

    public void configOutputVideoQuality(int bitrate) {
        if (mOutputForamt == Format.UNKNOWN) {
            throw new IllegalStateException("Before set quality, set output format firstly");
        }

        if (mOutputForamt == Format.FLV || mOutputForamt == Format.MP4) {
            // The bitrate is forwarded as given, with no range check.
            mCompose.setOption(String.format(Locale.US, "FFEncoder:VideoBitrate=%d", bitrate));
        } else {
            throw new IllegalArgumentException("bitrate configuration is invalid for output format: " + mOutputForamt);
        }
    }

    public void disableHardwareDecoder() {
        mCompose.setOption("ARCompose:DisableHardwareDecoder=1");
    }

    public void disableHardwareEncoder() {
        mCompose.setOption("ARCompose:DisableHardwareEncoder=1");
    }
}
