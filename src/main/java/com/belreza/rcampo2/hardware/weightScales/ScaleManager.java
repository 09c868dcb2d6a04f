/*
 * Connects to a Bluetooth weighing scale over an RFCOMM socket, reads weights repeatedly on a
 * worker thread and reports them to a Listener. Instance chooses one static shared manager from
 * the configured device model and address, and keeps it until either of them changes. Subclasses
 * supply the command written each cycle and decide how a reply line becomes a weight and a
 * stability flag. The worker posts raw bytes and status codes to a Handler, which parses them and
 * calls the Listener on the Handler's Looper thread. Each worker carries an id taken from workId,
 * so messages from a replaced worker are ignored.
 */
package com.belreza.rcampo2.hardware.weightScales;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.devicesManager.devices.Balanca;
import com.belreza.rcampo2.activities.devicesManager.devices.Device;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScaleManager {

    /**
     * Shared instance handed out by Instance. It starts as a base manager without a device and is
     * replaced when the model or address changes.
     */
    public static ScaleManager current = new ScaleManager();

    protected BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    protected BluetoothDevice bluetoothDevice;
    protected BluetoothSocket bluetoothSocket;
    protected Context context;

    private ConnectTread connectTread;
    private WorkThread workThread;
    private Listener listener;
    private boolean requested, running;
    private Object workCompleteSync = new Object();
    private int workId;

    /**
     * Reads the configured scale through Balanca, stores the context on the current instance, and
     * returns current. It disconnects the old instance and swaps in a new one only when the class
     * or the address differs. The default case keeps any existing subclass whose address matches.
     * With no device configured, the existing instance is disconnected and its device is cleared
     * rather than replaced.
     */
    public static ScaleManager Instance(Context context){
        final Device device = new Balanca(context);
        final BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        current.context = context;
        if (bluetoothDevice == null){
            current.disconnect();
            current.setAddress(null);
        } else {
            final String model = device.getModel();
            switch (model) {
                case "ICONIXFX15":
                case "Iconix FX15":
                    if (!(current instanceof IconixFX15) || !current.isAddress(bluetoothDevice)) {
                        current.disconnect();
                        current = new IconixFX15(context, bluetoothDevice);
                    }
                    break;
                case "ICONIXFX41":
                case "Iconix FX41":
                    if (!(current instanceof IconixFX41) || !current.isAddress(bluetoothDevice)) {
                        current.disconnect();
                        current = new IconixFX41(context, bluetoothDevice);
                    }
                    break;
                case "PESTRONIXPLIDP":
                case "Pestronix PLIDp":
                    if (!(current instanceof Pestronix) || !current.isAddress(bluetoothDevice)) {
                        current.disconnect();
                        current = new Pestronix(context, bluetoothDevice);
                    }
                    break;
                case "EZIWEIGH":
                case "Tru-Test EziWeigh 6/7":
                    if (!(current instanceof TruTestEziWeigh7i) || !current.isAddress(bluetoothDevice)) {
                        current.disconnect();
                        current = new TruTestEziWeigh7i(context, bluetoothDevice);
                    }
                    break;
                default:
                    if (!current.isAddress(bluetoothDevice)) {
                        current.disconnect();
                        current = new ScaleManager(context, bluetoothDevice);
                    }
                    break;
            }
        }
        return current;
    }

    /**
     * Used for the initial shared instance; Instance sets its context later.
     */
    public ScaleManager(){
    }

    public ScaleManager(Context context, BluetoothDevice bluetoothDevice){
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * An address that fails checkBluetoothAddress, including null, counts as null. Only a change
     * of address disconnects and swaps the device; setting the same address, compared
     * case-insensitively, does nothing.
     */
    public void setAddress(String newAddress){
        String address = (BluetoothAdapter.checkBluetoothAddress(newAddress)) ? newAddress : null;
        if (!isAddress(address)){
            disconnect();
            bluetoothDevice = address != null ? bluetoothAdapter.getRemoteDevice(address) : null;
        }
    }

    /**
     * Stops the worker, cancels any connect attempt and closes the socket; errors on close are
     * only logged. Both threads are only flagged, so they may still be inside a blocking call when
     * this returns.
     */
    public void disconnect(){
        stop();
        if (connectTread != null) {
            connectTread.cancel();
        }
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception x){
            Log.v("ScaleManager", x.toString());
        }
    }

    public boolean requested() {
        return requested;
    }

    /**
     * FX15 and FX41 return true; the base class, Pestronix and TruTestEziWeigh7i return false.
     */
    public boolean allowUserRequest(){
        return false;
    }

    /**
     * Starts a requested read with the listener from the previous start.
     */
    public void request(){
        start(true, listener);
    }

    public void request(Listener listener){
        start(true, listener);
    }

    public void start(ScaleManager.Listener listener){
        start(false, listener);
    }

    /**
     * Replaces any running worker: the old one is flagged to stop, and a new one with a fresh id
     * is started. A null listener only stops the old worker. Otherwise any connect thread is
     * flagged to end, so that the new worker does the connecting.
     */
    public void start(boolean requested, ScaleManager.Listener listener) {
        stop();

        this.requested = requested;
        this.listener = listener;

        if (listener != null) {
            if (connectTread != null) {
                connectTread.cancel();
            }

            running = true;
            workThread = new WorkThread();
            workThread.start();
        }
    }

    /**
     * Sets flags only. The worker notices at the top of its loop, so it can still finish a read
     * wait of up to 5 s. Clearing running makes the Handler discard any later ON_RECEIVE packets.
     */
    public void stop() {
        running = false;
        if (workThread != null) {
            workThread.cancel();
        }
    }

    /**
     * Base rule: every line counts as stable.
     */
    public boolean parseStable(String data) {
        return true;
    }

    public String parse(byte[] bytes){
        // Decodes with the platform default charset and keeps only word characters, dots and
        // whitespace. For example, "ST,GS 12.5kg\r\n" becomes "STGS 12.5kg". Inner line breaks are
        // kept so that the Handler can split on them.
        String data = new String(bytes).replaceAll("[^\\w\\.\\s]+", "").trim();
        Log.v("ScaleManager", data);
        Log.v("ScaleManager", "length: " + data.length());
        return data;
    }

    public float parseWeight(String data) {
        // Takes the last number that starts at a word boundary, so "STGS 12.5kg" gives "12.5".
        // Digits glued to a preceding letter, as in "GS12", are not matched, and the line then
        // gives an empty string.
        String weightData = regexLastGroup("-?\\b\\d+\\.?\\d*", data);
        return TextUtil.toFloat(weightData, 0F);
    }

    /**
     * Returns the last case-insensitive match. The result is an empty string when nothing matches
     * or when either argument is null or empty.
     */
    protected String regexLastGroup(String pattern, String value) {
        String result = "";
        if (value != null && !value.isEmpty() && pattern != null && !pattern.isEmpty()) {
            int flags = Pattern.CASE_INSENSITIVE;
            Matcher matcher = Pattern.compile(pattern, flags).matcher(value);
            while (matcher.find()) {
                result = matcher.group();
            }
        }
        return result;
    }

    /**
     * Command written before each read; null means nothing is written and the worker only listens.
     */
    protected byte[] readWeightCommand(boolean requested){
        return null;
    }

    public boolean isAddress(BluetoothDevice device){
        return isAddress(device != null ? device.getAddress() : "");
    }

    /**
     * Null counts as an empty address, so a manager without a device matches a null address. The
     * comparison ignores case.
     */
    public boolean isAddress(String otherAddress) {
        otherAddress = (otherAddress != null ? otherAddress : "");
        String address = bluetoothDevice != null ? bluetoothDevice.getAddress() : "";
        return address.equalsIgnoreCase(otherAddress);
    }

    /**
     * Callbacks run on the Handler's thread. onStart comes when a worker begins, and onReceive
     * comes for each parsed line, after which shouldStop decides whether to stop the worker.
     * onStop comes when a worker ends or connecting gives up.
     */
    public static interface Listener {
        void onStart(ScaleManager manager);
        void onReceive(ScaleManager manager, float value, boolean unstable);
        boolean shouldStop(ScaleManager manager, float value, boolean unstable);
        void onStop(ScaleManager manager);
    }

    /**
     * Connects in the background and replaces any earlier connect thread; the earlier one is only
     * flagged and may finish its current attempt.
     */
    public void connect(){
        if (connectTread != null) {
            connectTread.cancel();
        }
        connectTread = new ConnectTread();
        connectTread.start();
    }

    /**
     * Blocks for the whole attempt and is called from the connect and worker threads. It closes
     * any previous socket and opens a new insecure RFCOMM socket. Any exception, including a
     * missing device, gives false. A success posts ON_CONNECT for the toast.
     */
    private boolean bluetoothSocketConnect() {
        try {
            bluetoothAdapter.cancelDiscovery();
            if (bluetoothSocket != null){
                bluetoothSocket.close();
            }
            final UUID bluetoothProtocolScc = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(bluetoothProtocolScc);
            bluetoothSocket.connect();
            handler.obtainMessage(Msg.ON_CONNECT).sendToTarget();
            return true;
        } catch (Exception x){
            Log.v("ScaleManager", x.toString());
            return false;
        }
    }

    public boolean isConnected(){
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    /**
     * Falls back to the address when the name is missing, and to an empty string when there is no
     * device.
     */
    public String getBluetoothDeviceName() {
        String name = "";
        if (bluetoothDevice != null) {
            name = bluetoothDevice.getName();
            if (name == null || name.isEmpty()) {
                name = bluetoothDevice.getAddress();
                if (name == null || name.isEmpty()) {
                    name = "";
                }
            }
        }
        return name;
    }

    /**
     * Message.what codes that the threads post to the Handler. ON_RECEIVE and ON_WORK_TIMEOUT
     * carry the worker id in arg1.
     */
    private class Msg {
        public static final int ON_CONNECT = 1;
        public static final int ON_CONNECT_MAX_TRY = 2;
        public static final int ON_CONNECT_FAIL = 3;
        public static final int ON_WORK_START = 4;
        public static final int ON_RECEIVE = 5;
        public static final int ON_WORK_TIMEOUT = 6;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the manager; every listener call and toast runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what){
                case Msg.ON_CONNECT:
                    String name = getBluetoothDeviceName();
                    String connectMsg = context.getString(R.string.ligado_a_balanca, name);
                    Toast.makeText(context, connectMsg, Toast.LENGTH_LONG).show();
                break;
                // Falls through into ON_CONNECT_FAIL, so the failure toast is also shown after
                // stopping and notifying the listener.
                case Msg.ON_CONNECT_MAX_TRY:
                    stop();
                    if (listener != null) {
                        listener.onStop(ScaleManager.this);
                    }
                case Msg.ON_CONNECT_FAIL:
                    name = getBluetoothDeviceName();
                    connectMsg = context.getString(R.string.nao_foi_possivel_ligar_a_balanca, name);
                    Toast.makeText(context, connectMsg, Toast.LENGTH_LONG).show();
                break;
                case Msg.ON_WORK_START:
                    if (listener != null) {
                        listener.onStart(ScaleManager.this);
                    }
                    break;
                case Msg.ON_RECEIVE:
                    // Packets from an earlier worker are dropped.
                    if (message.arg1 != workId) {
                        break;
                    }
                    // A packet that arrives after stop, or when there is no listener, only stops
                    // the worker again.
                    if (running && listener != null) {

                        Object object = message.obj;
                        // Anything other than a byte array is treated as an empty packet.
                        byte[] bytes = (object != null && object instanceof byte[]) ? (byte[])object : new byte[0];
                        String data = parse(bytes);

                        if (data != null && !data.isEmpty()) {
                            // A packet may hold several lines; "12.5\r\n12.6" gives two onReceive
                            // calls. The remaining lines are skipped as soon as shouldStop returns
                            // true.
                            for (String item : data.split("[\\r\\n]+")) {

                                item = item != null ? item.trim() : "";
                                if (item.isEmpty()) {
                                    continue;
                                }

                                float weight = parseWeight(item);
                                boolean stable = parseStable(item);
                                boolean unstable = !stable;

                                Log.v("ScaleManager", "data: " + item +
                                        " weight: " + weight +
                                        " stable: " + (stable ? "yes" : "no"));

                                listener.onReceive(ScaleManager.this, weight, unstable);
                                if (listener.shouldStop(ScaleManager.this, weight, unstable)) {
                                    stop();
                                    // The toast appears only for a positive stable weight;
                                    // stopping depends on the listener alone.
                                    if (weight > 0 && stable) {
                                        Toast.makeText(context, context.getString(R.string.peso_lido) + " " + weight, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        stop();
                    }
                    break;
                case Msg.ON_WORK_TIMEOUT:
                    // The id check keeps the end of a replaced worker from calling onStop for the
                    // new one.
                    if (listener != null && message.arg1 == workId) {
                        listener.onStop(ScaleManager.this);
                    }
                    break;
            }
        }
    };

    /**
     * Makes up to 10 attempts 200 ms apart, then posts ON_CONNECT_MAX_TRY. cancel only sets a flag
     * that is checked before each attempt and after a successful one, which then closes the socket.
     */
    class ConnectTread extends Thread {

        /**
         * Set by cancel, or when run ends on any path.
         */
        private boolean complete;

        @Override
        public void run() {

            final BluetoothDevice bluetoothDevice = ScaleManager.this.bluetoothDevice;

            // Without a valid address no attempt is made, and no failure message is posted.
            if (bluetoothDevice == null || !BluetoothAdapter.checkBluetoothAddress(bluetoothDevice.getAddress())) {
                Log.v("ConnectTread", "invalid device or address");
                setComplete(true);
                return;
            }

            // An already open socket ends the thread without reconnecting.
            if (isAddress(ScaleManager.this.bluetoothDevice) && isConnected()){
                Log.v("ConnectTread", "already connected");
                setComplete(true);
                return;
            }

            int maxTries = 10;
            for (int i = 0; i < maxTries; i++) {

                Log.v("ConnectTread", "i => " + i);

                if (isComplete()) {
                    Log.v("ConnectTread", "complete");
                    return;
                }

                if (bluetoothSocketConnect()){
                    Log.v("ConnectTread", "connected");
                    if (isComplete()) {
                        try {
                            bluetoothSocket.close();
                        } catch (Exception x){
                            Log.v("ConnectTread", x.toString());
                        }
                    }
                    setComplete(true);
                    return;
                }

                // There is no pause after the last attempt, so 10 attempts with 9 pauses take at
                // least 1.8 s plus the connect time.
                if (i + 1 >= maxTries) {
                    break;
                }

                try {
                    sleep(200);
                } catch (Exception x){
                }
            }

            Log.v("ConnectTread", "max tries " + maxTries);
            handler.obtainMessage(Msg.ON_CONNECT_MAX_TRY).sendToTarget();
            setComplete(true);
        }

        public void cancel(){
            complete = true;
        }

        public void setComplete(boolean complete){
            this.complete = complete;
        }

        public boolean isComplete(){
            return complete;
        }

    }

    /**
     * Each cycle connects if needed, writes the command, waits up to 5 s for bytes and posts them.
     * It repeats until cancelled or until reconnecting fails.
     */
    class WorkThread extends Thread {

        private boolean complete;
        private boolean connected;
        /**
         * Taken on the thread that calls start, so workId names the newest worker created.
         */
        private final int id = ++workId;

        @Override
        public void run(){

            final String model = current != null ? current.getClass().getSimpleName() : "none";
            Log.v("ScaleManager", "start model " + model);
            handler.obtainMessage(Msg.ON_WORK_START).sendToTarget();

            // Waits for a cancelled connect thread to end its current attempt before using the socket.
            final ConnectTread pendingConnect = connectTread;
            if (pendingConnect != null) {
                try {
                    pendingConnect.join();
                } catch (InterruptedException x) {
                }
            }

            // skip bypasses the reconnect bookkeeping on the first pass when the socket was
            // already open.
            boolean skip = false;
            // Counts failed connect attempts since the last success. After a failed first attempt
            // (count 1), the loop tries twice more, reaching 2 and then 3, which exceeds
            // maxTriesConnectedMax and ends the worker. A drop after a success likewise allows
            // three attempts.
            int maxTriesConnected = 0;
            int maxTriesConnectedMax = 2;
            if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                connected = skip = true;
            } else {
                connected = bluetoothSocketConnect();
                maxTriesConnected++;
            }

            // One failure toast for the initial attempt; failed connects inside the loop post
            // none.
            if (!connected) {
                handler.obtainMessage(Msg.ON_CONNECT_FAIL).sendToTarget();
            }

            while (!isComplete()) {

                if (!skip) {
                    if (!connected) {
                        connected = bluetoothSocketConnect();
                    }

                    if (connected){
                        maxTriesConnected = 0;
                    } else if (++maxTriesConnected <= maxTriesConnectedMax){
                        // Retries at once with no pause, because bluetoothSocketConnect itself
                        // blocks for the attempt.
                        continue;
                    } else {
                        break;
                    }
                }

                // write weight command
                byte[] command = readWeightCommand(requested);
                if (command != null) {
                    try {

                        int bytesToTransfer = command.length;
                        // The command is written in pieces of at most 1320 bytes, with a flush
                        // after each; "{RW}" is a single 4-byte write.
                        final int chunkSize = 1320;
                        int byteOffset = 0;

                        OutputStream outputStream = bluetoothSocket.getOutputStream();

                        while (bytesToTransfer > 0 && byteOffset < command.length) {
                            int bytesWillTransfer = Math.min(bytesToTransfer, chunkSize);
                            outputStream.write(command, byteOffset, bytesWillTransfer);
                            outputStream.flush();
                            bytesToTransfer -= bytesWillTransfer;
                            byteOffset += bytesWillTransfer;
                            Log.v("ScaleManager", "output");
                        }

                    } catch (Exception x){
                        Log.v("ScaleManager", x.toString());
                        // A write error marks the link as lost, and after a 100 ms pause the loop
                        // goes on to reconnect.
                        connected = false;
                        handler.obtainMessage(Msg.ON_CONNECT_FAIL).sendToTarget();
                        try {
                            sleep(100);
                        } catch (Exception x2){
                        }
                    }
                }

                // Skips the read and goes back to reconnecting.
                if (!connected) {
                    skip = false;
                    Log.v("ScaleManager", "not connected - retry");
                    continue;
                }

                // read weight response
                try {
                    // Polls available() every 200 ms until data appears or 5000 ms have passed
                    // since the command, which is about 25 polls at most.
                    long waitTimeoutMillis = 5000L;
                    long waitTimeoutDate = new Date().getTime() + waitTimeoutMillis;

                    InputStream bluetoothInputStream = bluetoothSocket.getInputStream();

                    while (true) {
                        int bytesAvailable = bluetoothInputStream.available();
                        if (bytesAvailable > 0) {
                            Log.v("ScaleManager", "input");

                            byte[] packetBytes = new byte[bytesAvailable];
                            // Only the bytes available now are taken, so a reply that arrives in
                            // pieces reaches the Handler as separate packets, and each is split
                            // into lines on its own.
                            bluetoothInputStream.read(packetBytes);

                            // Tagged with this worker's id so the Handler can drop it after a
                            // restart.
                            handler.obtainMessage(Msg.ON_RECEIVE, id, 0, packetBytes).sendToTarget();
                            break;
                        } else if (waitTimeoutDate <= new Date().getTime()) {
                            Log.v("ScaleManager", "input timeout");
                            break;
                        }
                        try {
                            sleep(200);
                        } catch (Exception x2){
                        }
                    }

                } catch (Exception x){
                    Log.v("ScaleManager", x.toString());
                    connected = false;
                    // disconnect flags the worker before closing the socket, so a read broken by
                    // that close posts no failure toast.
                    if (!isComplete()) {
                        handler.obtainMessage(Msg.ON_CONNECT_FAIL).sendToTarget();
                    }
                    try {
                        sleep(100);
                    } catch (Exception x2){
                    }
                }

                skip = false;
            }

            Log.v("ScaleManager", "stop");
            // Sent whether the loop ended by cancel or by failed reconnects; the Handler calls
            // onStop only when no newer worker has started.
            handler.obtainMessage(Msg.ON_WORK_TIMEOUT, id, 0).sendToTarget();
        }

        public void cancel() {
            setComplete(true);
        }

        public boolean isComplete() {
            // complete is guarded by the manager's workCompleteSync object, which all of its
            // workers share.
            synchronized (workCompleteSync) {
                return complete;
            }
        }

        public void setComplete(boolean complete) {
            synchronized (workCompleteSync) {
                this.complete = complete;
            }
        }

    }

}
