/*
 * Holds one message's bytes together with its channel, handler and delivery state, and also serves
 * as a node of the sender's doubly linked schedule list through next and previous. A reader fills
 * the buffer in two steps. First only the length prefix is read, because the limit is set to
 * msgSizeLen. Then the rest of the message is read. A writer sends either this buffer or the bytes
 * of a shared template. A message meant for several peers keeps a recipients array that is walked
 * with currentRecipient.
 */
package net.ce;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import net.britenix.util.ByteUtil;

public class MsgBuffer<T> {
  
  public static interface MsgFilter {
    public abstract boolean isCanceled(MsgBuffer msg);
  }

  public ByteBuffer buffer;
  public ByteChannel channel;
  public PeerChannel<T> channelHolder;
  public boolean header = true;
  public BufferPool.Pool<T> buffPool;
  
  // next and previous task management
  public MsgBuffer<T> next;
  public MsgBuffer<T> previous;
  public  boolean released = false;
  
  public BufferPool.MsgHandler<T> processor;
  /**
   * Number of filled slots in recipients. currentRecipient is the index of the next recipient to
   * be served.
   */
  public int recipientCount = 0;
  public int currentRecipient = 0;
  public PeerChannel<T>[] recipients;

  public short recycleId;
  public MsgBuffer<T> template;
  public int templateCount;
  public T context;
  public MsgFilter filter;
  
  public MsgBuffer() {
  }
  
  /**
   * The limit makes the first read stop right after the length prefix. MsgReader then widens the
   * limit to the decoded message length.
   */
  public MsgBuffer(byte msgSizeLen, int size) {
    buffer = ByteBuffer.wrap(new byte[size]);
    ((Buffer) buffer).limit(msgSizeLen);
  }
  public MsgBuffer(byte msgSizeLen, int size, BufferPool.Pool<T> pb) {
    buffer = ByteBuffer.wrap(new byte[size]);
    ((Buffer) buffer).limit(msgSizeLen);
    buffPool = pb;
  }
  
  public void addRecipient(PeerChannel<T> channel) {
    // A full array is doubled before the append. For example, 4 full slots become 8, with the 4
    // entries copied over.
    if (recipientCount == recipients.length) {
      @SuppressWarnings("unchecked")
      PeerChannel<T>[] pcs = (PeerChannel<T>[]) new PeerChannel[recipientCount * 2];
      System.arraycopy(recipients, 0, pcs, 0, recipients.length);
      recipients = pcs;
    }
    recipients[recipientCount++] = channel;
  }
  
  /**
   * Pops the most recently added recipient. recipientCount must be above zero.
   */
  public PeerChannel<T> removeLastRecipient() {
    return recipients[--recipientCount];
  }
  
  public boolean process() throws Exception {
    return processor.process(this);
  }

  public void close() {
    try {
      channel.close();
    } catch (Exception e) {
    }
  }
  
  public String toTxt() {
    String proc = "NONE";
    if (processor != null)
      proc = processor.getClass().getName();
    return super.toString() + "(" + proc + ") prev=" + previous + " nxt=" + next;
  }

  public static void replaceMsgId(short newID, byte[] msg, byte size) {
    ByteUtil.addShort2ByteArray(newID, msg, size);
  }

  public void addRecipients(@SuppressWarnings("unchecked") PeerChannel<T>[] peers) {
    System.arraycopy(peers, 0, recipients, 0, peers.length);
    this.recipientCount = peers.length;
  }

  public void setFrom(MsgBuffer<T> anotherMsg) {
    // Copies only the first recipientCount entries of the other message. This message's recipients
    // array must be at least that long, or arraycopy throws.
    System.arraycopy(anotherMsg.recipients, 0, recipients, 0, anotherMsg.recipientCount);
    recipientCount = anotherMsg.recipientCount;
    channel = anotherMsg.channel;
    channelHolder = anotherMsg.channelHolder;
    processor = anotherMsg.processor;
  }
  
  public void debug() {
    System.out.print("MSG DUMP : ");
    // Prints the first 8 bytes, and only when the array is longer than 8. A shorter buffer prints
    // an empty dump line.
    if (buffer.array().length > 8) {
      for (int i=0; i<Math.min(8, buffer.array().length); i++) {
        System.out.print(buffer.array()[i] + "/");
      }
    }
    System.out.println();
  }

  @Override
  public String toString() {
    return channelHolder != null ? "holder pID : " + channelHolder.playerId : "no Holder";
  }

  public static class Sentinel<T> extends MsgBuffer<T> {
  }
}
