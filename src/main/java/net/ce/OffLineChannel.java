/*
 * Builds a PeerChannel that takes game, player, spawn, state and attachment from another channel
 * but moves no bytes. Its socket is a SocketChannel whose single-buffer write and read advance the
 * buffer position to the limit and report those bytes as done. A writer scheduled on it therefore
 * finishes in one call, and a reader's buffer counts as full even though no new bytes arrive.
 * checkStr is set to OFFLINE and saveOnDisco to true.
 */
package net.ce;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class OffLineChannel<T> extends PeerChannel<T> {
  
  public final static long OFFLINE = -42;

  public OffLineChannel(PeerChannel<T> from) {
    // Links the task list head directly to its end node, so the channel starts with no pending
    // tasks.
    tasks.next = last;
    last.previous = tasks;
    this.gameId = from.gameId;
    this.playerId = from.playerId;
    this.saveOnDisco = true;
    spawn = from.spawn;
    // The state object is shared with the source channel, so a state change made through either
    // channel is seen by both.
    this.state = from.state;
    this.attachment = from.attachment;
    this.checkStr = OFFLINE;
    // An anonymous SocketChannel built with a null provider. Its other methods return 0, null or
    // true without doing any I/O.
    socket = new SocketChannel(null) {
      
      @Override
      protected void implConfigureBlocking(boolean block) throws IOException {
      }
      
      @Override
      protected void implCloseSelectableChannel() throws IOException {
      }
      
      @Override
      public long write(ByteBuffer[] srcs, int offset, int length)
          throws IOException {
        return 0;
      }
      
      @Override
      public int write(ByteBuffer src) throws IOException {
        // Example: a buffer with position 3 and limit 10 returns 7 and ends at position 10.
        // hasRemaining() is then false, so the writer completes.
        int count = src.remaining();
        ((Buffer) src).position(src.limit());
        return count;
      }
      
      @Override
      public Socket socket() {
        return null;
      }
      
      @Override
      public long read(ByteBuffer[] dsts, int offset, int length)
          throws IOException {
        return 0;
      }
      
      @Override
      public int read(ByteBuffer dst) throws IOException {
        // No bytes are read. The remaining count is returned as read, and the position is moved
        // to the limit.
        int count = dst.remaining();
        ((Buffer) dst).position(dst.limit());
        return count;
      }
      
      @Override
      public boolean isConnectionPending() {
        return false;
      }
      
      @Override
      public boolean isConnected() {
        // Reports the channel as connected, so checks on connection state pass even though no
        // socket was ever opened.
        return true;
      }
      
      @Override
      public boolean finishConnect() throws IOException {
        return true;
      }
      
      @Override
      public boolean connect(SocketAddress remote) throws IOException {
        return true;
      }

      @Override
      public <T> T getOption(SocketOption<T> arg0) throws IOException {
        return null;
      }

      @Override
      public Set<SocketOption<?>> supportedOptions() {
        return null;
      }

      @Override
      public SocketChannel bind(SocketAddress local) throws IOException {
        return null;
      }

      @Override
      public SocketAddress getLocalAddress() throws IOException {
        return null;
      }

      @Override
      public SocketAddress getRemoteAddress() throws IOException {
        return null;
      }

      @Override
      public <T> SocketChannel setOption(SocketOption<T> arg0, T arg1)
          throws IOException {
        return null;
      }

      @Override
      public SocketChannel shutdownInput() throws IOException {
        return null;
      }

      @Override
      public SocketChannel shutdownOutput() throws IOException {
        return null;
      }
      
    };
  }
}
