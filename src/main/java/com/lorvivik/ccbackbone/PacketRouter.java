/*
 * Queues copies of ComputerCraft packets and delivers them on later server ticks to receivers that
 * share a network root with the sender. submit filters, rate-limits and copies each packet into an
 * envelope; receipt lets receivers suppress duplicates of either the original or the copy. tick
 * drains the queue under a time and count budget, walking one job's targets at a time and
 * abandoning it if the topology revision changes. The queue, tracking map and counters are guarded
 * by this object's lock, while deliveries run outside it.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.PayloadCopy;
import com.lorvivik.ccbackbone.core.TopologyIndex;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

final class PacketRouter {
    /**
     * True only while tick is calling receiveDifferentDimension, so receipt can tell forwarded
     * deliveries from others on the same thread.
     */
    static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> false);
    private final BackboneRuntime runtime;
    private final ArrayDeque<Envelope> queue = new ArrayDeque<>();
    private final IdentityHashMap<Packet, Envelope> tracked = new IdentityHashMap<>();
    private final IdentityHashMap<PacketReceiver, Rate> rates = new IdentityHashMap<>();
    private final Rate globalRate = new Rate();
    private int retainedBytes;
    private Job active;
    long delivered;
    long duplicates;
    long rejected;
    long expired;

    PacketRouter(BackboneRuntime runtime) {
        this.runtime = runtime;
    }

    synchronized void submit(Packet packet) {
        BackboneConfig.Limits limits = BackboneConfig.limits();
        if (packet.channel() == 65534) return;
        if (!limits.enabled() || !(packet.sender() instanceof PacketReceiver source)) return;
        // tracked holds two keys per envelope, original and copy, and entries stay until the
        // 20-tick sweep, hence the larger cap.
        if (queue.size() >= limits.queuePackets() || tracked.size() >= limits.queuePackets() * 4) {
            rejected++;
            return;
        }
        long now = System.nanoTime();
        Rate rate = rates.get(source);
        if (rate == null) {
            if (rates.size() >= limits.maxEndpoints()) {
                rejected++;
                return;
            }
            rate = new Rate();
            rates.put(source, rate);
        }
        // Each source may burst 64 packets and refill 64 per second, with a shared budget of 1024;
        // a token is spent even if the byte check below then rejects the packet.
        if (!rate.take(now, 64, 64) || !globalRate.take(now, 1024, 1024)) {
            rejected++;
            return;
        }
        try {
            PayloadCopy copy = new PayloadCopy(limits.packetBytes());
            Object payload = copy.copy(packet.payload());
            // retainedBytes only shrinks in the periodic sweep in tick, so freed space comes back
            // at most every 20 ticks.
            if (retainedBytes + copy.bytes() > limits.queueBytes()) {
                rejected++;
                return;
            }
            Packet forwarded = new Packet(
                    packet.channel(), packet.replyChannel(), payload, packet.sender());
            // Ready two ticks later and expired after 80; both packets map to the same envelope so
            // receipt recognises either one.
            Envelope envelope = new Envelope(packet, forwarded, source, copy.bytes(),
                    runtime.tick + 2, runtime.tick + 80);
            tracked.put(packet, envelope);
            tracked.put(forwarded, envelope);
            retainedBytes += copy.bytes();
            queue.add(envelope);
        } catch (IllegalArgumentException unsupported) {
            rejected++;
        }
    }

    synchronized boolean receipt(Packet packet, PacketReceiver receiver) {
        Envelope envelope = tracked.get(packet);
        if (envelope == null) return true;
        if (envelope.seen.contains(receiver)) {
            duplicates++;
            return false;
        }
        // At 4096 recorded receivers the envelope stops being forwarded; forwarded deliveries are
        // then refused, while other deliveries still pass but are no longer recorded.
        if (envelope.seen.size() >= 4096) {
            envelope.forwardAllowed = false;
            return !FORWARDING.get();
        }
        envelope.seen.add(receiver);
        return true;
    }

    void tick(TopologyIndex index) {
        long deadline = System.nanoTime() + 2_000_000L;
        int attempts = BackboneConfig.limits().deliveriesPerTick();
        // Bounded by both the configured attempt count and about 2 ms of wall time; each pass
        // either starts one envelope or handles one target.
        while (attempts-- > 0 && System.nanoTime() < deadline) {
            if (active == null) {
                Envelope next;
                synchronized (this) {
                    next = queue.peek();
                    // The queue is handled in order, so a head that is not ready holds back the
                    // rest; with no index the head stays queued.
                    if (next == null || next.ready > runtime.tick) break;
                    if (next.expires < runtime.tick || !next.forwardAllowed) {
                        queue.remove();
                        expired++;
                        continue;
                    }
                    if (index == null) break;
                    queue.remove();
                }
                EndpointLocation origin = EndpointLocation.resolve(next.source);
                // Unresolvable senders and envelopes with no roots are dropped without touching
                // any counter.
                if (origin == null) continue;
                BackboneRuntime.Membership membership = runtime.memberships(index, origin);
                // Pending membership sends the whole envelope back for the next tick instead of
                // delivering against an unsettled topology.
                if (membership.pending()) {
                    defer(next);
                    continue;
                }
                IntOpenHashSet roots = membership.roots();
                if (roots.isEmpty()) continue;
                next.retry = false;
                active = new Job(next, roots, runtime.targets(roots).iterator(), index.revision);
            }
            // A revision change makes the job's target list stale, so the job is abandoned and
            // counted as expired.
            if (index == null || active.revision != index.revision
                    || active.envelope.expires < runtime.tick || !active.envelope.forwardAllowed) {
                active = null;
                expired++;
                continue;
            }
            if (!active.targets.hasNext()) {
                // A pending destination set retry; the envelope is queued again with its seen set
                // kept, so receipt treats receivers it already recorded as duplicates.
                if (active.envelope.retry) defer(active.envelope);
                active = null;
                continue;
            }
            PacketReceiver target = active.targets.next();
            if (target == active.envelope.source) continue;
            if (target instanceof ModemPeripheral modem
                    && !modem.getModemState().isOpen(active.envelope.packet.channel())) continue;
            EndpointLocation destination = EndpointLocation.resolve(target);
            if (destination == null) continue;
            BackboneRuntime.Membership membership = runtime.memberships(index, destination);
            if (membership.pending()) active.envelope.retry = true;
            IntOpenHashSet current = membership.roots();
            // Delivery needs at least one root in common, e.g. sender roots {3, 7} and destination
            // {7} pass, while {5} does not.
            if (Collections.disjoint(active.roots, current)
                    || active.envelope.packet.channel() == 65534) continue;
            FORWARDING.set(true);
            try {
                target.receiveDifferentDimension(active.envelope.packet);
                delivered++;
            } finally {
                FORWARDING.remove();
            }
        }
        synchronized (this) {
            if (runtime.tick % 20 == 0) {
                // Dropping expired entries and then summing only entries keyed by their original
                // packet counts each envelope once; sources idle for 60 seconds lose their rate
                // bucket.
                tracked.entrySet().removeIf(entry -> entry.getValue().expires < runtime.tick);
                retainedBytes = tracked.entrySet().stream()
                        .filter(e -> e.getKey() == e.getValue().original)
                        .mapToInt(e -> e.getValue().bytes).sum();
                rates.entrySet().removeIf(entry -> System.nanoTime() - entry.getValue().last > 60_000_000_000L);
            }
        }
    }

    private synchronized void defer(Envelope envelope) {
        // Deferral obeys the same queue cap as submit; an envelope that does not fit is dropped
        // and counted as rejected.
        if (queue.size() >= BackboneConfig.limits().queuePackets()) {
            rejected++;
            return;
        }
        envelope.ready = runtime.tick + 1;
        queue.addLast(envelope);
    }

    synchronized String status() {
        return "queued=" + queue.size() + ", payloadBytes=" + retainedBytes
                + ", deliveryAttempts=" + delivered + ", duplicatesSuppressed=" + duplicates
                + ", rejected=" + rejected + ", expired=" + expired;
    }

    private static final class Envelope {
        final Packet original;
        final Packet packet;
        final PacketReceiver source;
        final int bytes;
        final int expires;
        int ready;
        boolean retry;
        final Set<PacketReceiver> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        volatile boolean forwardAllowed = true;

        Envelope(Packet original, Packet packet, PacketReceiver source, int bytes, int ready,
                int expires) {
            this.original = original;
            this.packet = packet;
            this.source = source;
            this.bytes = bytes;
            this.ready = ready;
            this.expires = expires;
        }
    }

    private record Job(Envelope envelope, IntOpenHashSet roots, Iterator<PacketReceiver> targets,
                       long revision) {}

    private static final class Rate {
        double tokens;
        long last;

        boolean take(long now, int burst, int perSecond) {
            // The first call fills the bucket to burst; later calls add perSecond per elapsed
            // second, capped at burst, e.g. 10 tokens plus 0.5 s at 64 per second gives 42.
            tokens = last == 0 ? burst : Math.min(burst, tokens + (now - last) * perSecond / 1_000_000_000.0);
            last = now;
            if (tokens < 1) return false;
            tokens--;
            return true;
        }
    }
}
