/*
 * Byte positions of the header, length, checksum, device-type and command fields within a frame
 * built by OutCmdEncode.
 */
package com.CysaRen.cysaren;

class CmdOffset {
    static final int CMD_HEADER1_OFFSET = 0;
    static final int CMD_HEADER2_OFFSET = 1;
    static final int CMD_LENGTH_OFFSET = 2;
    static final int CMD_CHECKSUM_OFFSET = 3;
    static final int CMD_DEVICE_TYPE_OFFSET = 4;
    static final int CMD_DATA_OFFSET = 5;
}
