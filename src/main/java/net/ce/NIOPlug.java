/*
 * Runs one thread that sends and receives framed messages over NIO channels. Each loop pass drains
 * externalMsg into the schedule and runs one send pass if anything is scheduled. It then polls the
 * selector with selectNow when messages are waiting, or blocks in select when none are, and passes
 * each ready key to processSK. The schedule is a doubly linked list between two sentinels that
 * holds at most one message per PeerChannel (topMsgScheduled). Later messages for the same peer
 * wait in that peer's task list. On completion, each handler uses destroy, recycle or
 * dispatchOrDie to unlink the message, promote the peer's next task, and return buffers to
 * bufferPool.
 */
package net.ce;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.AccessControlException;
import java.util.Iterator;
import java.util.logging.Level;

import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.struct.FastBoundedQueue;

public abstract class NIOPlug<T> extends Thread implements Monitorable {
  
  static {
    try {
      // Sets the IPv4 preference when the process allows it. A security manager that refuses the
      // change is ignored.
      System.setProperty("java.net.preferIPv6Addresses", "false");
    } catch(AccessControlException e) {
    }
  }

  public static class ExitExcepion extends IOException {
    private static final long serialVersionUID = 1L;
  }

  public enum NIO_LIFE_CYCLE {LOOP_BEGIN, ADDING_EXTERNALS, SENDING, WAITING, READING} ;

  public static interface MsgSize {
    public int getLengthFormMsg(byte[] buffArray);
    public byte getOffset();
  }
  
  /**
   * Frames with a 4-byte int length prefix, for peers that need messages larger than a short can
   * describe.
   */
  protected static final MsgSize HUGE_MSG_SIZER = new MsgSize() {
    @Override
    public int getLengthFormMsg(byte[] buffArray) {
      return ByteUtil.getIntFromByte(buffArray[0], buffArray[1], buffArray[2], buffArray[3]);
    }
    @Override
    public byte getOffset() {
      return 4;
    }};
  /**
   * The default framing uses a 2-byte length prefix. The value counts the whole frame, prefix
   * included, as MsgReader checks.
   */
  protected MsgSize msgSizer = new MsgSize() {
      @Override
      public int getLengthFormMsg(byte[] buffArray) {
        return ByteUtil.getShortFromByte(buffArray[0], buffArray[1]);
      }
      @Override
      public byte getOffset() {
        return 2;
      }};
  
  public static final short MAX_PEER_NUM = 100;

  /**
   * These hold the neighbours of the message being sent, saved before process() runs. destroy and
   * cleanMsg unlink through them, and sndMsgList resumes from nextScheduledMsg.
   */
  protected MsgBuffer<T> nextScheduledMsg;
  protected MsgBuffer<T> previousScheduledMsg;
  protected Selector selector;
  protected MsgBuffer<T> sndMsgFirstSentinel;
  protected MsgBuffer<T> sndMsgLastSentinel;
  protected MsgBuffer<T> currentMsg2Snd;
  protected SelectionKey sk;
  public NIO_LIFE_CYCLE lifeCycle = NIO_LIFE_CYCLE.ADDING_EXTERNALS;
  /**
   * Holds messages handed over from outside the send loop. They are scheduled at the start of the
   * next loop pass.
   */
  public FastBoundedQueue<MsgBuffer<T>> externalMsg = new FastBoundedQueue<MsgBuffer<T>>(25);
  public BufferPool<T> bufferPool;
  protected PeerChannel<T> pChannel;
  StringBuilder sbDebug = new StringBuilder();

  protected static long time;
  
  public NIOPlug() {
    sndMsgFirstSentinel = new MsgBuffer.Sentinel<T>();
    sndMsgLastSentinel = new MsgBuffer.Sentinel<T>();
    sndMsgFirstSentinel.next = sndMsgLastSentinel;
    sndMsgLastSentinel.previous = sndMsgFirstSentinel;
   }

  public void wakeUp() {
    selector.wakeup();
  }
  
  /**
   * Unlinks the message first. Then it either releases it or aims it at the next recipient and
   * schedules it again from position 0. Example: with recipientCount 3, the third completion finds
   * currentRecipient equal to 3 and releases the buffer.
   */
  private void dispatchOrDie(MsgBuffer<T> msg) {
    destroy(msg);
    if (msg.currentRecipient == msg.recipientCount) {
      bufferPool.release(msg);
    } else {
      PeerChannel<T> peer = msg.recipients[msg.currentRecipient];
      msg.channel = peer.socket;
      ((Buffer) msg.buffer).position(0);
      msg.channelHolder = peer;
      // Clears the slot that was served, so the array no longer refers to that peer.
      msg.recipients[msg.currentRecipient++] = null;
      schedule(msg);
    }
  }
  
  /**
   * Reuses this buffer for the peer's first pending task. The message takes that task's channel
   * and handler and stamps recycleId after the length prefix. The task itself is then popped and
   * released. The message stays linked in the schedule, so the next pass runs it under its new
   * handler.
   */
  private void recycle(MsgBuffer<T> msg) throws IOException {
    msg.close();
    ByteChannel  channel = msg.channelHolder.tasks.next.channel;
    BufferPool.MsgHandler<T> handler = msg.channelHolder.tasks.next.processor;
    msg.processor = handler;
    msg.channel = channel;
    ((Buffer) msg.buffer).position(0);
    MsgBuffer.replaceMsgId(msg.recycleId, msg.buffer.array(), msgSizer.getOffset());
    MsgBuffer<T> toRelease = msg.channelHolder.nextTask();
    if (!msg.channelHolder.hasMoreTask()) 
      msg.channelHolder.clearTasks();
    bufferPool.release(toRelease);
  }

  /**
   * Only valid for the message currently being sent, because unlinking uses the saved neighbours.
   * The peer's next task is placed right after the first sentinel, behind the forward walk, so it
   * is sent on the next pass.
   */
  private void destroy(MsgBuffer<T> msg) {
    nextScheduledMsg.previous = previousScheduledMsg;
    previousScheduledMsg.next = nextScheduledMsg;
    if (msg.channelHolder.hasMoreTask()) {
      MsgBuffer<T> nextMsg = msg.channelHolder.nextTask();
      nextMsg.next = sndMsgFirstSentinel.next;
      nextMsg.previous = sndMsgFirstSentinel;
      sndMsgFirstSentinel.next.previous = nextMsg;
      sndMsgFirstSentinel.next = nextMsg;
      msg.channelHolder.topMsgScheduled = nextMsg;
    } else {
      msg.channelHolder.clearTasks();
      msg.channelHolder.topMsgScheduled =  null;
    }
  }

  /**
   * If the peer already has a message in the list, the new one is queued as a task. Otherwise it
   * is appended before the last sentinel and becomes the peer's top message.
   */
  protected void scheduleOne(MsgBuffer<T> msg) {
    msg.next = null;
    if (msg.channelHolder != null) {
      if (msg.channelHolder.topMsgScheduled != null) {
        msg.channelHolder.addTask(msg);
      } else {
        // When the send pass is at the end of the list, nextScheduledMsg is pointed at the newly
        // appended message, so it is still sent during this pass.
        if (nextScheduledMsg == sndMsgLastSentinel)
          nextScheduledMsg = msg;

        msg.channelHolder.topMsgScheduled = msg;
        msg.previous = sndMsgLastSentinel.previous;
        msg.next = sndMsgLastSentinel;
        sndMsgLastSentinel.previous.next = msg;
        sndMsgLastSentinel.previous = msg;
      }
    }
  }
  
  public void schedule(MsgBuffer<T> msg) {
      scheduleOne(msg);
  }

  @Override
  public void run() {
    Iterator<SelectionKey> it;
    int selectedKeys;
    try {
      time = System.currentTimeMillis();
      while (true) {
        lifeCycle = NIO_LIFE_CYCLE.LOOP_BEGIN;
        doOnLoopBegin();
        heartBeat();
        lifeCycle = NIO_LIFE_CYCLE.ADDING_EXTERNALS;
        // Each iteration schedules the queue's head and then removes it, until getFirst returns
        // null.
        MsgBuffer<T> root = externalMsg.getFirst();
        for (MsgBuffer<T> extMsgs = root; extMsgs != null; extMsgs = externalMsg.getFirst()) { 
            schedule(extMsgs);
            externalMsg.removeFirst();
        }
        lifeCycle = NIO_LIFE_CYCLE.SENDING;
        // selectNow keeps pending writes moving without blocking. When there is nothing to send,
        // select blocks until a key is ready or wakeUp or fireMsgReady is called.
        if (sndMsgFirstSentinel.next != sndMsgLastSentinel) {
          sndMsgList();
          selectedKeys = selector.selectNow();
        } else {
          lifeCycle = NIO_LIFE_CYCLE.WAITING;
          selectedKeys = selector.select();
        }
          time = System.currentTimeMillis();
          lifeCycle = NIO_LIFE_CYCLE.READING;
          if (selectedKeys != 0) {
            it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
              sk = it.next();
              // The selector never clears its selected-key set by itself, so each key is removed
              // here to stop it from being handled again.
              it.remove();
              if (sk.isValid())
                processSK();
            }
          }
      }
    } catch (Exception e) {
      // Either exception ends the thread. ExitExcepion, thrown by ExitWriter, is the normal way to
      // stop, so only other exceptions are logged.
      if (! (e instanceof NIOPlug.ExitExcepion)) 
        Log.log("Plug has crashed", e, Level.SEVERE);
    }
  }


  protected abstract void processSK() throws FloodsException, IOException;

  protected void doOnLoopBegin() {
  }

  public void fireMsgReady() {
    // force selector selection loop to stop and perform new round of msg
    // scheduling
    selector.wakeup();
  }

  /**
   * Walks forward until it reaches the node whose next is null, which is the last sentinel.
   * Neighbours are saved before each process() call because handlers may unlink or re-link the
   * current node. The walk always continues from nextScheduledMsg.
   */
  private void sndMsgList() throws ExitExcepion {
        currentMsg2Snd = sndMsgFirstSentinel.next;
        while (currentMsg2Snd.next != null) {
          try {
            pChannel = currentMsg2Snd.channelHolder;
            nextScheduledMsg = currentMsg2Snd.next;
            previousScheduledMsg = currentMsg2Snd.previous;
            currentMsg2Snd.process();
          } catch (ClosedChannelException e) {
            Log.log("Unable to process peer msg", e, Level.INFO);
            cleanMsg();
          } catch (ExitExcepion e) {
            throw e;
          } catch (IOException e) {
            Log.log("Unable to process peer msg", e, Level.INFO);
            cleanMsg();
          } catch (Exception e) {
            Log.log("Unexpected error processing peer msg", e, Level.WARNING);
            cleanMsg();
          } finally {
            currentMsg2Snd = nextScheduledMsg;
          }
        }
  }

  /**
   * Disconnects the peer. A multi-channel message is unlinked and handed to dispatchOrDie so that
   * its other recipients are still served. Any other message is unlinked and released.
   */
  private void cleanMsg() {
    disconnect(currentMsg2Snd.channelHolder);
    // multi-channel messages are unlinked here and left to dispatch or release themselves
    if (currentMsg2Snd.processor instanceof NIOPlug.ScheduledMultiChannelMsgWriter)
      try {
        previousScheduledMsg.next = nextScheduledMsg;
        nextScheduledMsg.previous = previousScheduledMsg;
        currentMsg2Snd.processor.doWhenCompleted(currentMsg2Snd);
      } catch (Exception e) {
        Log.log("Unexpected error", e, Level.WARNING);
      } else {
        destroy(currentMsg2Snd);
        bufferPool.release(currentMsg2Snd);
      }
  }
  
  /**
   * Passes each pending task to its own handler's discard, so each handler decides whether to
   * close and release.
   */
  protected void clearMsgList(MsgBuffer<T> msg) {
    while (msg.channelHolder.hasMoreTask()) {
      MsgBuffer<T> nextMsg = msg.channelHolder.nextTask();
      nextMsg.processor.discard(nextMsg);
    }
    msg.channelHolder.clearTasks();
  }

  protected void disconnect(PeerChannel<T> channel) {
     // The CANCELLED check makes repeat calls do nothing, so the socket is closed and
     // doOnDisconnect runs once per channel.
     if (channel != null && channel.state.value != PeerChannel.PeerState.State.CANCELLED) {
      channel.state.value = PeerChannel.PeerState.State.CANCELLED;
      try {
        channel.socket.close();
      } catch (Exception e) {
      }
      doOnDisconnect(channel);
    }
  }

  protected abstract void doOnDisconnect(PeerChannel<T> channel);

  /**
   * Prints a separator line to standard output. It returns one line per scheduled message,
   * followed by that peer's pending tasks, stopping at nodes whose next is null.
   */
  public String toTxt() {
    sbDebug.delete(0, sbDebug.length());
    MsgBuffer<T> msg = sndMsgFirstSentinel;
    System.out.println("\n---------------------------");
    while (msg.next != null) {
      msg = msg.next;
      sbDebug.append("   msg : ").append(msg.toTxt()).append("\n");
      if (msg.channelHolder !=null) {
        MsgBuffer<T> task = msg.channelHolder.tasks.next;
        while (task.next != null) {
        sbDebug.append("\n     pending task ").append(task.toTxt());
        task = task.next;
        }
      }
    }
    return sbDebug.toString();
  }

  protected void checkLinkedList(String loc) {
    MsgBuffer<T> msg = sndMsgFirstSentinel;
    System.out.println("CHECKING " + loc);
    while (msg.next != null) {
      System.out.println(msg);
      msg = msg.next;
    }
    // Reaching a node other than the last sentinel means the forward links do not lead to it. The
    // method then waits for a byte on standard input.
    if (msg != sndMsgLastSentinel) {
      System.out.println("Broken list in" + loc);
      try {
        System.in.read();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * When a read finishes, the buffer is reused for the peer's next task through recycle. It is not
   * reset for another header.
   */
  public abstract class ScheduledRecycleMsgReader extends MsgReader {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
      recycle(msg);
    }

    @Override
    public void discard(MsgBuffer<T> msg) {
      msg.close();
      bufferPool.release(msg);
    }
  }
  
  public abstract class ScheduledClosingMsgReader extends MsgReader {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
      destroy(msg);
      msg.close();
      bufferPool.release(msg);
    }
  }
  
  /**
   * Runs the normal writer completion first, then moves the peer's state to its next value.
   */
  public class ScheduledStateChangedMsgWriter extends ScheduledMsgWriter {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      super.doWhenCompleted(msg);
      msg.channelHolder.state.next();
    }
  }
  
  /**
   * Scheduling this handler stops the loop: process throws ExitExcepion, sndMsgList rethrows it,
   * and run exits quietly.
   */
  public class ExitWriter implements BufferPool.MsgHandler<T> {
    
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
    }
    public boolean process(MsgBuffer<T> msg) throws Exception {
      throw new ExitExcepion();
    }
    public void discard(MsgBuffer<T> msg) {
    }
  }

  public abstract class MsgReader implements BufferPool.MsgHandler<T> {
    
    public void discard(MsgBuffer<T> msg) {
      bufferPool.release(msg);
    }
    /**
     * Returns false only when read reports end of stream. Example: with a 2-byte prefix whose
     * value is 10, in a 64-byte buffer, the limit becomes 10 and the position 2. Eight more bytes
     * then complete the body.
     */
    public boolean process(MsgBuffer<T> msg) throws IOException, FloodsException {
      boolean more = false;
      if (msg.channel.read(msg.buffer) != -1) {
        if (msg.buffer.hasRemaining()) {
          more=true;
        } else {
          if (msg.header) {
            byte[] buffArray = msg.buffer.array();
            int msgLength = msgSizer.getLengthFormMsg(buffArray);
            // Lengths shorter than the prefix, or longer than the buffer, are rejected. The
            // IOException makes sndMsgList drop the peer.
            if (msgLength < msgSizer.getOffset() || msgLength > msg.buffer.capacity())
              throw new IOException("Invalid message length " + msgLength);
            ((Buffer) msg.buffer).limit(msgLength);
            ((Buffer) msg.buffer).position(msgSizer.getOffset());
            msg.header = false;
          } else {
            // decode gets the whole backing array, prefix included, and bytes past msgLength may
            // be left over from earlier use.
            decode(msg.buffer.array());
            doWhenCompleted(msg);
          }
          more = true;
        }
      }
      return more;
    }
    protected abstract void decode(byte[] data) throws FloodsException;

    /**
     * Rearms the buffer for the next prefix. The message stays scheduled, so the same channel
     * keeps being read.
     */
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException {
      ((Buffer) msg.buffer).position(0);
      ((Buffer) msg.buffer).limit(msgSizer.getOffset());
      msg.header = true;
    }
  }
  
  public class ScheduledMultiChannelMsgWriter extends ScheduledMsgWriter {
    @Override
    public boolean process(MsgBuffer<T> msg) throws IOException,
    FloodsException {
      return super.process(msg);
    }
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      // Completion and discard both move to the next recipient, so a failure for one peer does not
      // stop delivery to the others.
      dispatchOrDie(msg);
    }
    @Override
    public void discard(MsgBuffer<T> msg) {
      dispatchOrDie(msg);
    }
  }
  
  public class ScheduledDisconnectingMsgWriter extends ScheduledMsgWriter  {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      destroy(msg);
      // pChannel is the holder of the message being sent, set by sndMsgList. The message is
      // unlinked before the peer is cancelled.
      disconnect(pChannel);
      bufferPool.release(msg);
    }
    @Override
    public void discard(MsgBuffer<T> msg) {
      msg.close();
      bufferPool.release(msg);
    }
  }
  
  public class ScheduledClosingMsgWriter extends ScheduledMsgWriter  {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      destroy(msg);
      msg.close();
      bufferPool.release(msg);
    }
    @Override
    public void discard(MsgBuffer<T> msg) {
      msg.close();
      bufferPool.release(msg);
    }
  }
  
  public class ScheduledRecycleMsgWriter extends ScheduledMsgWriter {
    @Override
    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      recycle(msg);
    }
    @Override
    public void discard(MsgBuffer<T> msg) {
      msg.close();
      bufferPool.release(msg);
    }
  }
  
  public class ScheduledMsgWriter implements BufferPool.MsgHandler<T> {

    public boolean process(MsgBuffer<T> msg) throws IOException, FloodsException {
      boolean more = true;
      // Several messages can share one template's bytes. Each keeps its own position in its own
      // buffer, copies it into the template before writing, and copies it back afterwards.
      if (msg.template != null) {
        ((Buffer) msg.template.buffer).position(msg.buffer.position());
        int res = msg.channel.write(msg.template.buffer);
        boolean left = msg.template.buffer.hasRemaining();
        ((Buffer) msg.buffer).position(msg.template.buffer.position());
        // The message is done when the write reports -1 or no bytes are left. process then returns
        // false.
        if (res == -1 || !left) {
          doWhenCompleted(msg);
          more = false;
        }
      } else {
        if (msg.channel.write(msg.buffer) == -1 || !msg.buffer.hasRemaining()) {
          doWhenCompleted(msg);
          more = false;
        }

      }
      return more;
    }

    public void doWhenCompleted(MsgBuffer<T> msg) throws IOException, FloodsException {
      if (msg.template != null) {
        MsgBuffer<T> temp = msg.template;
        msg.template = null;
        // The count is checked before it is decremented. With templateCount 3, only the third
        // completion sees 1 and releases the template.
        if (temp.templateCount-- == 1) {
          bufferPool.release(temp);
        }
      }
      destroy(msg);
      bufferPool.release(msg);
    }
    public void discard(MsgBuffer<T> msg) {
      bufferPool.release(msg);
    }

  }
}
