package com.alvaza.mci.vpn;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvaza.mci.vpn.util.FrontNotification;
import com.alvaza.mci.vpn.util.Logger;
import com.alvaza.mci.vpn.util.NetSpeed;
import com.alvaza.mci.vpn.util.ServerConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivateVpnService extends VpnService {
    private static final String TAG = "PrivateVpnService";

    public static final int CmdDisconnect = 2;
    public static final int CmdConnect = 1;
    public static final int CmdTcp = 3;
    public static final int CmdUdp = 4;
    public static final String CfString = "private_connect.cf_string";
    public static final String PhString = "private_connect.ph_string";
    private static final String UdpLock = "udp_lock";
    private static final String TcpLock = "tcp_lock";
    private static final String DefaultCfString = "GET /index HTTP/1.1\r\nHost: www.bing.net\r\n";
    private static final String DefaultPhString = "POST /login HTTP/1.1\r\nHost: www.bing.net\r\n";
    private final int Mtu = 1400;
    private ParcelFileDescriptor tunFileDescriptor;
    private Selector selector;
    private SocketChannel tcpChannel;
    private DatagramChannel udpChannel;
    private boolean isConnected = false;
    private ServerConfig.VpnServer server;
    private List<ServerConfig.VpnServer> servers;
    private int intranetIP;
    private int udpPort;
    private int confuseLength;
    private String host;
    private int port;
    private Protocol protocol;
    private SharedPreferences preferences;
    private String cfString;
    private String phString;
    private IntentFilter networkChangedIntentFilter;
    private static long totalTx;
    private static long totalRx;
    private Handler netSpeedFlashHandler;
    private boolean stopConnect = true;
    private String ConnectLock = "connect_lock";
    private Thread runningThread;
    private Thread thread;
    private String landingCountry;

    public static long getTotalTx() {
        return totalTx;
    }

    public static long getTotalRx() {
        return totalRx;
    }

    private boolean connectToServer() throws IOException {
        String cfStringForCompressRequest = cfString + "Accept-Encoding: compress\r\n\r\n";
        String cfStringForDeflateRequest = cfString + "Accept-Encoding: deflate\r\n\r\n";
        String cfStringForGzipRequest = cfString + "Accept-Encoding: gzip\r\n\r\n";
        SocketChannel connectChannels[] = new SocketChannel[servers.size()];
        for (int i = 0; i != servers.size(); i++) {
            ServerConfig.VpnServer server = servers.get(i);
            connectChannels[i] = SocketChannel.open();
            connectChannels[i].configureBlocking(false);
            SelectionKey key = connectChannels[i].register(selector, SelectionKey.OP_CONNECT);
            key.attach(i);
            connectChannels[i].connect(new InetSocketAddress(server.ip, server.port));
            Logger.getInstance(PrivateVpnService.this).log(String.format("start_connect,%s,%s", server.country, server.ip));
        }

        int rounds = 0;
        boolean connected = false;
        Set<Integer> failedChannels = new HashSet<>();
        while (!connected) {
            rounds++;
            if (rounds > 50) {
                for (int i = 0; i != servers.size(); i++) {
                    ServerConfig.VpnServer server = servers.get(i);
                    Logger.getInstance(PrivateVpnService.this).log(String.format("connect_failed,%s,%s", server.country, server.ip));
                    connectChannels[i].close();
                }
                return false;
            }
            selector.select(100);
            if(stopConnect) {
                for (SocketChannel channel : connectChannels) channel.close();
                return false;
            }
            Set<SelectionKey> keys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                if (key.isConnectable()) {
                    SocketChannel channel = (SocketChannel) key.channel();
                    int attachment = (int) key.attachment();
                    boolean finished = false;
                    try {
                        finished = channel.finishConnect();  // check connect error
                    } catch (IOException e) {
                        ServerConfig.VpnServer server = servers.get(attachment);
                        Logger.getInstance(PrivateVpnService.this).log(String.format("connect_failed,%s,%s", server.country, server.ip));
                        channel.close();
                        failedChannels.add(attachment);
                    }
                    if (finished) {
                        tcpChannel = channel;
                        server = servers.get(attachment);
                        connected = true;
                        for (int i = 0; i != connectChannels.length; i++) {
                            if (i == attachment) continue;
                            if (connectChannels[i] == null) continue;
                            if (failedChannels.contains(i)) {
                                continue;
                            }
                            connectChannels[i].close();
                            ServerConfig.VpnServer server = servers.get(i);
                            if (server != null) {
                                Logger.getInstance(PrivateVpnService.this).log(String.format("connect_abandon,%s,%s", server.country, server.ip));
                            }
                        }

                        protect(tcpChannel.socket());
                        break;
                    }
                }
                iterator.remove();
            }
        }
        tcpChannel.write(ByteBuffer.wrap(cfStringForGzipRequest.getBytes()));
        if (!sayHelloToServer()) {
            Logger.getInstance(PrivateVpnService.this).log(String.format("initialize_failed,%s,%s", server.country, server.ip));
            Logger.getInstance(PrivateVpnService.this).log(String.format("connect_failed,%s,%s", server.country, server.ip));
            return false;
        }
        switch (this.protocol) {
            case PROTOCOL_UDP:
                udpChannel = DatagramChannel.open(StandardProtocolFamily.INET);
                udpChannel.connect(new InetSocketAddress(server.ip, udpPort));
                protect(udpChannel.socket());
                udpChannel.configureBlocking(false);
                SelectionKey udpKey = udpChannel.register(selector, SelectionKey.OP_READ);
                udpKey.attach(Protocol.PROTOCOL_UDP);
                tcpChannel.write(ByteBuffer.wrap(cfStringForCompressRequest.getBytes()));
                break;
            case PROTOCOL_TCP:
                tcpChannel.write(ByteBuffer.wrap(cfStringForDeflateRequest.getBytes()));
                break;
        }
        return true;
    }

    private static int bytesToInt(byte[] b) {
        return b[0] & 0xFF |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16 |
                (b[3] & 0xFF) << 24;
    }

    private static long bytesToLong(byte[] b) {
        return b[0] & 0xFFL |
                (b[1] & 0xFFL) << 8 |
                (b[2] & 0xFFL) << 16 |
                (b[3] & 0xFFL) << 24;
    }

    private static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 0) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[3] = (byte) ((value >> 24) & 0xFF);
        return src;
    }

    private long getLongIPFromBytes(byte[] ip) {
        return bytesToLong(ip);
    }

    private long getFromIP(byte[] packet) {
        byte[] ip = new byte[4];
        System.arraycopy(packet, 12, ip, 0, 4);
        return getLongIPFromBytes(ip);
    }

    private long getToIP(byte[] packet) {
        byte[] ip = new byte[4];
        System.arraycopy(packet, 16, ip, 0, 4);
        return getLongIPFromBytes(ip);
    }

    private void closeConnect() {
        try {
            if (tunFileDescriptor != null) {
                tunFileDescriptor.close();
            }
            isConnected = false;
            if (selector != null && selector.isOpen()) {
                selector.wakeup();
                selector.close();
            }
            if (tcpChannel != null) tcpChannel.close();
            if (udpChannel != null) udpChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] confuse(byte[] packet, int packetLength) {
        int headLength = random.nextInt(packetLength - 1) + 1;
        int tailLength = random.nextInt(20) + 1;
        byte[] newPacket = new byte[8 + packetLength + confuseLength + tailLength];
        System.arraycopy(intToBytes(headLength), 0, newPacket, 0, 4);
        byte[] randomHeader = new byte[confuseLength];
        random.nextBytes(randomHeader);
        System.arraycopy(randomHeader, 0, newPacket, 4, confuseLength);
        System.arraycopy(packet, 0, newPacket, 4 + confuseLength, headLength);
        System.arraycopy(intToBytes(tailLength), 0, newPacket, 4 + confuseLength + headLength, 4);
        byte[] randomTail = new byte[tailLength];
        random.nextBytes(randomTail);
        System.arraycopy(randomTail, 0, newPacket, headLength + confuseLength + 8, tailLength);
        System.arraycopy(packet, headLength, newPacket, headLength + confuseLength + 8 + tailLength, packetLength - headLength);
        return newPacket;
    }

    private byte[] unconfuse(byte[] packet, int packetLength, int confuseLength) {
        int headLength = bytesToInt(packet);
        if (confuseLength < 0 || confuseLength > packetLength - 4) {
            return null;
        }
        byte[] withoutHeader = Arrays.copyOfRange(packet, confuseLength + 4, packetLength);
        if (headLength < 0 || headLength > withoutHeader.length - 4) {
            return null;
        }
        int tailLength = bytesToInt(Arrays.copyOfRange(withoutHeader, headLength, headLength + 4));
        if (tailLength < 0 || tailLength > withoutHeader.length - 4 - headLength) {
            return null;
        }
        int newPacketLength = packetLength - confuseLength - tailLength - 8;
        byte[] newPacket = new byte[newPacketLength];
        System.arraycopy(withoutHeader, 0, newPacket, 0, headLength);
        System.arraycopy(withoutHeader, headLength + 4 + tailLength, newPacket, headLength, newPacketLength - headLength);
        return newPacket;
    }

    private boolean sayHelloToServer() throws IOException {
        SelectionKey tcpKey = tcpChannel.register(selector, SelectionKey.OP_READ);
        tcpKey.attach(Protocol.PROTOCOL_TCP);
        ByteBuffer buffer = ByteBuffer.allocate(2800);
        String response = "";
        int responseLength = 0;
        while (true) {
            selector.select(100);
            selector.selectedKeys().clear();
            if (stopConnect) {
                return false;
            }
            int n = tcpChannel.read(buffer);
            if (n == -1) {
                Logger.getInstance(PrivateVpnService.this).log(String.format("wait_server_response_error,%s,%s", server.country, server.ip));
                return false;
            }
            response += new String(buffer.array(), 0, n, StandardCharsets.ISO_8859_1);
            buffer.clear();
            if (responseLength == 0) {
                int i = response.indexOf("\r\n\r\n");
                if (i >= 0) {
                    String head = response.substring(0, i);
                    String regExp = "Content-Length: (\\d+)";
                    Pattern pattern = Pattern.compile(regExp);
                    Matcher matcher = pattern.matcher(head);
                    if (matcher.find()) {
                        responseLength = Integer.parseInt(matcher.group(1));
                        response = response.substring(i + 4);
                    }
                }
            }
            if (response.length() < responseLength || responseLength <= 0) {
                continue;
            }
            String content = response.substring(0, responseLength);
            String contentVPNPattern = "(\\d+),(\\d+),(\\d+)";
            Pattern contentVPNPatternPattern = Pattern.compile(contentVPNPattern);
            Matcher contentVPNMatcher = contentVPNPatternPattern.matcher(content);
            if (contentVPNMatcher.find()) {
                intranetIP = Integer.parseInt(contentVPNMatcher.group(1));
                udpPort = Integer.parseInt(contentVPNMatcher.group(2));
                confuseLength = Integer.parseInt(contentVPNMatcher.group(3));
            }
            if (intranetIP == 0 || udpPort == 0) {
                Logger.getInstance(PrivateVpnService.this).log(String.format("protocol_error,%s,%s", server.country, server.ip));
                return false;
            }

            if (response.length() > responseLength) {
                readIndex = response.length() - responseLength;
                System.arraycopy(response.getBytes(StandardCharsets.ISO_8859_1), responseLength, readerBuffer, 0, readIndex);
            }
            return true;
        }
    }

    private void setUpListener() throws IOException {
        ByteBuffer buffersRead = ByteBuffer.allocate(5600);
        String datas = "";
        FileOutputStream outputWriter = new FileOutputStream(tunFileDescriptor.getFileDescriptor());
        int resLength = 0;
        isConnected = true;
        Logger.getInstance(PrivateVpnService.this).log(String.format(Locale.ENGLISH, "connect_success,0,%s,%s", server.country, server.ip));
        while (isConnected) {
            selector.select(1000);
            if (!isConnected || stopConnect) {
                break;
            }
            Set<SelectionKey> selectedKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectedKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                if (key.attachment() == Protocol.PROTOCOL_TCP) {
                    if (key.isReadable()) {
                        int n = 0;
                        synchronized (TcpLock) {
                            n = tcpChannel.read(buffersRead);
                        }
                        if (n == -1) {
                            isConnected = false;
                            break;
                        }
                        if (n > 0) {
                            if (readIndex + n > readerBuffer.length) {
                                isConnected = false;
                                break;
                            }
                            System.arraycopy(buffersRead.array(), 0, readerBuffer, readIndex, n);
                            buffersRead.clear();
                            totalRx += n;
                            readIndex += n;
                            boolean finish = false;
                            while (!finish) {
                                if (resLength == 0) {
                                    datas = new String(readerBuffer, 0, readIndex, StandardCharsets.US_ASCII);
                                    int i = datas.indexOf("\r\n\r\n");
                                    if (i >= 0) {
                                        String head = new String(readerBuffer, 0, i);
                                        String regExp = "Content-Length: (\\d+)";
                                        Pattern pattern = Pattern.compile(regExp);
                                        Matcher matcher = pattern.matcher(head);
                                        if (matcher.find()) {
                                            resLength = Integer.parseInt(matcher.group(1));
                                        } else {
                                            Log.d(TAG, "drop error bytes  " + (i + 4));
                                        }
                                        readIndex -= i + 4;
                                        System.arraycopy(readerBuffer, i + 4, readerBuffer, 0, readIndex);
                                    } else {
                                        finish = true;
                                    }
                                } else {
                                    finish = true;
                                }
                                if (resLength > 0 && readIndex >= resLength) {
                                    outputWriter.write(readerBuffer, 0, resLength);
                                    readIndex -= resLength;
                                    System.arraycopy(readerBuffer, resLength, readerBuffer, 0, readIndex);
                                    resLength = 0;
                                    finish = false;
                                }
                            }

                        }
                    }
                } else if (key.attachment() == Protocol.PROTOCOL_UDP) {
                    if (key.isReadable()) {
                        int n = 0;
                        synchronized (UdpLock) {
                            n = udpChannel.read(buffersRead);
                        }
                        if (n == -1) {
                            isConnected = false;
                            break;
                        }
                        if (n > 10) {
                            byte[] udpData = unconfuse(buffersRead.array(), n, confuseLength);
                            if (udpData != null) {
                                outputWriter.write(udpData, 0, udpData.length);
                                totalRx += udpData.length;
                            }
                        }
                        buffersRead.clear();
                    }
                }
                iterator.remove();
            }
        }
    }


    int readIndex;
    byte[] readerBuffer;
    int bufferLength = 8400;

    private void setUpSocketChannelSpeaker() {
        final FileInputStream tunInputStream = new FileInputStream(tunFileDescriptor.getFileDescriptor());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isConnected) {
                    int n = 0;
                    byte[] writeBuffer = new byte[Mtu];
                    try {
                        n = tunInputStream.read(writeBuffer, 0, Mtu);
                        if (n <= 0) return;
                        if (protocol == Protocol.PROTOCOL_TCP) {
                            String secret = getSecret(Arrays.copyOfRange(writeBuffer, 0, n));
                            String sendHttpReq = phString + String.format(Locale.ENGLISH, "Content-Length: %d\r\n" + "Access-Control-Max-Age: %s\r\n\r\n", n, secret);
                            byte[] packetHeader = (sendHttpReq).getBytes();
                            int packetLength = packetHeader.length + n;
                            ByteBuffer buffer = ByteBuffer.allocate(packetLength);
                            buffer.put(packetHeader);
                            buffer.put(writeBuffer, 0, n);
                            buffer.flip();//限制最大读取
                            while (packetLength > 0) {
                                synchronized (TcpLock) {
                                    packetLength -= tcpChannel.write(buffer);
                                }
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            totalTx += sendHttpReq.length() + n;
                        } else if (protocol == Protocol.PROTOCOL_UDP) {
                            byte[] udpBuffer = confuse(writeBuffer, n);
                            totalTx += udpBuffer.length;
                            synchronized (UdpLock) {
                                udpChannel.write(ByteBuffer.wrap(udpBuffer));
                            }
                        }
                    } catch (InterruptedIOException ex) {
                        ex.printStackTrace();
                        Logger.getInstance(PrivateVpnService.this).log("OnWrtieC" + ex.getClass().getSimpleName());
                        continue;
                    } catch (ClosedSelectorException | IOException | NoSuchAlgorithmException | NotYetConnectedException ex) {
                        Logger.getInstance(PrivateVpnService.this).log("OnWrtie" + "2R" + ex.getClass().getSimpleName());
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        }).start();
    }

    private final int ConnectSize = 5;

    Random random = new Random();

    private void startConnect() {
        if (stopConnect) return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readerBuffer = new byte[bufferLength];
                readIndex = 0;
                totalRx = totalTx = 0;
                NetSpeed.getInstance().reset();
                try {
                    if (stopConnect) return;
                    if (selector != null && selector.isOpen()) selector.close();
                    selector = Selector.open();
                    if (MainActivity.protocol == 1) {
                        protocol = Protocol.PROTOCOL_UDP;
                    } else {
                        protocol = Protocol.PROTOCOL_TCP;
                    }

                    if (!connectToServer()) {
                        Log.d(TAG, "close on connecting");
                        throw new IOException("close on connecting");
                    }
                    InetAddress ip = InetAddress.getByAddress(BigInteger.valueOf(intranetIP).toByteArray());
                    Builder builder = new Builder().setBlocking(true).addAddress(ip, 16).addRoute("0.0.0.0", 0).setMtu(Mtu).addDnsServer("8.8.8.8");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setMetered(false);
                    }
                    totalTx = totalRx = 0;
                    tunFileDescriptor = builder.establish();
                    if (tunFileDescriptor == null) {
                        stopConnect = true;
                        Logger.getInstance(PrivateVpnService.this).log(String.format("connect_fatal_error,%s,%s", server.country, server.ip));
                        closeConnect();
                        ConnectStatus.getInstance().setStatus(0);
                        return;
                    }
                    ConnectStatus.getInstance().setStatus(1, server.ip, server.port);
                    isConnected = true;
                    setUpSocketChannelSpeaker();
                    setUpListener();
                } catch (ClosedSelectorException | IOException | ArrayIndexOutOfBoundsException | NoConnectionPendingException | ConnectionPendingException ex) {
                    Logger.getInstance(PrivateVpnService.this).log("OnRead" + ex.getClass().getSimpleName());
                    ex.printStackTrace();

                }

                closeConnect();
                if (!stopConnect) {
                    ConnectStatus.getInstance().setStatus(2);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!stopConnect) startConnect(PrivateVpnService.this.thread);
            }
        });
        thread.start();
    }

    private void startConnect(final Thread oldThread) {
        runningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (oldThread != null)
                    try {
                        oldThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                Thread newThread = runningThread;
                if (!landingCountry.equals("Fast Server")) {
                    servers = ServerConfig.getInstance().getCountryFastServers(landingCountry, ConnectSize);
                    if (servers == null || servers.isEmpty()) {
                        servers = ServerConfig.getInstance().getFastServers(ConnectSize);
                    }
                } else {
                    servers = ServerConfig.getInstance().getFastServers(ConnectSize);
                }

                if (newThread == runningThread) {
                    PrivateVpnService.this.startConnect();//如果不是头部就不执行
                }
            }
        });
        runningThread.start();
    }

    private String getSecret(byte[] request) throws NoSuchAlgorithmException {
        String res;
        MessageDigest m;
        m = MessageDigest.getInstance("MD5");
        m.update(request);
        byte[] digest = m.digest();
        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            String bs = Integer.toHexString(b & 0xff);
            while (bs.length() < 2) bs = "0" + bs;
            result.append(bs);
        }
        String origin = result.toString();
        res = "";
        for (int i = 0; i != origin.length(); i++) {
            if (origin.charAt(i) >= '0' && origin.charAt(i) <= '9') {
                res += origin.charAt(i);
            }
        }
        return res.substring(0, 5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cfString = preferences.getString(CfString, DefaultCfString);
        phString = preferences.getString(PhString, DefaultPhString);
        netSpeedFlashHandler = new Handler(Looper.getMainLooper());
        ConnectStatus.getInstance().setStatus(0);
        networkChangedIntentFilter = new IntentFilter();
        networkChangedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopConnect = true;
        closeConnect();
        ConnectStatus.getInstance().setStatus(0);
        if (netSpeedFlashHandler != null) {
            netSpeedFlashHandler.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("SERVICE_COMMAND")) {
            int cmd = intent.getIntExtra("SERVICE_COMMAND", CmdConnect);
            switch (cmd) {
                case CmdDisconnect:
                    if (server != null) {
                        if (isConnected)
                            Logger.getInstance(PrivateVpnService.this).log(String.format("terminate_connect,%s,%s", server.country, server.ip));
                        else
                            Logger.getInstance(PrivateVpnService.this).log(String.format("stop_on_connecting,%s,%s", server.country, server.ip));
                    }
                    stopConnect = true;
                    if (netSpeedFlashHandler != null) netSpeedFlashHandler.removeCallbacksAndMessages(null);
                    stopForeground(true);
                    closeConnect();
                    ConnectStatus.getInstance().setStatus(0);
                    break;
                case CmdConnect:
                    stopConnect = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            landingCountry = intent.getStringExtra("COUNTRY_SELECTED_NAME");
                            if (ConnectStatus.getInstance().getStatus() == 1) {
                                try {
                                    stopConnect = true;
                                    closeConnect();
                                    if (thread != null) thread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    stopConnect = false;
                                }
                            }
                            startConnect(null);
                            ConnectStatus.getInstance().setStatus(2);
                            startForeground(FrontNotification.getNotifyId(), FrontNotification.getInstance().getNotification(PrivateVpnService.this));
                            netSpeedFlashHandler.removeCallbacksAndMessages(null);
                            netSpeedFlashHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FrontNotification.getInstance().updateNotification(PrivateVpnService.this);
                                    netSpeedFlashHandler.postDelayed(this, 1000);
                                }
                            }, 0);
                        }
                    }).start();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static enum Protocol {
        PROTOCOL_TCP,
        PROTOCOL_UDP,
    }

    public class Server {
        public String host;
        public int port, country;

        public Server(String address, int vpnServerPort, int vpnCountry) {
            host = address;
            port = vpnServerPort;
            country = vpnCountry;
        }
    }

}
