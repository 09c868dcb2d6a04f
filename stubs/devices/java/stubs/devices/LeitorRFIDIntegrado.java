/*
 * Stand-in for the built-in low-frequency RFID reader of the field terminals: its power switch (a
 * GPIO control file) and its serial port, which the app's RFID reader opens on the device, are
 * a file and a named pipe (the serial line) of this machine here. A tag held to the powered reader
 * puts the reader's 30-byte frame for an animal tag (FDX-B: the national number and the country
 * code, in hexadecimal, lowest digit first) on the line.
 */
package stubs.devices;

import android.content.Context;

import com.belreza.rcampo2.hardware.lfrfid.DeviceControl;
import com.belreza.rcampo2.hardware.lfrfid.PortControl;
import com.belreza.rcampo2.hardware.lfrfid.RFID;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LeitorRFIDIntegrado {

    private final File gpio;
    private final File porta;
    /** The reader's end of the serial line, kept open so the app's end opens at once. */
    private final RandomAccessFile linha;

    public LeitorRFIDIntegrado() throws IOException, InterruptedException {
        File pasta = Files.createTempDirectory("lfrfid").toFile();
        gpio = new File(pasta, "pin");
        porta = new File(pasta, "ttyMT2");
        gpio.createNewFile();
        if (new ProcessBuilder("mkfifo", porta.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo " + porta);
        }
        linha = new RandomAccessFile(porta, "rw");
        // deleted on exit in the reverse order: the files, then their folder
        for (File f : new File[]{pasta, gpio, porta}) f.deleteOnExit();
    }

    /** Points the app's reader (one per process) at this reader's control file and port. */
    public LeitorRFIDIntegrado instalar(Context context) {
        RFID rfid = RFID.Instance(context);
        ReflectionHelpers.setField(rfid, "deviceControl", new DeviceControl(gpio.getPath()));
        ReflectionHelpers.setField(rfid, "portControl", new PortControl(porta.getPath(), rfid));
        return this;
    }

    /** Whether the app switched the reader's power on ("-wdout94 1" on the control file). */
    public boolean ligado() throws IOException {
        return new String(Files.readAllBytes(gpio.toPath()), StandardCharsets.US_ASCII).endsWith(" 1");
    }

    /** A tag of 15 digits (country code, then the 12-digit national number) held to the reader. */
    public void ler(String chip) throws IOException {
        if (!ligado()) return;
        String nacional = String.format("%010X", Long.parseLong(chip.substring(3)));
        String pais = String.format("%04X", Integer.parseInt(chip.substring(0, 3)));
        String quadro = "\u0002" + new StringBuilder(nacional).reverse() + new StringBuilder(pais).reverse()
                + "10000000000000" + "\u0003";
        linha.write(quadro.getBytes(StandardCharsets.US_ASCII));
    }

    /** Takes the reader out: the line closes. */
    public void remover() throws IOException {
        linha.close();
    }
}
