// Stand-in for the maker's gateway protobuf (com.dianchu.chaosgateway.MessageProtos): the Message a
// WebSocket/TCP frame carries, hand-written in the proto3 wire format.
package com.dianchu.chaosgateway;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Message fields: 1 type, 2 id, 3 compress, 4 datahandle, 5 service_path, 6 is_oneway, 7 metadata
 * (map&lt;string,string&gt;), 8 body; enum numbers are in declaration order.
 */
public final class MessageProtos {

    private MessageProtos() {
    }

    public enum MessageType {
        REQ
    }

    public enum CompressType {
        NONE_COMPRESS,
        GZIP,
        ZSTD
    }

    public enum DataHandleType {
        NONE_HANDLE
    }

    /**
     * Unlike a message made by protoc, this class does not override equals or hashCode, so two
     * Messages with the same fields are not equal. It also has no toBuilder or getSerializedSize.
     */
    public static final class Message {

        private static final int TYPE = 1;
        private static final int ID = 2;
        private static final int COMPRESS = 3;
        private static final int DATAHANDLE = 4;
        private static final int SERVICE_PATH = 5;
        private static final int IS_ONEWAY = 6;
        private static final int METADATA = 7;
        private static final int BODY = 8;
        private static final int ENTRY_KEY = 1;
        private static final int ENTRY_VALUE = 2;

        private final MessageType type;
        private final int id;
        private final CompressType compress;
        private final DataHandleType datahandle;
        private final String servicePath;
        private final boolean isOneway;
        private final Map<String, String> metadata;
        private final ByteString body;

        private Message(Builder b) {
            type = b.type;
            id = b.id;
            compress = b.compress;
            datahandle = b.datahandle;
            servicePath = b.servicePath;
            isOneway = b.isOneway;
            metadata = Collections.unmodifiableMap(new LinkedHashMap<>(b.metadata));
            body = b.body;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public MessageType getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public CompressType getCompress() {
            return compress;
        }

        public DataHandleType getDatahandle() {
            return datahandle;
        }

        public String getServicePath() {
            return servicePath;
        }

        public boolean getIsOneway() {
            return isOneway;
        }

        public Map<String, String> getMetadataMap() {
            return metadata;
        }

        public ByteString getBody() {
            return body;
        }

        /** Proto3: fields holding their default value are left out. */
        public byte[] toByteArray() {
            byte[] bytes = new byte[serializedSize()];
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            try {
                if (type.ordinal() != 0) {
                    out.writeEnum(TYPE, type.ordinal());
                }
                if (id != 0) {
                    out.writeInt32(ID, id);
                }
                if (compress.ordinal() != 0) {
                    out.writeEnum(COMPRESS, compress.ordinal());
                }
                if (datahandle.ordinal() != 0) {
                    out.writeEnum(DATAHANDLE, datahandle.ordinal());
                }
                if (!servicePath.isEmpty()) {
                    out.writeString(SERVICE_PATH, servicePath);
                }
                if (isOneway) {
                    out.writeBool(IS_ONEWAY, true);
                }
                for (Map.Entry<String, String> e : metadata.entrySet()) {
                    out.writeTag(METADATA, WireFormat.WIRETYPE_LENGTH_DELIMITED);
                    out.writeUInt32NoTag(entrySize(e));
                    out.writeString(ENTRY_KEY, e.getKey());
                    out.writeString(ENTRY_VALUE, e.getValue());
                }
                if (!body.isEmpty()) {
                    out.writeBytes(BODY, body);
                }
                out.checkNoSpaceLeft();
            } catch (IOException e) {
                throw new IllegalStateException("serialising to a byte array failed", e);
            }
            return bytes;
        }

        private int serializedSize() {
            int size = 0;
            if (type.ordinal() != 0) {
                size += CodedOutputStream.computeEnumSize(TYPE, type.ordinal());
            }
            if (id != 0) {
                size += CodedOutputStream.computeInt32Size(ID, id);
            }
            if (compress.ordinal() != 0) {
                size += CodedOutputStream.computeEnumSize(COMPRESS, compress.ordinal());
            }
            if (datahandle.ordinal() != 0) {
                size += CodedOutputStream.computeEnumSize(DATAHANDLE, datahandle.ordinal());
            }
            if (!servicePath.isEmpty()) {
                size += CodedOutputStream.computeStringSize(SERVICE_PATH, servicePath);
            }
            if (isOneway) {
                size += CodedOutputStream.computeBoolSize(IS_ONEWAY, true);
            }
            for (Map.Entry<String, String> e : metadata.entrySet()) {
                int entry = entrySize(e);
                size += CodedOutputStream.computeTagSize(METADATA) + CodedOutputStream.computeUInt32SizeNoTag(entry) + entry;
            }
            if (!body.isEmpty()) {
                size += CodedOutputStream.computeBytesSize(BODY, body);
            }
            return size;
        }

        private static int entrySize(Map.Entry<String, String> e) {
            return CodedOutputStream.computeStringSize(ENTRY_KEY, e.getKey())
                    + CodedOutputStream.computeStringSize(ENTRY_VALUE, e.getValue());
        }

        public static Message parseFrom(byte[] data) throws InvalidProtocolBufferException {
            CodedInputStream in = CodedInputStream.newInstance(data);
            Builder b = newBuilder();
            try {
                int tag;
                while ((tag = in.readTag()) != 0) {
                    switch (tag) {
                        case (TYPE << 3) | WireFormat.WIRETYPE_VARINT:
                            b.type = enumOf(MessageType.values(), in.readEnum());
                            break;
                        case (ID << 3) | WireFormat.WIRETYPE_VARINT:
                            b.id = in.readInt32();
                            break;
                        case (COMPRESS << 3) | WireFormat.WIRETYPE_VARINT:
                            b.compress = enumOf(CompressType.values(), in.readEnum());
                            break;
                        case (DATAHANDLE << 3) | WireFormat.WIRETYPE_VARINT:
                            b.datahandle = enumOf(DataHandleType.values(), in.readEnum());
                            break;
                        case (SERVICE_PATH << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
                            b.servicePath = in.readStringRequireUtf8();
                            break;
                        case (IS_ONEWAY << 3) | WireFormat.WIRETYPE_VARINT:
                            b.isOneway = in.readBool();
                            break;
                        case (METADATA << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
                            readEntry(in, b);
                            break;
                        case (BODY << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED:
                            b.body = in.readBytes();
                            break;
                        default:
                            // Unknown fields are skipped and dropped here. Generated proto3 code
                            // keeps them in its unknown-field set and writes them back in
                            // toByteArray.
                            if (!in.skipField(tag)) {
                                return b.build();
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return b.build();
        }

        private static void readEntry(CodedInputStream in, Builder b) throws IOException {
            int limit = in.pushLimit(in.readRawVarint32());
            String key = "";
            String value = "";
            int entryTag;
            while ((entryTag = in.readTag()) != 0) {
                if (entryTag == ((ENTRY_KEY << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    key = in.readStringRequireUtf8();
                } else if (entryTag == ((ENTRY_VALUE << 3) | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    value = in.readStringRequireUtf8();
                } else if (!in.skipField(entryTag)) {
                    break;
                }
            }
            in.popLimit(limit);
            b.metadata.put(key, value);
        }

        private static <E extends Enum<E>> E enumOf(E[] values, int number) throws InvalidProtocolBufferException {
            // Generated proto3 Java code maps an enum number it does not know to UNRECOGNIZED and
            // keeps the raw number. This stub rejects the whole message instead, so parseFrom
            // throws on any newer enum value.
            if (number < 0 || number >= values.length) {
                throw new InvalidProtocolBufferException("unknown " + values[0].getDeclaringClass().getSimpleName()
                        + " value " + number);
            }
            return values[number];
        }

        /**
         * Unlike a generated builder, this one has no setDatahandle, no getters and no clear
         * methods. So a Message built here always carries NONE_HANDLE, and only parseFrom can set
         * datahandle.
         */
        public static final class Builder {
            private MessageType type = MessageType.REQ;
            private int id;
            private CompressType compress = CompressType.NONE_COMPRESS;
            private DataHandleType datahandle = DataHandleType.NONE_HANDLE;
            private String servicePath = "";
            private boolean isOneway;
            private final Map<String, String> metadata = new LinkedHashMap<>();
            private ByteString body = ByteString.EMPTY;

            private Builder() {
            }

            public Builder setType(MessageType value) {
                type = notNull(value);
                return this;
            }

            public Builder setId(int value) {
                id = value;
                return this;
            }

            public Builder setCompress(CompressType value) {
                compress = notNull(value);
                return this;
            }

            public Builder setServicePath(String value) {
                servicePath = notNull(value);
                return this;
            }

            public Builder setIsOneway(boolean value) {
                isOneway = value;
                return this;
            }

            public Builder putMetadata(String key, String value) {
                metadata.put(notNull(key), notNull(value));
                return this;
            }

            public Builder putAllMetadata(Map<String, String> values) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    putMetadata(e.getKey(), e.getValue());
                }
                return this;
            }

            public Builder setBody(ByteString value) {
                body = notNull(value);
                return this;
            }

            public Message build() {
                return new Message(this);
            }

            private static <T> T notNull(T value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                return value;
            }
        }
    }
}
