/*
 * Switches a device on or off by writing command strings to a file path. open creates a writer
 * that truncates the file, powerOn and powerOff each write and flush one command, and close
 * releases the writer. open must run before the others, because they use the writer it creates.
 */
package com.belreza.rcampo2.hardware.lfrfid;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DeviceControl {
    private File device;
    private BufferedWriter bufferedWriter;

    public DeviceControl(String path)
    {
        device = new File(path);
    }

    public boolean available()
    {
        return (device != null && device.exists());
    }

    public void open() throws IOException
    {
        FileWriter fileWriter = new FileWriter(device, false);
        bufferedWriter = new BufferedWriter(fileWriter);
    }

    public void powerOn() throws IOException
    {
        bufferedWriter.write("-wdout94 1");
        bufferedWriter.flush();
    }

    public void powerOff() throws IOException
    {
        bufferedWriter.write("-wdout94 0");
        bufferedWriter.flush();
    }

    public void close() throws IOException
    {
        bufferedWriter.close();
    }
}
