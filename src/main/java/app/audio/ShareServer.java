package app.audio;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams the output to computers on the network as an endless 16-bit stereo WAV over HTTP.
 * Each client has a bounded queue and its own writer thread, so feed never waits on the network.
 */
public final class ShareServer {
    public static final ShareServer INSTANCE = new ShareServer();
    public static volatile ServerSocket server;
    public static volatile int port;
    public static Context context;
    public static final CopyOnWriteArrayList<Client> listeners = new CopyOnWriteArrayList<>();

    public static final class Client implements Runnable {
        public final Socket socket;
        // About 2 s of 10 ms blocks; a full queue drops chunks rather than blocking the capture.
        public final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(200);
        public final Thread writer = new Thread(this, "MicFlow client");

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                // The request head is ignored: read up to the blank line.
                int c, run = 0;
                while ((c = in.read()) >= 0) {
                    if (c == '\n') { if (++run == 2) break; } else if (c != '\r') run = 0;
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(wavHeader(AudioHub.sampleRate));
                out.flush();
                listeners.add(this);
                while (true) out.write(queue.take());
            } catch (Exception ignored) {
                // A hang-up (or closeClients) ends the client.
            } finally {
                close();
            }
        }

        void close() {
            listeners.remove(this);
            try { socket.close(); } catch (Exception ignored) { }
            // Wakes a writer waiting on an empty queue.
            writer.interrupt();
        }
    }

    // 44-byte PCM header; the sizes are unknown for a stream, so they are set to the maximum.
    static byte[] wavHeader(int rate) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        return b.array();
    }

    // Runs on the "MicFlow share" thread until the socket is closed.
    public static void acceptLoop(ServerSocket server) {
        try {
            while (true) {
                Socket s = server.accept();
                new Client(s).writer.start();
            }
        } catch (Exception ignored) {
        }
    }

    public static void closeClients() {
        for (Client c : listeners) c.close();
        listeners.clear();
    }

    // A new sample rate makes every client's header wrong, so they are closed.
    public static void reset() {
        closeClients();
    }

    // n interleaved stereo frames, as MicRecorder.queueSamples converts them.
    public static void feed(float[] frames, int n) {
        if (listeners.isEmpty()) return;
        byte[] chunk = new byte[n * 4];
        for (int i = 0; i < n * 2; i++) {
            int v = (int) (Math.max(-1.0f, Math.min(1.0f, frames[i])) * 32767);
            chunk[i * 2] = (byte) v;
            chunk[i * 2 + 1] = (byte) (v >> 8);
        }
        for (Client c : listeners) c.queue.offer(chunk);
    }
}
