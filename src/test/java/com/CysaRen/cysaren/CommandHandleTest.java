package com.CysaRen.cysaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The UART decoder as UartHandleService feeds it: bytes pushed as they are read, then decoded. */
public class CommandHandleTest {
    /** A device frame: FF FE LEN CS DEV CMD data, LEN = 4 + data, CS = LEN + DEV + CMD + data. */
    private static byte[] frame(int cmd, int... data) {
        byte[] f = new byte[6 + data.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xFE;
        f[2] = (byte) (4 + data.length);
        f[4] = 3;
        f[5] = (byte) cmd;
        int cs = f[2] + f[4] + cmd;
        for (int i = 0; i < data.length; i++) {
            f[6 + i] = (byte) data[i];
            cs += data[i];
        }
        f[3] = (byte) cs;
        return f;
    }

    private static void push(CommandHandle h, byte[] bytes) {
        h.PushUartData(bytes, bytes.length);
        h.InCmdDecode();
    }

    @Test
    public void framesThatFailTheirChecksumAreNotTakenAndHideNoRealFrame() {
        CommandHandle h = new CommandHandle();
        byte[] good = frame(0x95, 0x08, 75, 96, 36, 7);
        byte[] corrupted = good.clone();
        corrupted[7]++;
        byte[] both = Arrays.copyOf(corrupted, corrupted.length + good.length);
        System.arraycopy(good, 0, both, corrupted.length, good.length);
        push(h, both);
        assertEquals(1, h.getInCmdCnt());
        assertArrayEquals(new byte[] {0x08, 75, 96, 36, 7}, h.getInCmd(0).data);

        // A header-like pair inside a frame read in part is no frame: the whole one comes once read.
        byte[] real = frame(0x96, 0xFF, 0xFE, 4, 1, 2, 3, 10, 20, 30, 40);
        push(h, Arrays.copyOf(real, 14));
        assertEquals(0, h.getInCmdCnt());
        push(h, Arrays.copyOfRange(real, 14, real.length));
        assertEquals(1, h.getInCmdCnt());
        UartCmd cmd = h.getInCmd(0);
        assertEquals((byte) 0x96, cmd.cmd);
        assertArrayEquals(Arrays.copyOfRange(real, 6, real.length), cmd.data);
    }
}
