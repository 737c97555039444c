/*
 * Frames commands for a UART link in both directions and paces their sending with retries.
 * Received bytes are appended by PushUartData, and InCmdDecode scans them for headed,
 * length-prefixed, checksummed frames, moving each good one into an incoming FIFO that getInCmd
 * drains. Outgoing requests wait in a FIFO until CheckCmdSend, called on a regular tick, encodes
 * one into the frame getOutCmd returns. It keeps asking for that frame to be sent again until
 * setAckRcvd reports an acknowledgement or the repeat limit is passed. SendCmd skips the queue by
 * encoding a frame directly and marking it as in flight.
 */
package com.CysaRen.cysaren;

import java.util.ArrayList;

public class CommandHandle {
    static final int RX_BUF_DATA = 0;
    static final int UART_CMD_DATA = 1;
    static final int UNECD_CMD_DATA = 2;
    static final int ENCODED_CMD_DATA = 3;
    /**
     * Results of CheckCmdSend: nothing to send on this call; the repeat limit was passed and the
     * sending state dropped; or the frame from getOutCmd must be transmitted.
     */
    public static final int NO_CMD_NEED_TO_SEND = 0;
    public static final int CMD_REPEAT_TIMEOUT = 1;
    public static final int CMD_NEED_TO_SEND = 2;
    private static final String TAG = " CommandHandle";
    /**
     * Count of valid bytes at the start of mRxBuff; decoded frames are shifted out, so the
     * unparsed bytes start at index zero.
     */
    private int mRxBuffLen = 0;
    private byte[] mRxBuff = new byte[GeneralParam.UART_DATA_BUF_LEN];
    InCMDQueue mInCMDQueue = new InCMDQueue();
    private OutCMDReqQueue mOutCMDReqQueue = new OutCMDReqQueue();
    /**
     * Last frame encoded; it stays in place between calls, so a repeat sends the same bytes again.
     */
    private byte[] mCurOutCMD = null;
    /**
     * Repeats of the current frame without an acknowledgement; CheckCmdSend gives up once this
     * exceeds SENDING_CMD_REPEAT_MAX.
     */
    private int outCMDRptCnt = 0;
    private byte sendingCMD = OutCmdE.MH_CMD_NONE;
    private boolean mCurCMDAck = false;
    /**
     * outCMDReqFlag means work is pending, either queued or set by SendCmd; outCMDSendingFlag
     * means mCurOutCMD is already in flight and awaiting its acknowledgement.
     */
    private boolean outCMDReqFlag = false;
    private boolean outCMDSendingFlag = false;
    /**
     * Countdown of CheckCmdSend calls left before the next send decision.
     */
    private int cmdSendTick = 0;

    /**
     * Drops every buffered byte, including any partly received frame.
     */
    public void ClearRxData() {
        mRxBuffLen = 0;
    }

    public void ClearInCmd() {
        mInCMDQueue.clear();
    }

    public void ClearSendQueue() {
        mOutCMDReqQueue.clear();
    }

    /**
     * Returns the sender to idle without touching the request queue or the last encoded frame.
     */
    public void ClearSendingCmd() {
        outCMDRptCnt = 0;
        sendingCMD = OutCmdE.MH_CMD_NONE;
        mCurCMDAck = false;
        outCMDReqFlag = false;
        outCMDSendingFlag = false;
    }

    /**
     * Appends up to len bytes; bytes beyond the buffer's capacity are dropped without notice.
     */
    public void PushUartData(byte[] data, int len) {
        for (int i = 0; i < len && mRxBuffLen < GeneralParam.UART_DATA_BUF_LEN; i++) {
            mRxBuff[mRxBuffLen] = data[i];
            mRxBuffLen++;
        }
    }

    /**
     * Returns true when at least one frame was decoded. The incoming queue is emptied first, so
     * commands decoded by an earlier call must be read out before calling again. Bytes of an
     * incomplete frame stay buffered for the next call.
     */
    public boolean InCmdDecode() {
        int step = DecodeStep.RX_DECODE_START;
        int curCMDLen = 0;
        int dataLeftLen = 0;
        int lengthAt = 0;
        byte checkSum = 0;
        byte checkSumCalc = 0;
        byte device = 0;
        UartCmd newCmd;
        boolean ret = false;

        dataLeftLen = mRxBuffLen;
        mInCMDQueue.clear();
        // i indexes the second header byte, so mRxBuff[i - 1] is the first; with fewer than two
        // bytes buffered the loop ends without a match.
        int i = 0;
        i++;
        // The bound is one past the buffer so that the final pass can switch to RX_DECODE_END; the
        // default branch then only steps i until the loop exits.
        for (; i < (dataLeftLen + 1);) {
            int tmpi = i;
            // Stops once the incoming queue is full; the remaining bytes stay in the buffer for a
            // later call.
            if (mInCMDQueue.getLength() >= GeneralParam.UART_CMD_MAX_NUM) {
                break;
            }
            if (i >= dataLeftLen) {
                step = DecodeStep.RX_DECODE_END;
            }
            switch (step) {
                case DecodeStep.RX_DECODE_START:
                    // look for the 0xFF 0xFE / 0xFF 0xFA frame header
                    if ((i + 5 - 1) <= dataLeftLen) {
                        if ((mRxBuff[i - 1] == CmdIndicator.CMD_HEADER_1) && (mRxBuff[i] == CmdIndicator.CMD_HEADER_2 || mRxBuff[i] == CmdIndicator.CMD_HEADER_3)) {
                            step = DecodeStep.RX_HEADER_FOUND;
                        }
                    } else {
                        // Fewer than five bytes remain from the first header byte (two header
                        // bytes, length, checksum, device), so no frame can start here; the bytes
                        // are kept for the next call.
                        step = DecodeStep.RX_DECODE_END;
                        continue;
                    }
                    // Advances by one either way: on a match i now points at the length byte,
                    // otherwise the next pair is tried.
                    i++;
                    break;
                case DecodeStep.RX_HEADER_FOUND:
                    // The length byte counts itself, the checksum, device, command and payload,
                    // which is how OutCmdEncode writes it.
                    curCMDLen = TypeCast.Byte2UInt(mRxBuff[i]);
                    checkSumCalc = mRxBuff[i];
                    // Requires the whole frame to be buffered: a length byte at index 2 with value
                    // 6 covers indexes 2 to 7, so dataLeftLen must be at least 8.
                    if (curCMDLen >= GeneralParam.MIN_VALID_CMD_LEN && dataLeftLen >= (curCMDLen + i)) {
                        lengthAt = i;
                        checkSum = mRxBuff[++i];
                        device = mRxBuff[++i];
                        checkSumCalc += device;
                        step = DecodeStep.RX_LCS_FOUND;
                        i ++;
                        // After this subtraction curCMDLen counts only the command byte and its
                        // payload, which is how the next step reads it.
                        curCMDLen -= GeneralParam.REMOVE_LL_CS_DT_LEN;
                    } else {
                        // Length too small or frame incomplete: scanning resumes by testing this
                        // length byte as the second byte of a header pair.
                        i = tmpi;
                        step = DecodeStep.RX_DECODE_START;
                    }
                    break;
                case DecodeStep.RX_LCS_FOUND:
                    newCmd = new UartCmd();
                    newCmd.device = device;
                    newCmd.cmd = mRxBuff[i++];
                    checkSumCalc += newCmd.cmd;
                    // A curCMDLen of one means a bare command; its payload is then an empty array,
                    // not null.
                    if (curCMDLen > 1) {
                        newCmd.data = new byte[curCMDLen - 1];
                        for (int index = 0; index < curCMDLen - 1; index++) {
                            newCmd.data[index] = mRxBuff[i];
                            checkSumCalc += mRxBuff[i];
                            i++;
                        }
                    } else {
                        newCmd.data = new byte[0];
                    }
                    // Both sums are byte additions that wrap, so only the low eight bits of
                    // length, device, command and payload are compared.
                    if (checkSum != checkSumCalc) {
                        // Not a frame: scanning resumes after its header and no byte is dropped.
                        i = lengthAt;
                        step = DecodeStep.RX_DECODE_START;
                        break;
                    }
                    mInCMDQueue.pushCMD(newCmd);
                    step = DecodeStep.RX_DECODE_START;
                    // drop the consumed bytes from the receive buffer
                    dataLeftLen -= i;
                    mRxBuffLen -= i;
                    for (int index = 0; index < dataLeftLen; index++) {
                        mRxBuff[index] = mRxBuff[index + i];
                    }
                    // Restarts at the start of the shifted buffer; i was one past the frame's end,
                    // so any unmatched bytes ahead of its header were dropped along with it.
                    i = 1;
                    ret = true;
                    break;

                default:
                    i++;
                    break;
            }
        }

        return ret;
    }

    /**
     * Builds mCurOutCMD from reqdata and records its command as sendingCMD. Returns false and
     * leaves the previous frame in place when the frame would exceed UART_CMD_MAX_LEN. The device
     * field always carries DEVICE_M_HS; reqdata.device only picks the second header byte.
     */
    public boolean OutCmdEncode(UartCmd reqdata) {
        boolean ret = false;
        // Starts at DEVICE_M_HS to include the device-type byte written below. This matches the sum
        // InCmdDecode builds from length, device, command and payload.
        byte checkSum = CmdIndicator.DEVICE_M_HS;
        // Counts the command byte plus the payload.
        int dataLength = 1;

        if (reqdata.data != null) {
            dataLength += reqdata.data.length;
        }
        if (dataLength + GeneralParam.FIXED_PORTION_LEN <= GeneralParam.UART_CMD_MAX_LEN) {
            byte[] cmdTemp = new byte[dataLength + GeneralParam.FIXED_PORTION_LEN];
            sendingCMD = reqdata.cmd;
            cmdTemp[CmdOffset.CMD_HEADER1_OFFSET] = CmdIndicator.CMD_HEADER_1;
            // Device 0x20 selects CMD_HEADER_3 as the second header byte; any other value,
            // including the 0 from SendCmd and the 0xff from SendCmdRequst, selects CMD_HEADER_2.
            if (reqdata.device == 0x20) {
                cmdTemp[CmdOffset.CMD_HEADER2_OFFSET] = CmdIndicator.CMD_HEADER_3;
            } else {
                cmdTemp[CmdOffset.CMD_HEADER2_OFFSET] = CmdIndicator.CMD_HEADER_2;
            }
            cmdTemp[CmdOffset.CMD_DEVICE_TYPE_OFFSET] = CmdIndicator.DEVICE_M_HS;
            cmdTemp[CmdOffset.CMD_DATA_OFFSET] = reqdata.cmd;
            checkSum += reqdata.cmd;
            if (dataLength > 1) {
                for (int i = 1; i < dataLength; i++) {
                    cmdTemp[i + CmdOffset.CMD_DATA_OFFSET] = reqdata.data[i - 1];
                    checkSum += reqdata.data[i - 1];
                }
            }

            // Adds the length, checksum and device bytes: a command with two payload bytes has
            // dataLength 3 and a length byte of 6.
            dataLength = dataLength + CmdOffset.CMD_DEVICE_TYPE_OFFSET - 1;
            // The length byte joins the sum last, after the command and the payload.
            checkSum += (byte) dataLength;
            cmdTemp[CmdOffset.CMD_LENGTH_OFFSET] = (byte) dataLength;
            cmdTemp[CmdOffset.CMD_CHECKSUM_OFFSET] = checkSum;

            mCurOutCMD = cmdTemp;
            ret = true;
        }

        return ret;
    }

    /**
     * Encodes the bare command at once and marks it as in flight, so the next due CheckCmdSend
     * repeats it instead of taking a request from the queue.
     */
    public void SendCmd(byte cmd) {
        UartCmd tempCMD = new UartCmd();
        tempCMD.device = 0;
        tempCMD.cmd = cmd;
        OutCmdEncode(tempCMD);
        outCMDReqFlag = true;
        outCMDSendingFlag = true;
    }

    public void SendCmd(byte device, byte cmd) {
        UartCmd tempCMD = new UartCmd();
        tempCMD.device = device;
        tempCMD.cmd = cmd;
        OutCmdEncode(tempCMD);
        outCMDReqFlag = true;
        outCMDSendingFlag = true;
    }

    /**
     * Queues a request with device 0xff, which encodes with CMD_HEADER_2; returns false when the
     * queue is full or the payload is too long.
     */
    public boolean SendCmdRequst(byte cmd, byte[] data, int length) {
        return mOutCMDReqQueue.pushCMDReq((byte) 0xff, cmd, data, length);
    }

    public boolean SendCmdRequst(byte device, byte cmd, byte[] data, int length) {
        return mOutCMDReqQueue.pushCMDReq(device, cmd, data, length);
    }

    public void resetSendTick() {
        cmdSendTick = GeneralParam.UART_TX_TICK;
    }

    public void clearSendTick() {
        cmdSendTick = 0;
    }

    /**
     * Called on a regular tick. Work runs only when the countdown reaches zero, so with
     * UART_TX_TICK at N, N calls return early between decisions; a pending acknowledgement zeroes
     * the countdown, so it is handled on this call.
     */
    public int CheckCmdSend() {
        int ret = NO_CMD_NEED_TO_SEND;

        if (mCurCMDAck) {
            clearSendTick();
        }

        if (cmdSendTick > 0) {
            cmdSendTick--;
            return ret;
        } else {
            resetSendTick();
        }

        // Timeout is checked before the acknowledgement. After the first send,
        // SENDING_CMD_REPEAT_MAX plus one repeats pass before this branch drops the queue and the
        // sending state.
        if (outCMDRptCnt > GeneralParam.SENDING_CMD_REPEAT_MAX) {
            ret = CMD_REPEAT_TIMEOUT;
            mCurCMDAck = false;
            ClearSendQueue();
            ClearSendingCmd();
        } else if (mCurCMDAck) {
            mCurCMDAck = false;
            outCMDRptCnt = 0;
            // With the queue empty the sender goes idle; otherwise the next request is encoded and
            // the repeat count starts again from zero.
            if (mOutCMDReqQueue.getLength() == 0) {
                outCMDReqFlag = false;
                outCMDSendingFlag = false;
                mCurCMDAck = false;
                sendingCMD = OutCmdE.MH_CMD_NONE;
                ret = NO_CMD_NEED_TO_SEND;
            } else {
                outCMDSendingFlag = true;
                OutCmdEncode(mOutCMDReqQueue.getCMDReq());
                ret = CMD_NEED_TO_SEND;
            }
        } else if (outCMDReqFlag) {
            // A frame already in flight without an acknowledgement is requested again and counted
            // as a repeat; otherwise the oldest queued request is encoded as the first try.
            if (outCMDSendingFlag) {
                outCMDRptCnt++;
            } else {
                outCMDSendingFlag = true;
                OutCmdEncode(mOutCMDReqQueue.getCMDReq());
                outCMDRptCnt = 0;
            }
            ret = CMD_NEED_TO_SEND;
        } else {
            sendingCMD = OutCmdE.MH_CMD_NONE;
        }

        return ret;
    }

    /**
     * Set when the peer acknowledges the frame in flight; CheckCmdSend consumes it and clears it.
     */
    public void setAckRcvd(boolean ack) {
        mCurCMDAck = ack;
    }

    public byte getSendingCmd() {
        return sendingCMD;
    }

    public byte[] getOutCmd() {
        return mCurOutCMD;
    }

    public int getInCmdCnt() {
        return mInCMDQueue.getLength();
    }

    /**
     * index is only checked against UART_CMD_MAX_NUM; each call removes and returns the oldest
     * decoded command, or null when none remain.
     */
    public UartCmd getInCmd(int index) {
        UartCmd ret;

        if (index >= GeneralParam.UART_CMD_MAX_NUM) {
            ret = null;
        } else {
            ret = mInCMDQueue.getCMD();
        }

        return ret;
    }

    /**
     * FIFO of the commands decoded by InCmdDecode.
     */
    class InCMDQueue {
        private ArrayList<UartCmd> mInCMDArray = new ArrayList<UartCmd>();

        public void clear() {
            mInCMDArray.clear();
        }

        /**
         * Has no size limit of its own; InCmdDecode stops decoding at UART_CMD_MAX_NUM.
         */
        public boolean pushCMD(UartCmd data) {
            boolean ret = false;

            mInCMDArray.add(data);
            ret = true;

            return ret;
        }

        public int getLength() {
            return mInCMDArray.size();
        }

        public UartCmd getCMD() {
            UartCmd cmd;

            if (mInCMDArray.size() > 0) {
                cmd = mInCMDArray.get(0);
                mInCMDArray.remove(0);
            } else {
                cmd = null;
            }

            return cmd;
        }
    }

    /**
     * FIFO of outgoing requests. As an inner class it keeps the outer outCMDReqFlag in step,
     * clearing it with the queue and setting it on each accepted push.
     */
    class OutCMDReqQueue {
        private ArrayList<UartCmd> mCMDReqQueue = new ArrayList<UartCmd>();

        public void clear() {
            mCMDReqQueue.clear();
            outCMDReqFlag = false;
        }

        /**
         * Copies the first length bytes of data; a length of zero or less leaves data null, which
         * OutCmdEncode treats as no payload.
         */
        public boolean pushCMDReq(byte device, byte cmd, byte[] data, int length) {
            boolean ret = false;

            if (length < GeneralParam.MAX_UECD_CMD_LEN && mCMDReqQueue.size() < GeneralParam.UART_CMD_OUTQUEUE_SIZE) {
                UartCmd reqdata = new UartCmd();
                reqdata.device = device;
                reqdata.cmd = cmd;
                if (length > 0) {
                    reqdata.data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        reqdata.data[i] = data[i];
                    }
                }
                mCMDReqQueue.add(reqdata);
                ret = true;
                outCMDReqFlag = true;
            }

            return ret;
        }

        public int getLength() {
            return mCMDReqQueue.size();
        }

        public UartCmd getCMDReq() {
            UartCmd cmd;

            if (mCMDReqQueue.size() > 0) {
                cmd = mCMDReqQueue.get(0);
                mCMDReqQueue.remove(0);
            } else {
                cmd = null;
            }

            return cmd;
        }
    }
}
