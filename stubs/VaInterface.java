/*
 * Stand-in for the VA interface, the server program on the simulator's PC, which can't be had
 * here. It speaks the protocol the app uses and prints every line the app sends:
 * - answers the discovery datagram on UDP 12080 with its TCP port;
 * - answers the identification line with its version ("LINE08:" line, version from column 20);
 * - answers each "KA" keep-alive probe with the same line;
 * - keeps a gear state: after K02=01 (gear up) or K03=01 (gear down) it sends an LED line whose
 *   7th character is '0' (up) or '1' (down).
 * Run it in the app's network namespace: netns/bin/java stubs/VaInterface.java [tcp-port] [version]
 * The tests use it as their VA interface too.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class VaInterface {
    static final int DISCOVERY_PORT = 12080;
    static final String REQUEST = "VA_AUTODISCOVERY_PROTOCOL_V1.0_REQUEST";
    static final String RESPONSE = "VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:";

    /** Every line the app sent, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The links open now. */
    public final List<Socket> links = new CopyOnWriteArrayList<>();
    /** Whether "KA" probes are answered. */
    public volatile boolean answerKeepAlive = true;

    private final String version;
    private final ServerSocket server;
    private final DatagramSocket discovery;
    private boolean gearDown = true;

    public VaInterface(int tcpPort, String version) throws IOException {
        this.version = version;
        server = new ServerSocket(tcpPort);
        discovery = new DatagramSocket(DISCOVERY_PORT);
        new Thread(this::answerDiscovery).start();
        new Thread(this::accept).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        discovery.close();
        for (Socket link : links) {
            link.close();
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[150];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                if (new String(buffer, 0, request.getLength()).equals(REQUEST)) {
                    byte[] answer = (RESPONSE + port()).getBytes();
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    System.out.println("VA: discovery request from " + request.getAddress().getHostAddress());
                }
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket link = server.accept();
                links.add(link);
                new Thread(() -> serve(link)).start();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void serve(Socket link) {
        System.out.println("VA: app connected");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
             PrintWriter out = new PrintWriter(link.getOutputStream(), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("VA < " + line);
                received.add(line);
                if (line.startsWith("Virtual Avionics VFSC")) {
                    out.println("LINE08:     Version " + version);
                } else if (line.startsWith("KA")) {
                    if (answerKeepAlive) {
                        out.println(line);
                    }
                } else if (line.equals("K02=01") || line.equals("K03=01")) {
                    synchronized (this) {
                        gearDown = line.equals("K03=01");
                        out.println("LED00=" + (gearDown ? '1' : '0'));
                    }
                }
            }
        } catch (IOException lost) {
            // The link is gone either way.
        }
        links.remove(link);
        System.out.println("VA: link closed");
    }

    public static void main(String[] args) throws IOException {
        VaInterface va = new VaInterface(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                args.length > 1 ? args[1] : "2.1.33.0");
        System.out.println("VA interface stand-in: TCP port " + va.port() + ", discovery on UDP " + DISCOVERY_PORT);
    }
}
