/*
 * Stand-in for the FFmpeg JNI helper. The native codec can't run here, so runCommand decodes no
 * audio: when the input file ("-i") exists it writes the output file (the last argument) as a
 * 16-bit PCM WAV with the command's rate ("-ar") and channels ("-ac") and no samples.
 * Returns 0 when the output was written, 1 otherwise.
 */
package cn.dxjia.ffmpeg.library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FFmpegNativeHelper {
    public static int runCommand(String command) {
        String[] args = command.trim().split("\\s+");
        String input = null;
        int rate = 44100, channels = 1;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-i".equals(args[i])) {
                input = args[i + 1];
            } else if ("-ar".equals(args[i])) {
                rate = Integer.parseInt(args[i + 1]);
            } else if ("-ac".equals(args[i])) {
                channels = Integer.parseInt(args[i + 1]);
            }
        }
        if (input == null || !new File(input).exists()) {
            return 1;
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(0);
        try (FileOutputStream out = new FileOutputStream(args[args.length - 1])) {
            out.write(header.array());
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
