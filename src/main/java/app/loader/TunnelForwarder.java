/*
 * Forwards packets read from an Android VPN tun interface: a single loop thread parses queued IPv4
 * packets, finds or creates a per-flow session, and services the sessions' selector keys. For a
 * new TCP connection (SYN) or UDP flow, it looks up the owning app uid through ConnectionInfo and
 * a registry object obtained by reflection, then asks the app's rules for a decision code that
 * chooses whether to create a session, try a proxy route, record the attempt, notify, or resolve
 * DNS. Sessions live in connectionTable, and each has a TimeoutTicket in a priority queue watched
 * by ExpiryWatcher on its own thread. That thread flags due tickets and wakes the selector so the
 * loop closes them. Outgoing packets go to TunWriter's queue, either directly or spaced per flow
 * by a bandwidth throttle.
 */
package app.loader;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.brirevio.vpn.ConnectionInfo;
import com.brirevio.vpn.util.NativeAPI;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Two threads meet here: one running run, and ExpiryWatcher's. Their shared state is the timeout
 * queue, guarded by its own monitor, plus the expired flag and selector.wakeup. The four volatile
 * or synchronized hand-off points (cleanupRequested, resetRequested, pendingPackets,
 * tunWriter.outQueue) are the only ways other callers feed work into the loop.
 */
public final class TunnelForwarder implements Runnable {
    /**
     * IP version nibble values compared against the top four bits of the first header byte.
     */
    private static final int IPV4_VERSION = 4;
    private static final int IPV6_VERSION = 6;
    /**
     * IANA protocol numbers, matched against IPv4 header byte 9.
     */
    private static final int PROTO_TCP = 6;
    private static final int PROTO_UDP = 17;
    /**
     * Milliseconds (30 s) that must pass between connection-count checks in notifyConnectionEvent.
     */
    private static final long RECOVERY_CHECK_INTERVAL = 30_000;
    /**
     * Milliseconds (10 minutes) a uid must wait after one notifyApp call in notifyConnectionEvent
     * before it is eligible for another.
     */
    private static final long LOCAL_BYPASS_RETRY_THRESHOLD = 600_000;

    final VpnService vpnService;
    private final FileDescriptor tunFileDescriptor;
    /**
     * Kept so stop can close the tun interface; tunFileDescriptor is its raw descriptor, shared by
     * TcpHandler and TunWriter.
     */
    private final ParcelFileDescriptor tunDescriptor;
    /**
     * Shared with every session created here, since the factories receive it. It is woken by
     * ExpiryWatcher when a ticket falls due, and by interrupting loopThread.
     */
    public final Selector selector;

    /**
     * Wall-clock time of the last periodic count check; 0 means the first call after start counts
     * as periodic.
     */
    private long lastCountCheckMillis = 0;
    private long lastUpdateMillis = 0;

    /**
     * Per-uid time of the last notifyApp from notifyConnectionEvent. It is static, so the times
     * outlive a single forwarder instance.
     */
    private static SparseArray<Long> lastNotifiedTimes = new SparseArray<>();

    /**
     * Must be assigned before stop is called, because stop interrupts it without a null check.
     */
    Thread loopThread;
    /**
     * run and ExpiryWatcher.run each count this down once in their finally blocks. A thread
     * awaiting it stays blocked until four countdowns in total have happened.
     */
    final CountDownLatch exitLatch = new CountDownLatch(4);
    /**
     * Created with this forwarder and handed to TcpHandler and TunWriter; the loop and the watcher
     * call shutdown on it when they fail with an Exception.
     */
    private final ShutdownGuard stopper;

    /**
     * Holds live sessions in a SparseArray keyed by SessionTable.keyOf over address, port, port
     * and protocol. Lookups in run use the same four packet fields each time.
     */
    public final SessionTable connectionTable;
    final ExpiryWatcher timeoutWatcher;
    final TcpHandler tcpHandler;
    /**
     * Inbound packets waiting for the loop. run drains them in FIFO order while holding this
     * list's monitor, and returns each non-null one to PacketPool.
     */
    final ArrayList<UdpPacketBuilder> pendingPackets;
    private final DnsResolver.DnsListener resolverListener;
    final TunWriter tunWriter;

    /**
     * Set from outside the loop thread; the next active round clears it and re-evaluates every
     * session against current rules.
     */
    public volatile boolean cleanupRequested = false;
    /**
     * When set, the next active round drops all timeout tickets and empties the session table.
     */
    volatile boolean resetRequested = false;

    /**
     * Connection-registry size seen at the last periodic check; -1 means no baseline yet.
     */
    private int lastConnectionCount = -1;

    /**
     * Bearer id from NetworkStateReceiver; -1 means not yet known. It is snapshotted per packet as
     * bearer and passed to rule decisions.
     */
    public int activeNetworkId = -1;
    private static final int NETWORK_CHECK_INTERVAL = 200;
    /**
     * Starts at 10, so the first re-check of a known network happens on the 11th active round.
     */
    private int networkCheckCountdown = 10;

    /**
     * Opening the selector can throw IOException, which propagates from the constructor. stopper
     * is built before TcpHandler and TunWriter because both take it. No thread is started here.
     */
    public TunnelForwarder(VpnService service,
                           ParcelFileDescriptor tunPfd) throws IOException {
        this.connectionTable = new SessionTable();
        this.timeoutWatcher = new ExpiryWatcher();
        this.pendingPackets = new ArrayList<>();
        this.stopper = new ShutdownGuard(this);
        this.resolverListener = new DnsResolver.DnsListener(this);
        this.vpnService = service;
        this.tunFileDescriptor = tunPfd.getFileDescriptor();
        this.tunDescriptor = tunPfd;
        this.selector = Selector.open();
        tcpHandler = new TcpHandler(tunFileDescriptor, this, stopper);
        tunWriter = new TunWriter(tunFileDescriptor, stopper);
    }

    @Override
    public final void run() {
        try {
            // Seeds the network id before the first round, so the countdown path applies
            // immediately if a bearer is already known.
            activeNetworkId = NetworkStateReceiver.queryBearer(vpnService);

            // Counts consecutive select failures; after 10 in a row, the thrown RuntimeException
            // reaches the outer catch and triggers stopper.shutdown.
            int selectErrors = 0;
            while (true) {
                try {
                    // Returns when a key is ready, when ExpiryWatcher calls wakeup, or when
                    // loopThread is interrupted by stop.
                    this.selector.select();
                } catch (CancelledKeyException cke) {
                    selectErrors++;
                    if (selectErrors > 10) {
                        throw new RuntimeException(cke);
                    }
                    // Keys that are no longer valid are gathered first and then cancelled, and the
                    // select is retried without processing packets.
                    ArrayList deadKeys = new ArrayList();
                    for (SelectionKey key : this.selector.keys()) {
                        if (key != null && !key.isValid()) {
                            deadKeys.add(key);
                        }
                    }
                    Iterator deadIt = deadKeys.iterator();
                    while (deadIt.hasNext()) {
                        ((SelectionKey) deadIt.next()).cancel();
                    }
                    continue;
                }
                // A successful select resets the failure budget, so only an unbroken run of 11
                // failures ends the loop.
                selectErrors = 0;

                // stop interrupts this thread; returning here still runs the finally block, which
                // counts down exitLatch.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // When either check succeeds, the round does nothing else: queued packets and
                // ready keys wait for a later round.
                if (NetworkStateReceiver.checkWifiTimeout()) {
                } else if (NetworkStateReceiver.getBearerForService(vpnService) == -1) {
                } else {
                    boolean interrupted = false;
                    boolean checkNetwork = true;

                    // While a network is known, it is re-checked only every NETWORK_CHECK_INTERVAL rounds
                    if (activeNetworkId != -1) {
                        // Post-decrement: with the countdown at 200, rounds seeing 200 down to 1
                        // skip. The round seeing 0 makes it -1, resets it to 200 and checks, so a
                        // check happens once every 201 rounds.
                        if (networkCheckCountdown-- > 0) {
                            checkNetwork = false;
                        } else if (networkCheckCountdown <= 0) {
                            networkCheckCountdown = NETWORK_CHECK_INTERVAL;
                        }
                    }
                    if (checkNetwork) {
                        int checkedId = NetworkStateReceiver.queryBearer(vpnService);
                        // The first known network is only recorded. A later change sets
                        // interrupted, so every session is re-evaluated this round.
                        if (activeNetworkId == -1) {
                            activeNetworkId = checkedId;
                        } else {
                            if (activeNetworkId != checkedId) {
                                activeNetworkId = checkedId;
                                interrupted = true;
                            }
                        }
                    }

                    // Tickets are cleared and the watcher notified before the table is emptied, so
                    // the watcher stops waiting on tickets for sessions being dropped.
                    if (resetRequested) {
                        resetRequested = false;
                        synchronized (timeoutWatcher.pending) {
                            timeoutWatcher.pending.clear();
                            timeoutWatcher.pending.notify();
                        }
                        connectionTable.clear();
                    }

                    // Runs before new packets are drained, so fresh packets are judged against a
                    // table without sessions whose rules or network no longer allow them.
                    if (cleanupRequested || interrupted) {
                        removeStaleSessions();
                    }

                    // The lock is held for the whole drain, including reflective calls and session
                    // creation, so producers adding packets block until the list is empty.
                    synchronized (pendingPackets) {
                        while (pendingPackets.size() > 0) {
                            UdpPacketBuilder packet = pendingPackets.remove(0);
                            if (packet != null) {
                                // Captured per packet so every decision for this packet uses the
                                // network id fixed at the start of this round.
                                int bearer = activeNetworkId;
                                if (packet != null && packet.packetLength > 0) {
                                    UdpPacketBuilder p = packet;
                                    byte[] pkt = p.buffer;
                                    // Holds the IP version, e.g. first byte 0x45 gives 4.
                                    p.headerLength = (pkt[0] >> 4) & 0xF;
                                    boolean dispatch = false;
                                    if (p.headerLength == IPV4_VERSION) {
                                        // Holds the IPv4 header length in bytes, IHL times 4:
                                        // first byte 0x45 gives 5 × 4 = 20. It is the
                                        // transport-header offset used below.
                                        p.sourcePort = (pkt[0] & 0xF) << 2;
                                        // Bytes 2–3, the IPv4 total length.
                                        p.destPort = ((pkt[2] & 0xFF) << 8) | (pkt[3] & 0xFF);
                                        // Byte 9, the protocol number, compared with PROTO_TCP and
                                        // PROTO_UDP here and in the dispatch switch.
                                        p.checksum = pkt[9] & 0xFF;
                                        // Bytes 12–15 (the IPv4 source) go into destAddress and
                                        // bytes 16–19 (the destination) into sourceAddress. Later
                                        // code, including session keys and ConnectionInfo lookups,
                                        // consistently uses the fields as assigned here.
                                        p.destAddress = Arrays.copyOfRange(pkt, 12, 16);
                                        p.sourceAddress = Arrays.copyOfRange(pkt, 16, 20);
                                        // hasTransportHeader must pass before any TCP byte is
                                        // read, so the reads up to offset srcOff + 17 stay inside
                                        // the buffer.
                                        if (p.checksum == PROTO_TCP && hasTransportHeader(p, 20)) {
                                            int srcOff = p.sourcePort;
                                            // urgentPointer receives the TCP source port and
                                            // ackNumber the destination port.
                                            p.urgentPointer = ((pkt[srcOff] & 0xFF) << 8) + (pkt[srcOff + 1] & 0xFF);
                                            p.ackNumber = ((pkt[srcOff + 2] & 0xFF) << 8) + (pkt[srcOff + 3] & 0xFF);
                                            int tcpOffsetByte = (pkt[srcOff + 4] & 0xFF);
                                            // flags receives the 32-bit sequence number and ttl
                                            // the acknowledgment number; both are passed to
                                            // session factories and to the reply built for unknown
                                            // flows.
                                            p.flags = (tcpOffsetByte << 24) | ((pkt[srcOff + 5] & 0xFF) << 16) | ((pkt[srcOff + 6] & 0xFF) << 8) | (pkt[srcOff + 7] & 0xFF);
                                            p.ttl = ((pkt[srcOff + 8] & 0xFF) << 24) | ((pkt[srcOff + 9] & 0xFF) << 16) | ((pkt[srcOff + 10] & 0xFF) << 8) | (pkt[srcOff + 11] & 0xFF);
                                            // Start of TCP payload: the IP header length plus the
                                            // data-offset nibble times 4, e.g. 20 + (0x50 >> 4) ×
                                            // 4 = 40.
                                            p.windowSize = srcOff + (((pkt[srcOff + 12] >> 4) & 0xF) << 2);
                                            // protocol receives the TCP flags byte; dispatch tests
                                            // bit 0x02 (SYN) to pick the new-connection path, and
                                            // also tests bit 0x01 (FIN).
                                            p.protocol = pkt[srcOff + 13];
                                            // payloadLength receives the advertised window and
                                            // identification the TCP checksum.
                                            p.payloadLength = ((pkt[srcOff + 14] & 0xFF) << 8) + (pkt[srcOff + 15] & 0xFF);
                                            p.identification = ((pkt[srcOff + 16] & 0xFF) << 8) + (pkt[srcOff + 17] & 0xFF);
                                            // Dispatched TCP and UDP packets raise
                                            // forwardedPackets but not totalPackets, which only
                                            // the branches that drop the packet increment.
                                            TrafficStats.tcpPackets++;
                                            dispatch = true;
                                            TrafficStats.forwardedPackets++;
                                        } else if (p.checksum != PROTO_UDP || !hasTransportHeader(p, 8)) {
                                            TrafficStats.totalPackets++;
                                            TrafficStats.otherIpv4Packets++;
                                        } else {
                                            int srcOff = p.sourcePort;
                                            // For UDP, urgentPointer gets the source port,
                                            // ackNumber the destination port, fragmentOffset the
                                            // UDP length field and identification the UDP
                                            // checksum.
                                            p.urgentPointer = ((pkt[srcOff] & 0xFF) << 8) + (pkt[srcOff + 1] & 0xFF);
                                            p.ackNumber = ((pkt[srcOff + 2] & 0xFF) << 8) + (pkt[srcOff + 3] & 0xFF);
                                            p.fragmentOffset = ((pkt[srcOff + 4] & 0xFF) << 8) + (pkt[srcOff + 5] & 0xFF);
                                            p.identification = ((pkt[srcOff + 6] & 0xFF) << 8) + (pkt[srcOff + 7] & 0xFF);
                                            p.windowSize = srcOff + 8;
                                            // The UDP length field must fit after the IP header:
                                            // with a 20-byte header and UDP length 100, a 110-byte
                                            // packet gives 110 < 120 and is counted as malformed.
                                            if (p.packetLength < p.fragmentOffset + srcOff) {
                                                TrafficStats.totalPackets++;
                                                TrafficStats.malformedPackets++;
                                            } else {
                                                TrafficStats.udpPackets++;
                                                TrafficStats.forwardedPackets++;
                                                dispatch = true;
                                            }
                                        }
                                    } else if (p.headerLength == IPV6_VERSION) {
                                        TrafficStats.totalPackets++;
                                        TrafficStats.ipv6Packets++;
                                    } else {
                                        TrafficStats.totalPackets++;
                                        TrafficStats.nonIpPackets++;
                                    }

                                    if (dispatch) {
                                        Object registry;
                                        try {
                                            // The registry is fetched once per dispatched packet.
                                            // Each catch around a reflective call rethrows the
                                            // cause, which is the exception the invoked code
                                            // threw; an Exception there ends up in run's outer
                                            // catch and shuts the forwarder down.
                                            registry = ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", Context.class).invoke(null, vpnService);
                                        } catch (Throwable e) {
                                            throw e.getCause();
                                        }
                                        Session session = null;

                                        switch (packet.checksum) {
                                            case PROTO_TCP: {
                                                // Only a SYN can start a TCP session; every other
                                                // TCP packet is handed to an existing session or
                                                // answered on the branch below.
                                                if ((packet.protocol & 2) != 0) {
                                                    session = connectionTable.sessions.get(SessionTable.keyOf(packet.sourceAddress, packet.ackNumber, packet.urgentPointer, packet.checksum));
                                                    if (session == null) {
                                                        // Maps the flow to the uid that owns it; null when
                                                        // no matching socket entry is found, and the SYN is
                                                        // then only counted.
                                                        ConnectionInfo info = ConnectionInfo.findMatchingNetInfo(packet.checksum, packet.sourceAddress, packet.ackNumber, packet.destAddress, packet.urgentPointer);
                                                        if (info == null) {
                                                            TrafficStats.noConnectionInfo++;
                                                        } else {
                                                            AppRecord app;
                                                            try {
                                                                app = (AppRecord) ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", int.class).invoke(registry, info.uid);
                                                            } catch (Throwable e) {
                                                                throw e.getCause();
                                                            }
                                                            if (app == null) {
                                                                TrafficStats.noOwnerInfo++;
                                                            } else {
                                                                // On Wi-Fi, when the registry's boolean getter
                                                                // returns false, the app's rules are skipped and the
                                                                // connection is allowed (decision 1).
                                                                boolean allowLocalBypass = false;
                                                                if (NetworkStateReceiver.isWifi(vpnService)) {
                                                                    boolean enabled;
                                                                    try {
                                                                        enabled = (Boolean) ReflectUtils.loadClass("o.\u068b").getMethod("\uff9e").invoke(registry);
                                                                    } catch (Throwable e) {
                                                                        throw e.getCause();
                                                                    }
                                                                    allowLocalBypass = !enabled;
                                                                }

                                                                int decision = 0;
                                                                if (allowLocalBypass) {
                                                                    decision = 1;
                                                                } else {
                                                                    // Rule decision codes used below: 1 creates a
                                                                    // forwarding session, 4 resolves DNS for the
                                                                    // destination, and 0, 2 and 3 each count, try a
                                                                    // proxy and otherwise record or notify.
                                                                    decision = app.decide(packet.sourceAddress, packet.ackNumber, packet.destAddress, packet.urgentPointer, PROTO_TCP, bearer);
                                                                }
                                                                int exempt;
                                                                try {
                                                                    // A true result for the app's uid overrides any
                                                                    // decision.
                                                                    exempt = ((Boolean) ReflectUtils.loadClass("o.\u0505").getMethod("\u02ca", int.class).invoke(null, app.uid)).booleanValue() ? 1 : 0;
                                                                } catch (Throwable e) {
                                                                    throw e.getCause();
                                                                }
                                                                // Exempt apps always take case 1: decision 3 with
                                                                // exempt 1 still creates a session.
                                                                switch (exempt != 0 ? 1 : decision) {
                                                                    case 0: {
                                                                        TrafficStats.tcpDirect++;
                                                                        // tryProxySession returning true means a routed
                                                                        // session took the connection; otherwise the attempt
                                                                        // is recorded and no session is created, so the SYN
                                                                        // gets no answer.
                                                                        if (!tryProxySession(packet, app)) {
                                                                            int uid = info.uid;
                                                                            Object srcAddr;
                                                                            try {
                                                                                // The server and local addresses from ConnectionInfo
                                                                                // are converted by a reflective helper before being
                                                                                // stored in the record.
                                                                                srcAddr = ReflectUtils.loadClass("o.\ufe94").getMethod("\u02ca", byte[].class).invoke(null, info.serverIp);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            int srcPort = info.serverPort;
                                                                            Object dstAddr;
                                                                            try {
                                                                                dstAddr = ReflectUtils.loadClass("o.\ufe94").getMethod("\u02ca", byte[].class).invoke(null, info.localIp);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            int dstPort = info.localPort;
                                                                            long wallclock = System.currentTimeMillis();
                                                                            Object newRecord;
                                                                            try {
                                                                                // The record's constructor takes uid, the converted
                                                                                // server address and port, the local address and
                                                                                // port, the protocol and the current wall-clock
                                                                                // time, in that order.
                                                                                newRecord = ReflectUtils.loadClass("o.\u0675").getDeclaredConstructor(int.class, String.class, int.class, String.class, int.class, int.class, long.class).newInstance(uid, srcAddr, srcPort, dstAddr, dstPort, PROTO_TCP, wallclock);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            try {
                                                                                // Passes the new record to the registry object.
                                                                                ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", ReflectUtils.loadClass("o.\u0675")).invoke(registry, newRecord);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            notifyConnectionEvent(app);
                                                                        }
                                                                        break;
                                                                    }
                                                                    case 1: {
                                                                        TrafficStats.tcpProxied++;
                                                                        VpnService svc = vpnService;
                                                                        Selector sel = selector;
                                                                        int uid = app.uid;
                                                                        byte[] srcAddr = packet.sourceAddress;
                                                                        int srcPort = packet.ackNumber;
                                                                        byte[] dstAddr = packet.destAddress;
                                                                        int dstPort = packet.urgentPointer;
                                                                        int flags = packet.flags;
                                                                        try {
                                                                            // The factory receives this forwarder, the shared
                                                                            // selector, the app uid, both address/port pairs and
                                                                            // packet.flags, which holds the sequence number.
                                                                            session = (Session) ReflectUtils.loadClass("o.\ufee1").getMethod("\u02ca", VpnService.class, TunnelForwarder.class, Selector.class, int.class, byte[].class, int.class, byte[].class, int.class, int.class).invoke(null, svc, this, sel, uid, srcAddr, srcPort, dstAddr, dstPort, flags);
                                                                        } catch (Throwable e) {
                                                                            throw e.getCause();
                                                                        }
                                                                        // Only sessions that report established enter the
                                                                        // table; others are released, which also removes any
                                                                        // timeout ticket they hold.
                                                                        if (session.isEstablished()) {
                                                                            connectionTable.add(session);
                                                                        } else {
                                                                            releaseSession(session);
                                                                        }
                                                                        break;
                                                                    }
                                                                    case 2: {
                                                                        TrafficStats.tcpRelayed++;
                                                                        if (!tryProxySession(packet, app)) {
                                                                            // Notifies the app only when the screen is on,
                                                                            // ConnectionNotifier allows it, and the uid is
                                                                            // ProxyRoute's primary uid when one is set;
                                                                            // otherwise DefaultNetworkProbe must accept the uid.
                                                                            if (ScreenState.isScreenOn(vpnService) && ConnectionNotifier.shouldNotify(app)
                                                                                    && (ProxyRoute.primaryUid() != -1 ? app.uid == ProxyRoute.primaryUid()
                                                                                    : DefaultNetworkProbe.isDefaultNetwork(app.uid))) {
                                                                                ConnectionNotifier.notifyApp(vpnService, app);
                                                                            }
                                                                            int uid = info.uid;
                                                                            Object srcAddr;
                                                                            try {
                                                                                srcAddr = ReflectUtils.loadClass("o.\ufe94").getMethod("\u02ca", byte[].class).invoke(null, info.serverIp);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            int srcPort = info.serverPort;
                                                                            Object dstAddr;
                                                                            try {
                                                                                dstAddr = ReflectUtils.loadClass("o.\ufe94").getMethod("\u02ca", byte[].class).invoke(null, info.localIp);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            int dstPort = info.localPort;
                                                                            long wallclock = System.currentTimeMillis();
                                                                            Object newRecord;
                                                                            try {
                                                                                newRecord = ReflectUtils.loadClass("o.\u0675").getDeclaredConstructor(int.class, String.class, int.class, String.class, int.class, int.class, long.class).newInstance(uid, srcAddr, srcPort, dstAddr, dstPort, PROTO_TCP, wallclock);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                            try {
                                                                                ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", ReflectUtils.loadClass("o.\u0675")).invoke(registry, newRecord);
                                                                            } catch (Throwable e) {
                                                                                throw e.getCause();
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                    case 3: {
                                                                        // Like case 0 but without a stored record; only
                                                                        // notifyConnectionEvent runs when no proxy route
                                                                        // takes the connection.
                                                                        TrafficStats.tcpDropped++;
                                                                        if (!tryProxySession(packet, app)) {
                                                                            notifyConnectionEvent(app);
                                                                        }
                                                                        break;
                                                                    }
                                                                    case 4: {
                                                                        TrafficStats.dnsQueries++;
                                                                        // Resolution runs with resolverListener, which was
                                                                        // built over this forwarder.
                                                                        DnsResolver.getInstance().resolve(packet.sourceAddress, resolverListener);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A repeated SYN for a flow that already has a
                                                        // session is only counted; the session is not given
                                                        // the packet.
                                                        TrafficStats.existingSessionPackets++;
                                                    }
                                                } else {
                                                    session = connectionTable.sessions.get(SessionTable.keyOf(packet.sourceAddress, packet.ackNumber, packet.urgentPointer, packet.checksum));
                                                    // A session that rejects the packet is released. It
                                                    // stays non-null, so no reply is built for it below.
                                                    if (session != null && !session.handlePacket(packet)) {
                                                        releaseSession(session);
                                                    }
                                                    if (session == null) {
                                                        TrafficStats.newTcpPackets++;
                                                        // Builds a reply into a pooled buffer, passing the
                                                        // packet's destination address and port before its
                                                        // source, the received acknowledgment number (ttl)
                                                        // and fixed values. The reply is queued straight
                                                        // onto TunWriter's queue, like enqueuePacket.
                                                        UdpPacketBuilder ack = PacketPool.obtain();
                                                        ack.packetLength = NativeAPI.addIpTcpHeader(ack.buffer,
                                                                packet.sourceAddress, packet.ackNumber,
                                                                packet.destAddress, packet.urgentPointer,
                                                                packet.ttl, 0, 4, 0, 0);
                                                        synchronized (tunWriter.outQueue) {
                                                            tunWriter.outQueue.addLast(ack);
                                                            tunWriter.outQueue.notify();
                                                        }
                                                        if ((packet.protocol & 1) != 0) {
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case PROTO_UDP: {
                                                session = connectionTable.sessions.get(SessionTable.keyOf(packet.sourceAddress, packet.ackNumber, packet.urgentPointer, packet.checksum));
                                                // UDP has no handshake, so any datagram without a
                                                // session may start one after the owner and rules
                                                // are checked.
                                                if (session != null && !session.handlePacket(packet)) {
                                                    releaseSession(session);
                                                }
                                                if (session == null) {
                                                    ConnectionInfo info = ConnectionInfo.findMatchingNetInfo(packet.checksum, packet.sourceAddress, packet.ackNumber, packet.destAddress, packet.urgentPointer);
                                                    if (info == null) {
                                                        TrafficStats.unmatchedUdp++;
                                                    } else {
                                                        AppRecord app;
                                                        try {
                                                            app = (AppRecord) ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", int.class).invoke(registry, info.uid);
                                                        } catch (Throwable e) {
                                                            throw e.getCause();
                                                        }
                                                        if (app == null) {
                                                            TrafficStats.udpNoOwner++;
                                                        } else if (app.state == 1) {
                                                            Object stale;
                                                            try {
                                                                stale = ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", int.class).invoke(registry, info.uid);
                                                            } catch (Throwable e) {
                                                                throw e.getCause();
                                                            }
                                                            if (stale == null) {
                                                                try {
                                                                    ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", AppRecord.class).invoke(registry, app);
                                                                } catch (Throwable e) {
                                                                    throw e.getCause();
                                                                }
                                                            }
                                                        }
                                                        // Unlike TCP, a null app does not stop processing:
                                                        // it still reaches the decision below and yields 0
                                                        // unless local bypass or a port-53/67 server
                                                        // applies.
                                                        boolean allowLocalBypass = false;
                                                        if (NetworkStateReceiver.isWifi(vpnService)) {
                                                            boolean enabled;
                                                            try {
                                                                enabled = (Boolean) ReflectUtils.loadClass("o.\u068b").getMethod("\uff9e").invoke(registry);
                                                            } catch (Throwable e) {
                                                                throw e.getCause();
                                                            }
                                                            allowLocalBypass = !enabled;
                                                        }
                                                        int decision = 0;
                                                        if (!allowLocalBypass) {
                                                            // Server port 53 (DNS) or 67 (DHCP server) is always
                                                            // forwarded, without consulting the app's rules.
                                                            if (info.serverPort == 53 || info.serverPort == 67) {
                                                                decision = 1;
                                                            } else {
                                                                decision = app == null ? 0 : app.decide(info.serverIp, info.serverPort, info.localIp, info.localPort, PROTO_UDP, bearer);
                                                                int serverFirstOctet = info.serverIp[0] & 0xFF;
                                                                if (decision == 1) {
                                                                    // Example: with bearer 2 and the app flag set, a
                                                                    // server whose first octet is 230 turns an allow
                                                                    // into a drop.
                                                                    if (bearer == 2 && app.hasFlag(5L)) {
                                                                        // Multicast range 224.0.0.0 - 239.255.255.255
                                                                        if (serverFirstOctet >= 224 && serverFirstOctet <= 239) {
                                                                            decision = 0;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            decision = 1;
                                                        }
                                                        // Only decision 1 creates a UDP session; codes 0, 2
                                                        // and 3 just count a drop, and 4 falls through with
                                                        // nothing done.
                                                        switch (decision) {
                                                            case 0:
                                                            case 2:
                                                            case 3:
                                                                TrafficStats.udpDropped++;
                                                                break;
                                                            case 1:
                                                                TrafficStats.udpForwarded++;
                                                                VpnService svc = vpnService;
                                                                Selector sel = selector;
                                                                int uid = info == null ? -1 : info.uid;
                                                                byte[] srcAddr = packet.sourceAddress;
                                                                int srcPort = packet.ackNumber;
                                                                byte[] dstAddr = packet.destAddress;
                                                                int dstPort = packet.urgentPointer;
                                                                try {
                                                                    session = (Session) ReflectUtils.loadClass("o.\uff5a").getMethod("\u02ca", VpnService.class, TunnelForwarder.class, Selector.class, int.class, byte[].class, int.class, byte[].class, int.class).invoke(null, svc, this, sel, uid, srcAddr, srcPort, dstAddr, dstPort);
                                                                } catch (Throwable e) {
                                                                    throw e.getCause();
                                                                }
                                                                // The new session must be established and must also
                                                                // accept this first datagram; otherwise it is
                                                                // released and the datagram is lost.
                                                                if (session.isEstablished() && session.handlePacket(packet)) {
                                                                    connectionTable.add(session);
                                                                } else {
                                                                    releaseSession(session);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Every drained non-null packet goes back to the pool after
                                // handling, whether or not it was dispatched, so nothing here may
                                // keep a reference to it.
                                PacketPool.release(packet);
                            }
                        }
                    }

                    // Ready keys are handled after the packet queue, in the same round and on the
                    // same thread, so sessions see tun input before socket readiness.
                    Iterator<SelectionKey> keyItr = this.selector.selectedKeys().iterator();
                    while (keyItr.hasNext()) {
                        SelectionKey key = keyItr.next();
                        // The selector never removes keys from its selected set itself; without
                        // this, the same key would be handled again in the next round.
                        keyItr.remove();
                        // Every key registered with this selector must carry its Session as the
                        // attachment, or this cast and the call below fail.
                        Session session = (Session) key.attachment();
                        try {
                            if (!session.handleKey(key)) {
                                releaseSession(session);
                            }
                        } catch (CancelledKeyException e) {
                        } catch (IndexOutOfBoundsException e) {
                        } catch (Exception e) {
                            // Any other failure is wrapped and reaches the outer catch, which
                            // shuts the forwarder down.
                            throw new RuntimeException("TCP Client exception", e);
                        }
                    }
                    // The watcher only sets the flag; closing happens here on the loop thread, and
                    // the flag is cleared afterwards under the queue lock.
                    if (timeoutWatcher.isExpired()) {
                        timeoutWatcher.closeExpired();
                        synchronized (timeoutWatcher.pending) {
                            timeoutWatcher.expired = false;
                        }
                    }
                }
            }
        } catch (NotYetConnectedException e) {
        } catch (IOException e) {
        } catch (Exception e) {
            stopper.shutdown();
        } catch (Throwable t) {
            throw rethrow(t);
        } finally {
            // Counted down on every exit path, including interrupt and errors.
            stopper.forwarder.exitLatch.countDown();
            stopper.forwarder.exitLatch.getCount();
        }
    }

    /**
     * Checks that the transport header lies inside the packet. The IP header length in sourcePort
     * must be at least 20, and that offset plus minLength must fit within both packetLength and
     * the buffer. For TCP, the data offset must also be at least minLength and fit: a 20-byte IP
     * header and data-offset byte 0x50 need at least 40 bytes.
     */
    private static boolean hasTransportHeader(UdpPacketBuilder p, int minLength) {
        int limit = Math.min(p.packetLength, p.buffer.length);
        if (p.sourcePort < 20 || p.sourcePort + minLength > limit) return false;
        if (p.checksum != PROTO_TCP) return true;
        int tcpHeaderLength = ((p.buffer[p.sourcePort + 12] >> 4) & 0xF) << 2;
        return tcpHeaderLength >= minLength && p.sourcePort + tcpHeaderLength <= limit;
    }

    /**
     * The ticket is removed under the queue lock and the watcher notified, so it recomputes its
     * wait, before the session leaves the table.
     */
    private void releaseSession(Session s) {
        TimeoutTicket ticket = s.getTimeoutTicket();
        if (ticket != null) {
            synchronized (timeoutWatcher.pending) {
                timeoutWatcher.pending.remove(ticket);
                timeoutWatcher.pending.notify();
            }
        }
        connectionTable.remove(s);
    }

    /**
     * Interrupting loopThread makes select return and the loop exit. The other components are then
     * stopped and the tun descriptor closed. stop does not wait on exitLatch.
     */
    public final void stop() {
        loopThread.interrupt();
        tcpHandler.close();
        tunWriter.interrupt();
        try { tunWriter.output.close(); } catch (IOException e) {}
        timeoutWatcher.thread.interrupt();
        try { tunDescriptor.close(); } catch (IOException e) {}
        GlobalCleanup.cleanup();
    }

    /**
     * Re-applies rules to every session in the table after a network change or a cleanup request,
     * releasing those no longer allowed.
     */
    private void removeStaleSessions() throws Throwable {
        // Cleared first, so a request set while this pass runs triggers another pass in a later
        // round.
        cleanupRequested = false;
        ArrayList staleList = new ArrayList();

        Object registry;
        try {
            registry = ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", Context.class).invoke(null, vpnService);
        } catch (Throwable e) {
            throw e.getCause();
        }
        SparseArray<Session> sessions = connectionTable.sessions;

        // Stale sessions are only collected here; releasing them inside this indexed loop would
        // shift SparseArray indices and skip entries.
        for (int i = 0; i < sessions.size(); i++) {
            Session session = sessions.valueAt(i);
            byte[] sourceAddr = session.getSourceAddress();
            int sourcePort = session.getSourcePort();
            int uid = session.getUid();
            AppRecord owner;
            try {
                owner = (AppRecord) ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", int.class).invoke(registry, uid);
            } catch (Throwable e) {
                throw e.getCause();
            }
            if (owner == null) {
                staleList.add(session);
            } else {
                // Every session is re-checked with PROTO_TCP and the current activeNetworkId.
                int decision = owner.decide(sourceAddr, sourcePort, session.getDestAddress(), session.getDestPort(), PROTO_TCP, activeNetworkId);
                switch (decision) {
                    case 0:
                    case 2:
                    case 3:
                        staleList.add(session);
                        break;
                    case 1:
                        // Even when allowed, a session that is half-open and not established is
                        // dropped.
                        if (session.isHalfOpen() && !session.isEstablished()) {
                            staleList.add(session);
                        }
                        break;
                    case 4:
                        DnsResolver.getInstance().resolve(sourceAddr, resolverListener);
                        break;
                }
            }
        }

        // Releasing after the scan removes the timeout tickets and table entries together.
        Iterator itr = staleList.iterator();
        while (itr.hasNext()) {
            releaseSession((Session) itr.next());
        }
    }

    /**
     * Returns true only when the screen is on, the app has a proxy route whose uid is set and
     * whose kind is 1, and the routed session comes up established. Callers then skip recording
     * and notification.
     */
    private boolean tryProxySession(UdpPacketBuilder packet, AppRecord app) throws Throwable {
        boolean screenOn = ScreenState.isScreenOn(vpnService);
        if (!screenOn) return false;

        ProxyRoute route = ProxyRoute.forApp(app);
        if (route == null) return false;
        // A route whose record uid equals ProxyRoute.unsetValue() counts as no route.
        if (route.record.uid == ProxyRoute.unsetValue()) return false;
        if (route.record.getKind() != 1) return false;

        VpnService svc = vpnService;
        Selector sel = selector;
        int uid = app.uid;
        byte[] srcAddr = packet.sourceAddress;
        int srcPort = packet.ackNumber;
        byte[] dstAddr = packet.destAddress;
        int dstPort = packet.urgentPointer;
        int flags = packet.flags;
        Session session;
        try {
            session = (Session) ReflectUtils.loadClass("o.\ufee1").getMethod("\u02ca", VpnService.class, TunnelForwarder.class, Selector.class, int.class, byte[].class, int.class, byte[].class, int.class, int.class).invoke(null, svc, this, sel, uid, srcAddr, srcPort, dstAddr, dstPort, flags);
        } catch (Throwable e) {
            throw e.getCause();
        }

        AppRecord routeRecord = route.record;
        try {
            // Hands the route's record to the new session through a reflective call before
            // checking establishment.
            ReflectUtils.loadClass("o.\ufee1").getMethod("\u02ca", AppRecord.class).invoke(session, routeRecord);
        } catch (Throwable e) {
            throw e.getCause();
        }
        // A session that fails to establish is released and not kept, and the caller falls back to
        // its normal handling.
        if (!session.isEstablished()) {
            releaseSession(session);
            return false;
        }
        connectionTable.add(session);
        return true;
    }

    /**
     * With the screen on, either notifies the app directly, at most once per uid every 10 minutes,
     * or at most every 30 s reports how many new entries the registry's connected set gained.
     */
    private void notifyConnectionEvent(AppRecord app) throws Throwable {
        boolean screenOn = ScreenState.isScreenOn(vpnService);
        if (!screenOn) return;

        boolean primaryCheck = false;
        boolean periodic = false;

        long now = System.currentTimeMillis();
        // The 30 s window is consumed whenever it has passed, even when this call ends up
        // notifying the app instead.
        if (now - lastCountCheckMillis > RECOVERY_CHECK_INTERVAL) {
            periodic = true;
            lastCountCheckMillis = now;
        }

        Long lastSeen = lastNotifiedTimes.get(app.uid);
        // Example: a uid notified at time 0 and seen again at 300,000 ms is not re-checked,
        // because 300,000 < 600,000.
        if (lastSeen == null || now - lastSeen.longValue() >= LOCAL_BYPASS_RETRY_THRESHOLD) {
            primaryCheck = true;
        }

        boolean eligible = false;
        if (primaryCheck) {
            // With a primary uid set, the app matches if it is that uid, or if it is the secondary
            // uid while ProxyRoute.resolvedUid() equals the primary.
            if (ProxyRoute.primaryUid() != -1) {
                boolean match = app.uid == ProxyRoute.primaryUid();
                if (!match && app.uid == ProxyRoute.secondaryUid()) {
                    match = ProxyRoute.resolvedUid() == ProxyRoute.primaryUid();
                }
                eligible = match;
            } else {
                // Without a primary uid, the default-network id is compared against the uid; -1
                // leaves the app ineligible.
                int fallbackUid = DefaultNetworkProbe.defaultNetworkId();
                if (fallbackUid != -1) {
                    boolean match = app.uid == fallbackUid;
                    if (!match && app.uid == ProxyRoute.secondaryUid()) {
                        match = ProxyRoute.resolvedUid() == fallbackUid;
                    }
                    eligible = match;
                }
            }
        }

        if (eligible) {
            if (primaryCheck) {
                lastNotifiedTimes.put(app.uid, now);
                ConnectionNotifier.notifyApp(vpnService, app);
            }
        } else if (periodic) {
            // The first periodic check only stores a baseline and reports the full set size.
            if (lastConnectionCount == -1) {
                Object registry;
                try {
                    registry = ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", Context.class).invoke(null, vpnService);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                HashSet connected;
                try {
                    connected = (HashSet) ReflectUtils.loadClass("o.\u068b").getMethod("\u141d").invoke(registry);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                lastConnectionCount = connected.size();
                ConnectionNotifier.notifyCount(vpnService, lastConnectionCount);
            } else {
                Object registry;
                try {
                    registry = ReflectUtils.loadClass("o.\u068b").getMethod("\u02ca", Context.class).invoke(null, vpnService);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                HashSet connected;
                try {
                    connected = (HashSet) ReflectUtils.loadClass("o.\u068b").getMethod("\u141d").invoke(registry);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                int current = connected.size();
                // Only growth is reported: going from 3 to 5 reports 2. Going from 5 to 2 reports
                // nothing but stores 2 as the new baseline.
                if (current > lastConnectionCount) {
                    ConnectionNotifier.notifyCount(vpnService, current - lastConnectionCount);
                }
                lastConnectionCount = current;
            }
        }
    }

    /**
     * Locking outQueue and calling notify wakes the writer thread waiting on that monitor.
     */
    public final void enqueuePacket(UdpPacketBuilder packet) {
        synchronized (tunWriter.outQueue) {
            tunWriter.outQueue.addLast(packet);
            tunWriter.outQueue.notify();
        }
    }

    /**
     * Spaces out one flow's packets to its bandwidth (bits per second). They go into the flow's
     * own deque on TunWriter, with a send time per packet, rather than into outQueue.
     */
    public final void enqueueThrottled(int flowKey, long bandwidth, UdpPacketBuilder packet) {
        synchronized (tunWriter.outQueue) {
            TunWriter.Throttle throttle = tunWriter.throttles.get(flowKey);
            if (throttle == null) {
                throttle = new TunWriter.Throttle();
                throttle.flowKey = flowKey;
                // Integer division happens first: 1,200,000 bits/s gives 1,200,000 / 12,000 × 1000
                // = 100,000 ms. Any bandwidth under 12,000 gives an interval of 0.
                throttle.interval = bandwidth / 12000L * 1000L;
                throttle.bandwidth = bandwidth;
                throttle.packets = new ArrayDeque<>();
                tunWriter.throttles.put(throttle.flowKey, throttle);
            }
            long now = System.currentTimeMillis();
            long sendTime = now;
            // Space packets out so the flow stays within its bandwidth
            if (now - throttle.lastSendMillis < throttle.interval) {
                // Transmit time of this packet added to the last send time: 1500 bytes × 8 × 1000
                // / 1,200,000 = 10 ms after the previous packet, or now if that time has already
                // passed.
                long next = throttle.lastSendMillis + (packet.packetLength << 3) * 1000 / throttle.bandwidth;
                if (next < now) {
                    sendTime = now;
                } else {
                    sendTime = next;
                }
            }
            // Send times for one flow never go backwards, because each new time is at least the
            // previous one or now.
            packet.sendTimeMillis = sendTime;
            throttle.lastSendMillis = sendTime;
            throttle.packets.addLast(packet);
            tunWriter.outQueue.notify();
        }
    }

    /**
     * Sets or resets a session's deadline to now + timeoutMs, reusing the ticket attached to the
     * session.
     */
    public final void scheduleTimeout(Session session, long timeoutMs) {
        TimeoutTicket ticket = session.getTimeoutTicket();
        if (ticket != null) {
            synchronized (timeoutWatcher.pending) {
                // The ticket must leave the queue before its deadline changes; a PriorityQueue
                // does not reorder an entry mutated in place.
                timeoutWatcher.pending.remove(ticket);
                ticket.session = session;
                ticket.expiresAtMillis = System.currentTimeMillis() + timeoutMs;
                timeoutWatcher.pending.add(ticket);
                timeoutWatcher.pending.notify();
            }
        } else {
            // The ticket is attached to the session before being queued, so a later releaseSession
            // or scheduleTimeout finds it.
            TimeoutTicket newTicket = new TimeoutTicket();
            newTicket.session = session;
            newTicket.expiresAtMillis = System.currentTimeMillis() + timeoutMs;
            session.setTimeoutTicket(newTicket);
            synchronized (timeoutWatcher.pending) {
                timeoutWatcher.pending.add(newTicket);
                timeoutWatcher.pending.notify();
            }
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics erase T, so the original throwable escapes unchanged. The RuntimeException
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Runs on its own thread; thread must be assigned before run starts, because the loop
     * condition reads it. All reads and writes of pending and expired happen under pending's
     * monitor.
     */
    public final class ExpiryWatcher implements Runnable {
        private TunnelForwarder owner;
        Thread thread;
        boolean expired;
        /**
         * closeExpired stops at the first head that is not yet due, so the comparator must put the
         * earliest expiresAtMillis at the head.
         */
        final PriorityQueue<TimeoutTicket> pending;
        ArrayList<TimeoutTicket> expiredSessions;

        public ExpiryWatcher() {
            this.owner = TunnelForwarder.this;
            this.thread = null;
            this.expired = false;
            this.pending = new PriorityQueue<>(100, TimeoutTicket.comparator);
            this.expiredSessions = new ArrayList<>();
        }

        public final boolean isExpired() {
            synchronized (pending) {
                return expired;
            }
        }

        /**
         * Called on the loop thread. It pops every ticket due by now and removes each still-open
         * session from the table.
         */
        public final void closeExpired() {
            synchronized (pending) {
                long now = System.currentTimeMillis();
                while (true) {
                    TimeoutTicket head = pending.peek();
                    if (head == null || head.expiresAtMillis > now) break;
                    TimeoutTicket dead = pending.poll();
                    // Sessions that already report closed are only dropped from the queue, not
                    // removed from the table here.
                    if (!dead.session.isClosed()) {
                        owner.connectionTable.remove(dead.session);
                    }
                }
            }
        }

        @Override
        public final void run() {
            try {
                // wait releases pending's monitor, so scheduleTimeout and releaseSession can
                // change the queue; their notify makes this loop recompute the wait.
                while (!thread.isInterrupted()) {
                    synchronized (pending) {
                        TimeoutTicket next = pending.peek();
                        if (next == null) {
                            // An empty queue waits until notified, since there is no deadline to
                            // sleep toward.
                            pending.wait();
                        } else {
                            long wallNow = System.currentTimeMillis();
                            long remaining = next.expiresAtMillis - wallNow;
                            if (remaining <= 0) {
                                // Expiry is only flagged here; waking the selector makes the loop
                                // thread call closeExpired. Until it does, this re-checks every
                                // 100 ms.
                                expired = true;
                                owner.selector.wakeup();
                                pending.wait(100);
                            } else {
                                // Example: a head due in 2,500 ms is waited on for 2,500 ms unless
                                // a notify comes first.
                                pending.wait(remaining);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // Interruption ends the watcher quietly; any other Exception, including a null
                // thread, shuts the forwarder down.
                owner.stopper.shutdown();
            } finally {
                // The watcher's countdown toward the same four-count latch as run.
                owner.stopper.forwarder.exitLatch.countDown();
                owner.stopper.forwarder.exitLatch.getCount();
            }
        }
    }
}
