/*
 * One WebSocket connection for NotifyService.loop, on Java-WebSocket's client. connect blocks the
 * worker thread until the socket closes, so loop's backoff starts only once the connection ends.
 * Frames and the open event go to the WsListener.
 */
package cc.cccc5678.kefu;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

class WsClient {
    final Sock sock;

    WsClient(String url, WsListener l) {
        sock = new Sock(URI.create(url), l);
    }

    /** Throws when the socket can't open within 15 s; otherwise returns once it has closed. */
    void connect() throws Exception {
        if (!sock.connectBlocking(15, TimeUnit.SECONDS)) {
            sock.close();
            throw new IOException("websocket did not open");
        }
        sock.closed.await();
    }

    /** Throws WebsocketNotConnectedException when the socket is not open. */
    void sendText(String text) {
        sock.send(text);
    }

    void close(String reason) {
        sock.close(CloseFrame.NORMAL, reason);
    }

    boolean isClosed() {
        return sock.isClosed();
    }

    static class Sock extends WebSocketClient {
        final WsListener l;
        final CountDownLatch closed = new CountDownLatch(1);

        Sock(URI uri, WsListener l) {
            super(uri);
            this.l = l;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            l.onOpen();
        }

        @Override
        public void onMessage(String text) {
            l.onText(text);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed.countDown();
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
