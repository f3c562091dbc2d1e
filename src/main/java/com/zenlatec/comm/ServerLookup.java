/*
 * Finds the server on the local network by broadcasting a fixed UDP request to SERVER_PORT and
 * reading a reply of the form "RESPONSE:port". It runs as an AsyncTask, so all network waits stay
 * off the UI thread. Each round tries the global broadcast address, then the Wi-Fi subnet
 * broadcast taken from DHCP, then the broadcast address of every up, non-loopback interface, and
 * skips the later steps once a packet has arrived. Up to RETRIES rounds are made, each with a
 * fresh socket, unless the task is cancelled. The sender's address and the parsed port become the
 * result, and onPostExecute hands it, or null, to the listener given to the constructor.
 */
package com.zenlatec.comm;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;

class ServerLookup extends AsyncTask<Context, Void, InetSocketAddress> {
    private static final String TAG = "ServerLookup";
    // UDP port the server listens on for autodiscovery requests
    static final int SERVER_PORT = 12080;
    /**
     * Number of search rounds; each round without a valid reply uses one up and is followed by a
     * 500 ms pause.
     */
    static final int RETRIES = 3;
    Context context;
    public interface OnServerFoundListener {
        /**
         * Callback method invoked with the address and port of the server
         * if the lookup was successful, or invoked with
         *      null
         * if the lookup was NOT successful.
         *
         * @param serverIpAndPort address and port number of the server
         */
        void onServerFound(InetSocketAddress serverIpAndPort);
    }
    
    // The object/context of the caller
    OnServerFoundListener lookupClient = null;
    
    // constructor
    public ServerLookup(Object contextReceived){
        // The argument must implement OnServerFoundListener, otherwise this cast throws
        // ClassCastException at construction; the listener gets the result in onPostExecute.
        this.lookupClient = (OnServerFoundListener) contextReceived;
    }

    @Override
    protected InetSocketAddress doInBackground(Context... contexts) {
        // Only the first context is used; it supplies the WifiManager for the subnet fallback.
        final Context context = contexts[0];
        DatagramSocket socket;
        boolean connected = false;
        String deviceAddress = null;
        String devicePort = null;
        int retries = RETRIES;
        InetSocketAddress isaDeviceInfo = null;
        DatagramPacket sendPacket, receivePacket;
        byte[] sendData = "VA_AUTODISCOVERY_PROTOCOL_V1.0_REQUEST".getBytes();

        //Repeat the search a couple of times if it fails
        while (!connected && retries > 0 && !isCancelled()) {

            // Set up the socket.
            try {
                // Broadcast must be enabled for sends to broadcast addresses, and the 5000 ms
                // timeout makes every receive below give up after five seconds instead of blocking
                // forever.
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                socket.setSoTimeout(5000);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to create datagram socket");
                // Without a socket no round can work, so the loop ends and the task returns null.
                break;
            }
            
            // Set up the datagram packet
            byte[] receiveData = new byte[150];
            // The reply buffer holds 150 bytes, and longer replies are cut off. The packet's
            // sender address stays null until some receive succeeds, which is what the fallback
            // checks below test.
            receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // Search broadcast IP address 255.255.255.255
            sendPacket = null;
            try {
                sendPacket = new DatagramPacket(sendData, sendData.length,
                        InetAddress.getByName("255.255.255.255"), SERVER_PORT);
            } catch (UnknownHostException e) {
                Log.e(TAG, "Unable to create datagram packet.");
                e.printStackTrace();
            }
            try {
                socket.send(sendPacket);
                socket.receive(receivePacket);
            } catch (IOException e) {
                Log.e(TAG,"Unable to send/receive to/from 255.255.255.255");
                e.printStackTrace();
            }

            // If the previous broadcast failed, try the subnet broadcast (Wifi only)
            if (receivePacket.getAddress() == null && !isCancelled()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                if (dhcpInfo != null) {
                    // Determine the broadcast IP address of the wifi subnet
                    int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask)
                            | ~dhcpInfo.netmask;
                    byte[] quads = new byte[4];
                    for (int k = 0; k < 4; k++)
                        quads[k] = (byte) (broadcast >> k * 8);
                    InetAddress broadcastIP = null;
                    try {
                        broadcastIP = InetAddress.getByAddress(quads);
                    } catch (UnknownHostException e) {
                        Log.e(TAG,
                                "Unable to determine wifi subnet broadcast IP address");
                        e.printStackTrace();
                    }

                    sendPacket = new DatagramPacket(sendData, sendData.length,
                            broadcastIP, SERVER_PORT);
                    try {
                        socket.send(sendPacket);
                        socket.receive(receivePacket);
                    } catch (IOException e) {
                        Log.e(TAG,
                                "Unable to send/receive to/from wifi subnet broadcast");
                        e.printStackTrace();
                    }
                }
            }
            
            // If there is still no address, try the subnet broadcasts in each 
            // of the interfaces (wifi, vpn, 3G/UMTS, etc)
            if (receivePacket.getAddress() == null && !isCancelled()) {
                Enumeration<NetworkInterface> en = null;
                try {
                    en = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e) {
                    Log.e(TAG,
                            "Unable to retrieve network interfaces");
                    e.printStackTrace();
                }
                while (en != null && en.hasMoreElements()) {
                    NetworkInterface networkInterface = en.nextElement();
                    try {
                        // Don't broadcast in loopback or down interfaces
                        if (networkInterface.isLoopback()
                                || !networkInterface.isUp())
                            continue;
                    } catch (SocketException e) {
                        Log.e(TAG,
                                "Unable to determine if interface is loopback or is up/down");
                        e.printStackTrace();
                        continue;
                    }
                    Iterator<InterfaceAddress> it = networkInterface
                            .getInterfaceAddresses().iterator();
                    while (it.hasNext()) {
                        InterfaceAddress interfaceAddress = it.next();
                        // getBroadcast returns null for addresses that have no broadcast address,
                        // such as IPv6 ones, so those are skipped.
                        InetAddress broadcastIP = interfaceAddress
                                .getBroadcast();
                        if (broadcastIP == null)
                            continue;

                        // Every interface broadcast address gets its own send and receive, so this
                        // pass can wait up to five seconds per address; a reply on any of them
                        // fills receivePacket.
                        sendPacket = new DatagramPacket(sendData,
                                sendData.length, broadcastIP, SERVER_PORT);
                        try {
                            socket.send(sendPacket);
                            socket.receive(receivePacket);
                        } catch (IOException e) {
                            Log.e(TAG,
                                    "Unable to send/receive to/from any network interface");
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // new String decodes the whole 150-byte buffer, and trim drops the zero bytes left
            // after a short reply. A reply "VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE:9000" splits
            // into the tag and "9000". With no reply the buffer trims to an empty string and fails
            // the check below.
            String[] strings = (new String(receivePacket
                    .getData())).trim().split(":");
            
            if (strings.length > 1
                    && strings[0].equals("VA_AUTODISCOVERY_PROTOCOL_V1.0_RESPONSE")) {
                connected = true;
                // The address comes from the packet's sender, not from the reply text, which
                // carries only the port.
                deviceAddress = receivePacket.getAddress().getHostAddress();
                devicePort = strings[1];
            } else {
                retries--;
                try {
                    // An interrupt, as from cancel(true), only ends this pause early; the loop
                    // condition then sees isCancelled.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(TAG,
                            "Unable to sleep. Lookup cancelled: "
                                    + isCancelled());
                    e.printStackTrace();
                }
            }
            socket.close();
        }         
        
        // A reply whose port text is not a number, or lies outside 0 to 65535, still gives an
        // address but with port 0; for example "70000" parses, fails the range check and becomes
        // 0.
        if(connected && deviceAddress != null && devicePort != null){
            int port = 0;
            try {
                port = Integer.parseInt(devicePort.trim());
                if (port < 0 || port > 65535) {
                    Log.e(TAG, "Server's port out of range.");
                    port = 0;
                }
            } catch (NumberFormatException nfe) {
                // TODO: generate some other UI info
                Log.e(TAG, "Unable to determine server's port.");
            }
            isaDeviceInfo = new InetSocketAddress(deviceAddress, port);    
        }

        // Null when no valid reply arrived within the retries, when the socket could not be
        // created, or when the task was cancelled first.
        return isaDeviceInfo;
    }

    @Override
    protected void onPostExecute(InetSocketAddress foundServerInfo) {
        // Runs on the UI thread after doInBackground; AsyncTask does not call it for a cancelled
        // task.
        this.lookupClient.onServerFound(foundServerInfo);
    }
}
