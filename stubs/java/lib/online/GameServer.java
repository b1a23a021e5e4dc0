package lib.online;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the online game server. The app registers with it; what the app sends is kept in
 * order for a run to read; a message handed to it reaches the app on the main thread. It plays no
 * moves and makes up no messages.
 */
public final class GameServer {
    public interface Client {
        void onMessage(String type, String text);
    }

    private static final List<String> sent = new ArrayList<>();
    private static Client client;

    public static void register(Client newClient) {
        client = newClient;
    }

    public static synchronized void send(String type, String text) {
        sent.add(type + " " + text);
    }

    /** What the app sent, oldest first, each as "type text". */
    public static synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    /** Hands a message from the other side to the app. */
    public static void deliver(final String type, final String text) {
        new Handler(Looper.getMainLooper()).post(() -> client.onMessage(type, text));
    }
}
