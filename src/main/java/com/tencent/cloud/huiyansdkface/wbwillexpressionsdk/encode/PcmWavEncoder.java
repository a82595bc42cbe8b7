/*
 * Turns raw PCM bytes collected in pcmBuffer into a Base64 string, with an optional 44-byte WAV
 * header in front. encodeBase64Wav copies the buffer and builds the header from the PCM length
 * with fixed values of 16000 Hz, one channel and 32000 bytes per second. It then encodes with
 * Base64 NO_WRAP, so the result has no line breaks.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode;

import android.util.Base64;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PcmWavEncoder {
    /**
     * Must be set before encodeBase64Wav is called; when it is null, that method logs and returns
     * an empty string.
     */
    public ByteArrayOutputStream pcmBuffer;
    public boolean addWavHeader = true;

    public VideoConfig controller;

    public PcmWavEncoder(boolean addWavHeader, VideoConfig controller) {
        this.addWavHeader = addWavHeader;
        this.controller = controller;
    }

    public String encodeBase64Wav() {
        if (pcmBuffer == null) {
            WLogger.e("PcmAudioDataCallback", "fos already finished!");
            return "";
        }
        // toByteArray returns a copy, so later writes to the buffer do not change this encoding.
        byte[] pcmArray = pcmBuffer.toByteArray();
        int pcmSize = pcmArray.length;
        // For example, 32000 bytes of PCM (one second at the header's byte rate) give a 32044-byte
        // file.
        int fileSize = pcmSize + 44;
        byte[] wavArray = new byte[fileSize];

        // write wav head
        if (addWavHeader) {
            try {
                // sample rate 16000, mono, 16 bit: byte rate 32000
                byte[] header = buildWavHeader(pcmSize, fileSize, 16000, 1, 32000);
                System.arraycopy(header, 0, wavArray, 0, header.length);
                System.arraycopy(pcmArray, 0, wavArray, header.length, pcmArray.length);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            // Without a header the PCM is encoded as it is.
            wavArray = pcmArray;
        }
        // When addWavHeader is false, wavArray has been replaced by the bare PCM, so the 44 extra
        // bytes are not encoded.
        return Base64.encodeToString(wavArray, Base64.NO_WRAP);
    }

    /**
     * Every multi-byte field is written little-endian, low byte first, as RIFF requires. channels
     * goes into a single byte, and block align and bits per sample are fixed at 2 and 16.
     */
    public final byte[] buildWavHeader(long pcmSize, long totalSize,
                                  long sampleRate, int channels, long bitRate) throws IOException {

        byte[] header = new byte[44];

        // RIFF/WAVE header
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // The RIFF chunk size counts what follows these first 8 bytes.
        header[4] = (byte) ((totalSize - 8) & 0xff);
        // For the 32044-byte example the chunk size is 32036, which is 0x7D24 and is stored as
        // 0x24, 0x7D, 0, 0.
        header[5] = (byte) (((totalSize - 8) >> 8) & 0xff);
        header[6] = (byte) (((totalSize - 8) >> 16) & 0xff);
        header[7] = (byte) (((totalSize - 8) >> 24) & 0xff);

        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';

        // 'fmt ' chunk
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        // 4 bytes: size of 'fmt ' chunk
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;

        // format = 1
        header[20] = 1;
        header[21] = 0;
        header[22] = (byte) channels;
        header[23] = 0;

        // samples per second
        header[24] = (byte) (sampleRate & 0xff);
        // 16000 is 0x3E80 and is stored as 0x80, 0x3E, 0, 0.
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);

        // byte rate

        header[28] = (byte) (bitRate & 0xff);
        // 32000 is 16000 samples per second times one channel times 2 bytes; it is stored as 0x00,
        // 0x7D, 0, 0.
        header[29] = (byte) ((bitRate >> 8) & 0xff);
        header[30] = (byte) ((bitRate >> 16) & 0xff);
        header[31] = (byte) ((bitRate >> 24) & 0xff);

        // block align
        header[32] = (byte) 2;
        header[33] = 0;

        // bits per sample (16)
        header[34] = (byte) 16;
        header[35] = 0;

        //data chunk
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data size is the PCM length alone, 36 less than the RIFF chunk size.
        header[40] = (byte) (pcmSize & 0xff);
        header[41] = (byte) ((pcmSize >> 8) & 0xff);
        header[42] = (byte) ((pcmSize >> 16) & 0xff);
        header[43] = (byte) ((pcmSize >> 24) & 0xff);

        return header;
    }
}
