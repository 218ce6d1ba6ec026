/*
 * Decodes one received video packet from a byte array into a caller-supplied VideoFrameInfo, with
 * one Unpacker method per header layout version. Each method wraps the raw array in the Unpacker's
 * single BitReader and reads the header fields in a fixed order. It then copies the payload into
 * frameInfo.data and returns the reader's final position as the number of bytes consumed, or -1 if
 * anything throws. Version 0 carries the payload length in the header, while versions 1 and 2
 * carry a header length and derive the payload length from the input length. PacketHolder only
 * pairs a ByteBuffer with its own BitReader.
 */
package com.netease.nrtc.video2.packet;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.buffer.BitReader;
import com.netease.nrtc.video2.VideoFrameInfo;

import java.nio.ByteBuffer;

/**
 * 视频帧数据封包信息
 */
public final class VideoPacket {

    private static final String TAG = "VideoPacket_J";

    public static final class PacketHolder {

        public ByteBuffer buffer;

        public BitReader reader;

        public PacketHolder() {
            // Starts as a one-byte direct buffer; a larger buffer has to be assigned to the field.
            buffer = ByteBuffer.allocateDirect(1);
            reader = new BitReader();
        }
    }


    /**
     * 解包工具类
     */
    public static final class Unpacker {

        /**
         * Every unpack call re-wraps this one reader, so calls on the same Unpacker must not
         * overlap.
         */
        private BitReader reader;

        public Unpacker() {
            reader = new BitReader();
        }

        /**
         * Layout: payload length, timestamp, width, height (width and height are read as int and
         * narrowed to short), then the payload. Here inputLen appears only in the error log,
         * because the payload length comes from the packet itself.
         */
        public final int unpackVersion0(byte[] raw, int inputLen, VideoFrameInfo frameInfo) {
            int result = 0;
            try {
                reader.wrap(raw);
                // 包数据长度
                int dataLen = reader.readInt();
                frameInfo.dataLen = dataLen;
                // ts
                frameInfo.timestamp = reader.readLong();
                // width
                frameInfo.width = (short) reader.readInt();
                // height
                frameInfo.height = (short) reader.readInt();
                // data, 忽略长度检查
                reader.readBytes(frameInfo.data, frameInfo.dataLen);
                // 读取的总字节数
                result = reader.position;
            } catch (Exception e) {
                // Any exception from the reader or the payload copy gives -1, and frameInfo may
                // already hold the fields read before it.
                result = -1; // 解包失败
                OrcTrace.error(TAG, "unpackVer0 error, in->" + inputLen + ", error->" + e.getMessage());
            }
            return result;
        }

        /**
         * Layout: header length, timestamp, width, height, exFlags, simulcast index, layer id, one
         * ignored byte, stream type, then the payload read straight after the stream type. The
         * payload length is inputLen minus the header length, e.g. inputLen 1000 with headerLen 24
         * gives dataLen 976; a header length above inputLen makes it negative.
         */
        public final int unpackVersion1(byte[] raw, int inputLen, VideoFrameInfo frameInfo) {
            int result = 0;
            try {
                reader.wrap(raw);
                // 实际头部长度, 不含payload
                int headerLen = reader.readInt();
                // 包数据长度
                frameInfo.dataLen = inputLen - headerLen;
                // ts
                frameInfo.timestamp = reader.readLong();
                // width
                frameInfo.width = reader.readShort();
                // height
                frameInfo.height = reader.readShort();
                // bExFlags
                frameInfo.exFlags = reader.readByte();
                // simulcastIdx
                frameInfo.simulcastIndex = reader.readByte();
                // layerId
                frameInfo.layerId = reader.readByte();
                // 跳过一个字节
                reader.readByte();
                // StreamType
                frameInfo.streamType = reader.readInt();
                // data, 忽略长度检查
                reader.readBytes(frameInfo.data, frameInfo.dataLen);
                // 读取的总字节数
                result = reader.position;
            } catch (Exception e) {
                // As in version 0, frameInfo may already hold the fields read before the failure.
                result = -1; // 解包失败
                OrcTrace.error(TAG, "unpackVer1 error, in->" + inputLen + ", error->" + e.getMessage());
            }
            return result;
        }

        /**
         * Same field order as version 1, except that the byte after layerId carries the rotation
         * and the payload is read from offset headerLen. Any bytes between the stream type and
         * headerLen are therefore skipped.
         */
        public final int unpackVersion2(byte[] raw, int inputLen, VideoFrameInfo frameInfo) {
            int result = 0;
            try {
                reader.wrap(raw);
                // 实际头部长度, 不含payload
                int headerLen = reader.readInt();
                // 包数据长度
                frameInfo.dataLen = inputLen - headerLen;
                // ts
                frameInfo.timestamp = reader.readLong();
                // width
                frameInfo.width = reader.readShort();
                // height
                frameInfo.height = reader.readShort();
                // bExFlags
                frameInfo.exFlags = reader.readByte();
                // simulcastIdx
                frameInfo.simulcastIndex = reader.readByte();
                // layerId
                frameInfo.layerId = reader.readByte();
                // rotate level, 最低两位
                byte rotateLevel = (byte) (reader.readByte() & 0x03);
                // The mask leaves only 0 to 3, so 1, 2 and 3 map to 90, 180 and 270 degrees and 0
                // maps to no rotation; e.g. a raw byte 0x06 masks to 2 and gives 180.
                switch (rotateLevel) {
                    case 0x01: {
                        frameInfo.rotate = 90;
                        break;
                    }
                    case 0x02: {
                        frameInfo.rotate = 180;
                        break;
                    }
                    case 0x03: {
                        frameInfo.rotate = 270;
                        break;
                    }
                    case 0:
                    default:
                        frameInfo.rotate = 0;
                        break;
                }
                // StreamType
                frameInfo.streamType = reader.readInt();
                // payload 从头部长度处开始
                reader.position = headerLen;
                // data, 忽略长度检查
                reader.readBytes(frameInfo.data, frameInfo.dataLen);
                // 读取的总字节数
                result = reader.position;
            } catch (Exception e) {
                result = -1; // 解包失败
                OrcTrace.error(TAG, "unpackVer2 error, in->" + inputLen + ", error->" + e.getMessage());
            }
            return result;
        }

    }

}
