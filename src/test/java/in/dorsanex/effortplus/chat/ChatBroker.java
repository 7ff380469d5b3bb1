package in.dorsanex.effortplus.chat;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat broker, started with the stand-in server: Moquette in this JVM on 127.0.0.1:1883 (the
 * app's mqtt_broker_url). One runs at a time: a start while one runs leaves it be, and only the
 * start that started it stops it.
 */
public class ChatBroker {
    private static ChatBroker running;
    private final Server server = new Server();
    /** "clientId topic" of every subscription the running broker took. */
    public static final Set<String> subscriptions = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void start() throws IOException {
        synchronized (ChatBroker.class) {
            if (running != null) return;
            running = this;
        }
        subscriptions.clear();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getClientID() + " " + msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    public void stop() {
        synchronized (ChatBroker.class) {
            if (running != this) return;
            running = null;
        }
        server.stopServer();
    }
}
