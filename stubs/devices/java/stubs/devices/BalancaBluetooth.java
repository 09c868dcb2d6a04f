/*
 * Stand-in for a Bluetooth livestock scale: with an animal on it, it sends the weight as a line of
 * text ("ST 24.5 kg", "ST" for a stable reading) once a second and, a moment later (as a real
 * scale takes to answer), in answer to every request the app writes, which is what each scale
 * model's code reads.
 */
package stubs.devices;

import android.bluetooth.BluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class BalancaBluetooth extends DispositivoBluetooth {

    /** How long the scale takes to answer a request. */
    private static final long RESPOSTA_MS = 100;

    private volatile Float peso;

    public BalancaBluetooth(String endereco, String nome) {
        super(endereco, nome);
    }

    /** An animal of this weight (kg) stands on the scale. */
    public void pesar(float kg) {
        peso = kg;
    }

    @Override
    protected void recebido(byte[] pedido) {
        Thread resposta = new Thread(() -> {
            try {
                Thread.sleep(RESPOSTA_MS);
                enviarPeso();
            } catch (InterruptedException ignore) {
            }
        }, "balanca " + endereco + " resposta");
        resposta.setDaemon(true);
        resposta.start();
    }

    @Override
    protected void ligou(BluetoothSocket ligacao) {
        Thread continuo = new Thread(() -> {
            try {
                for (int i = 0; i < 50 && !aberta(ligacao); i++) Thread.sleep(100);
                while (aberta(ligacao)) {
                    enviarPeso();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignore) {
            }
        }, "balanca " + endereco);
        continuo.setDaemon(true);
        continuo.start();
    }

    private void enviarPeso() {
        Float kg = peso;
        if (kg != null) enviar(String.format(Locale.ROOT, "ST %.1f kg\r\n", kg).getBytes(StandardCharsets.US_ASCII));
    }
}
