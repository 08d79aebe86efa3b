package net.ce;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-pool free lists of MsgBuffer. Each list is doubly linked between a first and a last
 * sentinel. size counts the buffers between them.
 */
public class BufferPool<T> {
    private Pool<T>[] pools;
    private byte msgSizeLen = 2;
    private int msgSize;

    long debug;
    /**
     * Pool of MsgBuffer, to reduce GC pings and improve msg processor performance
     * @param msgSizeLen number of bytes to encode message size should be minimal as this value will take 2^(bytes*8) values
     *                       so if you have short messages use 1 or non before sending the buffer
     * @param msgSize corresponding to number of bytes of the previously defined msgSizeLen
     * @param poolNum to be used in case you want to prioritize certain presize buffers in an order of Pool ids
     * @param defaultRecipientsNum default number of recipients you'll expect
     * @param limit objet number limits to maintain in the pool
     */
    public BufferPool(byte msgSizeLen, int msgSize, int poolNum, int defaultRecipientsNum, int ... limit) {
        this.msgSizeLen = msgSizeLen;
        this.msgSize = msgSize;
        // limit needs at least poolNum entries, one cap per pool.
        pools = new Pool[poolNum];
        for (int i=0; i<poolNum; i++) {
            pools[i] = new Pool<>(i, msgSizeLen, msgSize, defaultRecipientsNum, limit[i]);
        }
    }

    public MsgBuffer<T> get() {
        return get(0);
    }

    public MsgBuffer<T> get(int poolId) {
        Pool<T> pool = pools[poolId];
        // Buffers are taken from the tail, and release pushes them at the head.
        MsgBuffer<T> msg = pool.last.previous;
        // At most size-2 buffers can be taken from the list. Below that a new buffer is allocated,
        // tied to this pool.
        if (pool.size.get()>2) {
            msg.previous.next = pool.last;
            pool.last.previous = msg.previous;
            pool.size.decrementAndGet();
            msg.next = null;
            msg.previous = null;
            ((Buffer)msg.buffer).position(0);
            msg.recipientCount = 0;
            msg.currentRecipient = 0;
            msg.header = true;
            ((Buffer)msg.buffer).limit(msgSizeLen);
        } else {
            MsgBuffer<T> nmsg = new MsgBuffer<T>(msgSizeLen, msgSize, pool);
            nmsg.recipients = new PeerChannel[pool.recipientSize];
            msg = nmsg;
        }

        return msg;
    }

    /**
     * A buffer goes back to the pool recorded in buffPool. When that pool already holds limit
     * buffers, it is unlinked and left for GC.
     */
    public void release(MsgBuffer<T> msg) {
        msg.released = true;
        Pool<T> pool = msg.buffPool;
        if (pool.size.get() < pool.limit) {
            msg.previous = pool.first;
            msg.next = pool.first.next;
            pool.first.next.previous = msg;
            pool.first.next = msg;
            pool.size.incrementAndGet();
        } else {
            msg.next = null;
            msg.previous = null;
        }
    }

    static class Pool<T> {
        MsgBuffer<T> first = new MsgBuffer.Sentinel<>();
        MsgBuffer<T> last = new MsgBuffer.Sentinel<>();
        AtomicInteger size = new AtomicInteger();
        int id;
        int limit;
        int recipientSize;

        public Pool(int id, byte msgSizeLen, int msgSize, int recipientSize, int limit) {
            this.id = id;
            this.limit = limit;
            this.recipientSize = recipientSize;
            MsgBuffer<T> msg = first;
            // Prefills limit buffers chained first → … → last, so size starts at limit.
            for (int i=0; i<limit; i++) {
                msg.next = new MsgBuffer<>(msgSizeLen, msgSize, this);
                msg.next.recipients = new PeerChannel[recipientSize];
                msg.next.previous = msg;
                msg = msg.next;
            }
            msg.next = last;
            last.previous = msg;
            size.set(limit);
        }

        public void display() {
            System.out.println("\n----");
            MsgBuffer<T> msg = first;
            while (msg!=null) {
                System.out.println(msg.toTxt());
                msg=msg.next;
            }
        }
    }


    public interface MsgHandler<T> {
        /**
         * process the msg buffer received
         * @return false if we're still waiting to get the full buffer
         */
        boolean process(MsgBuffer<T> buffer) throws Exception;
        void doWhenCompleted(MsgBuffer<T> buffer) throws Exception;
        void discard(MsgBuffer<T> buffer);
    }
}
