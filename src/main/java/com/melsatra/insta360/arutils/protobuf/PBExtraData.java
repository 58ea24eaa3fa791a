/*
 * Wire ProtoAdapters read and write both messages by hand: PBExtraData's adapter writes its single
 * GyroData under tag 1 and hands nested decoding to GyroData's adapter. Each decode loops over
 * tags until nextTag returns -1, keeps the last value seen for each known tag and skips the rest,
 * between a beginMessage token and the matching endMessage. encodedSize and encode must cover the
 * same fields, because the outer message's length prefix is taken from encodedSize.
 */
package com.melsatra.insta360.arutils.protobuf;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;

import java.io.IOException;

import okio.ByteString;

/**
 * The extra data kept in a media file, as a protobuf message:
 * <pre>
 * message PBExtraData { GyroData gyrodata = 1; }
 * message GyroData { bytes gyroData = 1; bool isApply = 2; int64 timeoffset = 3; PBGyroDataType type = 4; }
 * </pre>
 * gyroData holds the samples as PBUtils packs them. Fields missing from the input read as their
 * proto3 defaults.
 */
public final class PBExtraData {

    public static final ProtoAdapter<PBExtraData> ADAPTER = new ProtoAdapter<PBExtraData>(FieldEncoding.LENGTH_DELIMITED, PBExtraData.class) {
        @Override
        public int encodedSize(PBExtraData value) {
            // Counts the tag key, the length prefix and GyroData's own encodedSize, which is why
            // GyroData's encodedSize must agree with its encode.
            return GyroData.ADAPTER.encodedSizeWithTag(1, value.gyrodata);
        }

        @Override
        public void encode(ProtoWriter writer, PBExtraData value) throws IOException {
            GyroData.ADAPTER.encodeWithTag(writer, 1, value.gyrodata);
        }

        @Override
        public PBExtraData decode(ProtoReader reader) throws IOException {
            // Used when tag 1 is absent, so decode never returns a null gyrodata.
            GyroData gyrodata = new GyroData(ByteString.EMPTY, false, 0L, PBGyroDataType.PBGyroDataType_nano);
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                if (tag == 1) {
                    // A second tag 1 replaces the first instead of being merged into it.
                    gyrodata = GyroData.ADAPTER.decode(reader);
                } else {
                    reader.skip();
                }
            }
            reader.endMessage(token);
            return new PBExtraData(gyrodata);
        }

        @Override
        public PBExtraData redact(PBExtraData value) {
            // Nothing is redacted; the value comes back unchanged.
            return value;
        }
    };

    public final GyroData gyrodata;

    public PBExtraData(GyroData gyrodata) {
        this.gyrodata = gyrodata;
    }

    public static final class GyroData {

        public static final ProtoAdapter<GyroData> ADAPTER = new ProtoAdapter<GyroData>(FieldEncoding.LENGTH_DELIMITED, GyroData.class) {
            @Override
            public int encodedSize(GyroData value) {
                // Example: 12 bytes of gyroData cost 14 bytes: the key 10, which is (1 << 3) | 2,
                // takes 1 byte, the length 12 takes 1, then the 12 data bytes.
                return ProtoAdapter.BYTES.encodedSizeWithTag(1, value.gyroData)
                        + ProtoAdapter.BOOL.encodedSizeWithTag(2, value.isApply)
                        + ProtoAdapter.INT64.encodedSizeWithTag(3, value.timeoffset)
                        + PBGyroDataType.ADAPTER.encodedSizeWithTag(4, value.type);
            }

            @Override
            public void encode(ProtoWriter writer, GyroData value) throws IOException {
                ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.gyroData);
                ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.isApply);
                ProtoAdapter.INT64.encodeWithTag(writer, 3, value.timeoffset);
                PBGyroDataType.ADAPTER.encodeWithTag(writer, 4, value.type);
            }

            @Override
            public GyroData decode(ProtoReader reader) throws IOException {
                // Absent fields keep these defaults: empty bytes, false, 0 and
                // PBGyroDataType_nano.
                ByteString gyroData = ByteString.EMPTY;
                boolean isApply = false;
                long timeoffset = 0;
                PBGyroDataType type = PBGyroDataType.PBGyroDataType_nano;
                long token = reader.beginMessage();
                for (int tag; (tag = reader.nextTag()) != -1; ) {
                    switch (tag) {
                        case 1: gyroData = ProtoAdapter.BYTES.decode(reader); break;
                        case 2: isApply = ProtoAdapter.BOOL.decode(reader); break;
                        case 3: timeoffset = ProtoAdapter.INT64.decode(reader); break;
                        case 4: type = PBGyroDataType.ADAPTER.decode(reader); break;
                        // Unknown tags are skipped, so input with extra fields still decodes.
                        default: reader.skip();
                    }
                }
                reader.endMessage(token);
                return new GyroData(gyroData, isApply, timeoffset, type);
            }

            @Override
            public GyroData redact(GyroData value) {
                return value;
            }
        };

        public final ByteString gyroData;
        /**
         * Boxed types; decode always fills them, while direct construction may pass null.
         */
        public final Boolean isApply;
        public final Long timeoffset;
        public final PBGyroDataType type;

        public GyroData(ByteString gyroData, Boolean isApply, Long timeoffset, PBGyroDataType type) {
            this.gyroData = gyroData;
            this.isApply = isApply;
            this.timeoffset = timeoffset;
            this.type = type;
        }
    }
}
