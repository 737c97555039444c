package com.CysaRen.cysaren;

/**
 * Command codes. xx2HS are device-to-handset and HS2xx are handset-to-device. With a one-byte
 * Length of 0, the checksum for command 0x72 is 0x72 + 0x00 = 0x72. Codes 0x80 and above are
 * negative as byte, e.g. 0xC5 is -59. Compare a received value as (b & 0xff) against (c & 0xff),
 * or byte against byte, never an unmasked int against these constants.
 */
public class OutCmdE {
	final static byte MH_CMD_NONE = (byte) (0); // 无/初始命令

	/**
	 * As a byte this is -1.
	 */
	final static byte MH_CMD_UNKNOW = (byte) (0xff); // 不定命令

	// Header(命令头) + Command(编码) + Length(内容长度) + CheckSum(校验和) [+ Separator(终止符) + Content(数据)]
	// Header = 1110 0100 = E4
	// Length为变长（1,2,3）；
	// CheckSum为从Command到CheckSum前一字节的累加和；
	// Separator = 10101010 = AA

	// 血糖

	// 系统: 0 0000, 业务: 0 0000
	// 初始功能发送时间同步命令
	final static byte MH_CMD_BGM2HS_TIME_RE = (byte) (0x70);
	// Header + (Command) + (Length=4) + CheckSum [+ (Separator=10101010) + (年1B,月2A,日30)]

	// 业务: 00001
	// 测试纸插入命令
	final static byte MH_CMD_BGM2HS_PAPER_DETECTED = (byte) (0x72);
	// Header + (Command) + (Length=0) + CheckSum

	// 检查是否为频繁变换测试纸的无效试纸
	final static byte MH_CMD_BGM2HS_EXIST_INVALID_PAPER = (byte) (0x74);

	// 重声&恢复业务、超时检测命令
	final static byte MH_CMD_BGM2HS_LAST_BOXCODE = (byte) (0x73);
	// Header + (Command) + (Length=0) + CheckSum

	// 业务: 00010
	// 测试结果反馈 &（超时检测）
	// 复合性测试，包含对“检测纸条 保留或抛弃指令”的确认
	final static byte MH_CMD_BGM2HS_RESULT = (byte) (0x75);
	// Header + (Command) + (Length=2) + CheckSum + (Separator=10101010) + (2B:
	// 0保留,1抛弃)

	// 给糖标号确认
	final static byte MH_CMD_BGM2HS_BOXCODE_RECVD = (byte) (0x78);
	// Header + (Command) + (Length=0) + CheckSum

	final static byte MH_CMD_BGM2HS_READY = (byte) (0x71);

	/**
	 * Device-to-handset codes keep one high nibble per device (BGM 7, BPM 5, ECG 8, TEMP 6, BOX
	 * 9). The low nibble gives the message: 1 ready, 5 result, 6 test fail, 7 test-mode confirm, 9
	 * version info.
	 */
	final static byte MH_CMD_BGM2HS_TESTMODE_CONFIRM = (byte) (0x77);

	final static byte MH_CMD_BGM2HS_TEST_FAIL = (byte) 0x76;

	final static byte MH_CMD_BGM2HS_VERSION_INFO = (byte) (0x79);

	final static byte MH_CMD_BPM2HS_TESTMODE_CONFIRM = (byte) 0x57;

	final static byte MH_CMD_BPM2HS_TEST_FAIL = (byte) 0x56;
	// 广播、业务: 00101
	final static byte MH_CMD_BPM2HS_READY = (byte) (0x51);
	// Header + (Command) + (Length=0) + CheckSum

	// 启动测量请求、业务: 00101
	final static byte MH_CMD_BPM2HS_START_REQUEST = (byte) (0x52);
	// Header + (Command) + (Length=0) + CheckSum

	// 终端启动测量确认命令
	final static byte MH_CMD_BPM2HS_START_CONFIRM = (byte) (0x50);
	// Header + (Command) + (Length=0) + CheckSum

	// 终端停止测量确认命令
	final static byte MH_CMD_BPM2HS_STOP_CONFIRM = (byte) (0x53);
	// Header + (Command) + (Length=0) + CheckSum

	final static byte MH_CMD_BPM2HS_INSTANTANEOUS = (byte) 0x54;

	// 测试完成结果反馈(包括结果和波形)、业务: 00110
	final static byte MH_CMD_BPM2HS_RESULT = (byte) (0x55);

	/**
	 * BPM version info is 0x58, not 0x59 like the other devices' low nibble 9.
	 */
	final static byte MH_CMD_BPM2HS_VERSION_INFO = (byte) (0x58);

	// ECG
	// 广播、业务: 10000
	final static byte MH_CMD_ECG2HS_READY = (byte) (0x81);
	// Header + (Command) + (Length=0) + CheckSum

	// 终端测量启动请求、业务: 10000
	final static byte MH_CMD_ECG2HS_START_REQUEST = (byte) (0x82);
	// Header + (Command) + (Length=0) + CheckSum

	// 终端启动测量确认命令
	final static byte MH_CMD_ECG2HS_START_CONFIRM = (byte) (0x80);
	// Header + (Command) + (Length=1) + CheckSum + (Separator=10101010) +
	// Content=1B 1:可以测量 0:不可以测量

	// 终端停止测量确认命令
	final static byte MH_CMD_ECG2HS_STOP_CONFIRM = (byte) (0x83);
	// Header + (Command) + (Length=1) + CheckSum + (Separator=10101010) +
	// Content=1B 1:成功停止测量 0:未在测量或停止测量超时

	// 心电实时波形
	final static byte MH_CMD_ECG2HS_INSTANTANEOUS = (byte) 0x84;

	// 测试完成结果反馈(包括结果和波形)、业务: 10001
	final static byte MH_CMD_ECG2HS_RESULT = (byte) (0x85);

	/**
	 * ECG result, fail and confirm follow the shared low-nibble pattern: 5, 6, 7.
	 */
	final static byte MH_CMD_ECG2HS_TEST_FAIL = (byte) 0x86;

	// 业务: 10001
	final static byte MH_CMD_ECG2HS_ECG_PARSE = (byte) (0x88);

	final static byte MH_CMD_ECG2HS_TESTMODE_CONFIRM = (byte) 0x87;

	final static byte MH_CMD_ECG2HS_VERSION_INFO = (byte) (0x89);

	// 体温

	final static byte MH_CMD_TEMP2HS_READY = (byte) (0x61);

	// 体温测量开机确认
	final static byte MH_CMD_TEMP2HS_START_CONFIRM = (byte) (0x60);

	/**
	 * Start request uses low nibble 2, as BPM 0x52 and ECG 0x82 do.
	 */
	final static byte MH_CMD_TEMP2HS_START_REQUEST = (byte) (0x62);

	final static byte MH_CMD_TEMP2HS_RESULT = (byte) (0x65);

	final static byte MH_CMD_TEMP2HS_TEST_FAIL = (byte) 0x66;

	final static byte MH_CMD_TEMP2HS_TESTMODE_CONFIRM = (byte) 0x67;

	final static byte MH_CMD_TEMP2HS_VERSION_INFO = (byte) (0x69);

	// ==BGM==
	// 开始测试命令
	final static byte MH_CMD_HS2BGM_TESTMODE = (byte) 0xc5;
	// 终端回复广播命令
	final static byte MH_CMD_HS2BGM_ATTENTION = (byte) 0xc7;
	// 检查盒码命令[MAC地址前6字节，3*8=24位]
	final static byte MH_CMD_HS2BGM_BOXCODE_CHECK = (byte) 0xc2;
	// 请求盒码命令（终端接收到BOX1B的ID，立即回复）
	final static byte MH_CMD_HS2BGM_BOXCODE_CONFIRM = (byte) 0xc1;
	// 检测软件版本的命令
	final static byte MH_CMD_HS2BGM_VERSION_CHECK = (byte) 0xc4;
	// ==BGM==

	// ==BPM==
	// 启动工作命令
	final static byte MH_CMD_HS2BPM_START_WORK = (byte) 0xa0;
	// 终端回复广播命令
	final static byte MH_CMD_HS2BPM_ATTENTION = (byte) 0xa7;

	// 停止工作命令
	final static byte MH_CMD_HS2BPM_STOP_WORK = (byte) 0xa3;
	// 开始测试命令
	final static byte MH_CMD_HS2BPM_TESTMODE = (byte) 0xa5;
	// 检测软件版本的命令
	final static byte MH_CMD_HS2BPM_VERSION_CHECK = (byte) 0xa4;
	// ==BPM==

	// ==ECG==
	// 启动工作命令
	final static byte MH_CMD_HS2ECG_START_WORK = (byte) 0xd0;
	// 停止工作命令
	final static byte MH_CMD_HS2ECG_STOP_WORK = (byte) 0xd1;
	// 开始测试命令
	final static byte MH_CMD_HS2ECG_TESTMODE = (byte) 0xd5;
	// 检测软件版本的命令
	final static byte MH_CMD_HS2ECG_VERSION_CHECK = (byte) 0xd4;
	// 回复广播命令
	final static byte MH_CMD_HS2ECG_ATTENTION = (byte) 0xd7;
	// ==ECG==

	// ==BOX==
	// 停止工作命令
	final static byte MH_CMD_HS2BOX_STOP_WORK = (byte) 0xe1;
	// 检测软件版本的命令
	final static byte MH_CMD_HS2BOX_VERSION_CHECK = (byte) 0xe4;
	// 终端回复广播命令
	final static byte MH_CMD_HS2BOX_ATTENTION = (byte) 0xe7;
	// ==BOX==

	// ==TEMP==
	// 启动工作命令
	final static byte MH_CMD_HS2TEMP_START_WORK = (byte) 0xb0;
	// 终端回复广播命令
	final static byte MH_CMD_HS2TEMP_ATTENTION = (byte) 0xb7;
	// 开始测试命令
	final static byte MH_CMD_HS2TEMP_TESTMODE = (byte) 0xb5;
	// 检测软件版本的命令
	final static byte MH_CMD_HS2TEMP_VERSION_CHECK = (byte) 0xb4;
	// ==TEMP==

	// ==BOX==
	final static byte MH_CMD_BOX2HS_READY = (byte) 0x91;

	/**
	 * BOX has two result codes. 0x96 is a second result here, while the other devices use low
	 * nibble 6 for test fail.
	 */
	final static byte MH_CMD_BOX2HS_RESULT1 = (byte) 0x95;
	final static byte MH_CMD_BOX2HS_RESULT2 = (byte) 0x96;
	/**
	 * Low nibble 3 is stop confirm, as in BPM 0x53 and ECG 0x83.
	 */
	final static byte MH_CMD_BOX2HS_STOP_CONFIRM = (byte) 0x93;

	final static byte MH_CMD_BOX2HS_VERSION_INFO = (byte) 0x99;

	// ==BOX==

}
