/*
 * Stand-in for the chat server, which can't be had here. It serves the visitor HTTP API and the
 * visitor WebSocket on one loopback port with OkHttp's mockwebserver3, and keeps its own state:
 * the visitor tokens it knows and one message list with rising ids. The agent's side is the
 * calls sendMessage, startCall and endCall, which store what they say and push it to the
 * visitor's open socket. start() points the app at it through the kefu.site system property.
 */
package chatserver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer extends Dispatcher {

    final MockWebServer server = new MockWebServer();
    final Map<String, List<JSONObject>> messages = new HashMap<>();
    final Map<String, WebSocket> sockets = new HashMap<>();
    final Map<String, Integer> connections = new HashMap<>();
    final Map<String, Integer> attempts = new HashMap<>();
    long lastId = 0;

    static ChatServer shared;

    /** Starts the one server of this process on first use, so the app's kefu.site stays valid. */
    public static synchronized ChatServer start() throws IOException {
        if (shared != null) return shared;
        ChatServer s = new ChatServer();
        s.server.setDispatcher(s);
        s.server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("kefu.site", s.site());
        return shared = s;
    }

    public String site() {
        return server.url("/kefu/").toString();
    }

    /** A new visitor, as the page gets one from the server; returns its token. */
    public synchronized String newVisitor() {
        String token = UUID.randomUUID().toString().replace("-", "");
        messages.put(token, new ArrayList<>());
        connections.put(token, 0);
        return token;
    }

    /** The agent writes to the visitor; the message is stored, then pushed. Returns its id. */
    public synchronized long sendMessage(String token, String agent, String kind, String content) throws Exception {
        JSONObject m = new JSONObject().put("id", ++lastId).put("sender_type", "agent")
                .put("sender_name", agent).put("kind", kind).put("content", content);
        messages.get(token).add(m);
        push(token, new JSONObject().put("type", "message").put("message", m));
        return lastId;
    }

    public synchronized void startCall(String token, String agent) throws Exception {
        push(token, new JSONObject().put("type", "call_incoming").put("direction", "agent").put("agent_name", agent));
    }

    public synchronized void endCall(String token) throws Exception {
        push(token, new JSONObject().put("type", "call_ended"));
    }

    /** How many times the visitor's socket has opened. */
    public synchronized int connections(String token) {
        return connections.getOrDefault(token, 0);
    }

    /** How many times a socket was asked for under this token, refused ones included. */
    public synchronized int attempts(String token) {
        return attempts.getOrDefault(token, 0);
    }

    public synchronized boolean online(String token) {
        return sockets.containsKey(token);
    }

    void push(String token, JSONObject frame) {
        WebSocket ws = sockets.get(token);
        if (ws != null) ws.send(frame.toString());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        try {
            String path = r.getUrl().encodedPath();
            if (path.endsWith("/api/visitor/push/status")) {
                return new MockResponse.Builder().code(known(r.getHeaders().get("x-visitor-token")) ? 200 : 401).body("{}").build();
            }
            if (path.endsWith("/api/visitor/init")) {
                String token = new JSONObject(r.getBody().utf8()).optString("token");
                if (!known(token)) return new MockResponse.Builder().code(401).body("{}").build();
                JSONObject out = new JSONObject().put("token", token).put("messages", new JSONArray(messages.get(token)));
                return new MockResponse.Builder().code(200).body(out.toString()).build();
            }
            String token = r.getUrl().queryParameter("vt");
            if (path.endsWith("/ws")) attempts.merge(String.valueOf(token), 1, Integer::sum);
            if (path.endsWith("/ws") && "visitor".equals(r.getUrl().queryParameter("role")) && known(token)) {
                return new MockResponse.Builder().webSocketUpgrade(new Visitor(token)).build();
            }
            return new MockResponse.Builder().code(known(token) ? 404 : 401).build();
        } catch (Exception e) {
            return new MockResponse.Builder().code(400).body(String.valueOf(e)).build();
        }
    }

    boolean known(String token) {
        return token != null && messages.containsKey(token);
    }

    /** The server's end of one visitor socket: it answers pings with pongs. */
    final class Visitor extends WebSocketListener {
        final String token;

        Visitor(String token) {
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (ChatServer.this) {
                sockets.put(token, ws);
                connections.merge(token, 1, Integer::sum);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                if ("ping".equals(new JSONObject(text).optString("type"))) ws.send("{\"type\":\"pong\"}");
            } catch (Exception e) {
                ws.close(1003, "bad frame");
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            gone(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            gone(ws);
        }

        void gone(WebSocket ws) {
            synchronized (ChatServer.this) {
                sockets.remove(token, ws);
            }
        }
    }
}
