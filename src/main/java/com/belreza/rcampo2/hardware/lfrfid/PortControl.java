/*
 * Reads frames from a serial port file on a background thread and decodes each frame into a text
 * code. Frames of exactly 30 bytes are decoded by reordering hex digits; other frames pass an XOR
 * check before being accepted. Each accepted code goes through the handler to the listener on the
 * thread that owns the handler. start replaces any earlier reading thread, and stop interrupts the
 * current one.
 */
package com.belreza.rcampo2.hardware.lfrfid;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class PortControl implements Runnable {
    private File comPort;
    private FileInputStream fileInputStream;
    private Thread thread;
    private Listener listener;

    public PortControl(String path, Listener listener)
    {
        comPort = new File(path);
        this.listener = listener;
    }

    public boolean available()
    {
        return (comPort != null && comPort.exists());
    }

    /**
     * Interrupting an earlier thread only asks it to leave its loop at its next check. The new
     * thread opens the port on its own.
     */
    public void start()
    {
        if (thread != null)
            thread.interrupt();
        thread = new Thread(this);
        thread.start();
    }

    public void stop()
    {
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void run()
    {
        // This local stream, not the field of the same name, is the one the loop reads and the
        // finally block closes.
        FileInputStream fileInputStream = null;
        try
        {
            fileInputStream = new FileInputStream(comPort);

            String carry;
            char[] carrychr;
            char[] OneCardUid = new char[30];

            byte[] array = null;

            // Polls available() without waiting, so it loops again at once when nothing is
            // pending. Normally only an interrupt ends it.
            while (!Thread.currentThread().isInterrupted())
            {
                int available = fileInputStream.available();
                if (available > 0)
                {
                    // Uses a fresh zeroed 94-byte buffer for each read. The count returned by read
                    // is not used, so the frame length comes from trimming trailing zero bytes.
                    byte[] bytes = new byte[94];
                    fileInputStream.read(bytes);
                    // ignora os zeros no fim do buffer
                    int idlength = bytes.length;
                    for (int i = bytes.length - 1; i >= 0; i--)
                    {
                        if (bytes[i] != 0x00)
                            break;

                        idlength--;
                    }

                    if (idlength <= 0)
                        continue;

                    byte[] RecvMsg = Arrays.copyOfRange(bytes, 0, idlength);
                    carry = new String(RecvMsg);

                    String result = "";

                    // Characters 1 to 10, reversed, form the main number, and characters 11 to 13,
                    // reversed, form a prefix. Example: 1000000000 reverses to 0000000001, giving
                    // code 1; 300 reverses to 003, giving 3. Padding then yields 3000000000001.
                    if (RecvMsg.length == 30)
                    {
                        carrychr = new char[30];

                        int j = 1;
                        for (int i = 9; i >= 0; i--)
                        {
                            carrychr[i] = carry.substring(j, j + 1).charAt(0);
                            j = j + 1;
                        }
                        for (int i = 0; i <= 9; i++)
                        {
                            OneCardUid[i] = carrychr[i];
                        }
                        String data = "";
                        for (int k = 0; k <= 9; k++)
                        {
                            data += OneCardUid[k];
                        }
                        String code = "";
                        // A non-hex character throws here, outside any inner catch, so it reaches
                        // the outer catch and ends the reading thread.
                        long facility = Long.parseLong(data, 16);
                        code = Long.toString(facility);
                        // Ten hex digits can reach 1099511627775, which has thirteen decimal
                        // digits, so such values leave result empty and the frame is dropped.
                        if (code.length() >= 1 && code.length() <= 12)
                        {
                            j = 14;
                            for (int i = 10; i <= 13; i++)
                            {
                                carrychr[i] = carry.substring(j, j + 1).charAt(0);
                                j = j - 1;
                            }
                            for (int i = 10; i <= 13; i++)
                            {
                                OneCardUid[i] = carrychr[i];
                            }
                            String data1 = "";
                            for (int k = 11; k <= 13; k++)
                            {
                                data1 += OneCardUid[k];
                            }
                            String code1 = "";
                            long facility1 = Long.parseLong(data1, 16);
                            code1 = Long.toString(facility1);
                            // Zeros go between the prefix and the code, bringing code up to 12
                            // digits. The prefix is not padded, so the total length varies with
                            // its digit count.
                            int n = 12 - code.length();
                            while (n > 0)
                            {
                                code1 += "0";
                                n--;
                            }
                            code1 += code;
                            result = code1;
                        }
                    }
                    else
                    {
                        // verifica o BCC (xor dos bytes hex) antes de aceitar a leitura
                        int CheckBCC = 0;
                        array = new byte[4];
                        if (RecvMsg.length < 12)
                            continue;
                        try
                        {
                            for (int j = 1; j <= 9; j = j + 2)
                            {
                                // Example: XOR of the pairs 01, 02, 04, 08 and 10 is 0x1F. This is
                                // compared with the raw byte at index 11, not with hex text. Frames
                                // shorter than 12 bytes are skipped.
                                CheckBCC ^= Integer.parseInt(carry.substring(j, j + 2), 16);
                            }
                        }
                        catch (RuntimeException ex)
                        {
                            // A non-hex pair skips only this frame, and the thread keeps running.
                            continue;
                        }
                        array[0] = (byte) (CheckBCC & 0xFF);
                        if (array[0] == RecvMsg[11])
                        {
                            // The accepted text drops the first character and the last two: a
                            // 14-byte frame yields characters 1 to 11.
                            result = carry.substring(1, carry.length() - 2);
                        }
                    }

                    // Delivery goes through the handler, so the listener runs on the handler's
                    // Looper thread and not on this reading thread.
                    if (result != null && !result.isEmpty()) {
                        Message message = handler.obtainMessage();
                        message.obj = result;
                        handler.sendMessage(message);

                        try
                        {
                            Thread.sleep(5);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            // Restoring the interrupt flag lets the while condition see it and end
                            // the loop.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
            // Reached only when the thread was interrupted. An exception leaves the close to finally.
            fileInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Also runs after the normal close. Closing a FileInputStream that is already closed
            // has no effect.
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The no-argument constructor binds to the Looper of the thread that constructs PortControl,
     * so that thread must have one.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null && msg.obj != null && msg.obj instanceof String) {
                listener.onRead((String) msg.obj);
            }
        }
    };

    public interface Listener {
        void onRead(String text);
    }
}
