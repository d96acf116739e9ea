/*
 * EspServer: a plain stand-in for the ESP test server that chatclient talks
 * to, not part of chatclient and no rebuild of the real server; written from
 * what the client sends and reads.  It listens on localhost:50050, reads
 * "name:key:value" lines and writes "key:value" lines.  Two waiting users are
 * paired for a telepathy test (the first to wait sends, the second
 * receives); a user alone may ask for the clairvoyance test.  Each session
 * has 5 trials with a random target; its report is served as plain text on
 * http://localhost:50051/report/<id>.  Every line received and sent is
 * printed.  Run it from the project's root:
 *   java stubs/EspServer.java stubs/images/*.png
 */
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EspServer
{
    static final int TRIALS = 5;
    static final int PORT = 50050;
    static final int REPORT_PORT = 50051;
    /* The pause between an answer and the next trial.  The client ends its
    trial after it sends the answer: a next trial sent at once would race it. */
    static final int PAUSE_MS = 1000;

    static String[] sImages;
    static final Random sRandom = new Random();
    static final Map<String, String> sReports = new ConcurrentHashMap<>();
    static final ScheduledExecutorService sPauses = Executors.newSingleThreadScheduledExecutor();
    static Player sWaiting; // the user waiting for a partner, guarded by EspServer.class
    static int sSessions;

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2) {
            System.err.println("usage: java stubs/EspServer.java stubs/images/*.png");
            System.exit(2);
        }
        sImages = args;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, REPORT_PORT), 0);
        http.createContext("/report/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String report = sReports.get(path.substring(path.lastIndexOf('/') + 1));
            byte[] body = (report != null ? report : "No such report\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(report != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try (ServerSocket server = new ServerSocket(PORT, 50, loopback)) {
            System.out.println("ESP test server on " + loopback.getHostAddress() + ":" + PORT
                + ", reports on port " + REPORT_PORT + ", " + sImages.length + " images");
            while (true) {
                new Thread(new Player(server.accept())).start();
            }
        }
    } // end main

    /** One connected user, read on its own thread. */
    static class Player implements Runnable
    {
        final Socket mSocket;
        PrintWriter mOut;
        String mName = "?";
        Session mSession;

        Player(Socket socket) { mSocket = socket; }

        public void run()
        {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                mOut = new PrintWriter(mSocket.getOutputStream(), true);
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(mName + " -> " + line);
                    String[] parts = line.split(":", 3);
                    if (parts.length >= 2) {
                        received(parts[0], parts[1], parts.length > 2 ? parts[2] : "");
                    }
                }
            } catch (IOException e) {
                // the connection was closed
            }
            synchronized (EspServer.class) {
                leave(false);
            }
        } // end run

        void received(String name, String key, String value)
        {
            synchronized (EspServer.class) {
                if (mSocket.isClosed()) {
                    return;
                }
                if (key.equals("hello")) {
                    mName = name;
                    send("hello:Hello " + name + ", welcome to the ESP test.");
                    send("ping:");
                    if (sWaiting == null) {
                        sWaiting = this;
                    } else {
                        new Session("telepathy", sWaiting, this).nextTrial();
                    }
                } else if (key.equals("clairvoyance")) {
                    if (sWaiting == this) {
                        new Session("clairvoyance", null, this).nextTrial();
                    }
                } else if (key.equals("END")) {
                    leave(true);
                } else if (mSession != null) {
                    mSession.answer(this, key, value);
                }
            }
        } // end received

        /** Ends this user's connection, and a session it leaves unfinished. */
        void leave(boolean goodbye)
        {
            if (sWaiting == this) {
                sWaiting = null;
            }
            if (mSocket.isClosed()) {
                return;
            }
            if (goodbye) {
                send("END:Goodbye " + mName + ", thank you for taking the ESP test.");
            }
            close();
            if (mSession != null && mSession.mSender != null) {
                Player partner = (mSession.mSender == this) ? mSession.mReceiver : mSession.mSender;
                if (! partner.mSocket.isClosed()) {
                    partner.send("msgln:" + mName + " has left");
                    partner.send("END:Your partner has left the test.  Goodbye.");
                    partner.close();
                }
            }
        } // end leave

        void send(String line)
        {
            System.out.println(mName + " <- " + line);
            mOut.println(line);
        }

        void close()
        {
            try {
                mSocket.close();
            } catch (IOException e) {
            }
        }
    } // end Player

    /** A test of TRIALS trials; a clairvoyance test has no sender. */
    static class Session
    {
        final String mMode;
        final Player mSender, mReceiver;
        final String mId;
        int mTrial, mTarget, mHits, mPasses, mPeeks, mTimeouts;

        Session(String mode, Player sender, Player receiver)
        {
            mMode = mode;
            mSender = sender;
            mReceiver = receiver;
            mId = String.valueOf(++sSessions);
            sWaiting = null;
            for (Player p : players()) {
                p.mSession = this;
                p.send("session:" + mode + "," + TRIALS);
                if (sender != null) {
                    p.send("partner:" + (p == sender ? receiver : sender).mName);
                }
            }
        }

        Player[] players()
        {
            return mSender == null ? new Player[] {mReceiver} : new Player[] {mSender, mReceiver};
        }

        void nextTrial()
        {
            if (++mTrial > TRIALS) {
                finish();
                return;
            }
            mTarget = sRandom.nextInt(sImages.length);
            for (Player p : players()) {
                p.send("trial:" + mTrial);
            }
            if (mSender != null) {
                mSender.send("images:" + sImages[mTarget]);
            }
            mReceiver.send("images:" + String.join(",", sImages));
            if (mSender == null) {
                mReceiver.send("target:" + mTarget);
            }
            System.out.println("session " + mId + ": trial " + mTrial + ", target " + mTarget);
        } // end nextTrial

        /** A guess, peek, pass or timeout of the receiver ends the trial. */
        void answer(Player player, String key, String value)
        {
            if (player != mReceiver || mTarget < 0) {
                return;
            }
            if (key.equals("guess")) {
                try {
                    if (Integer.parseInt(value.trim()) == mTarget) {
                        mHits++;
                    }
                } catch (NumberFormatException e) {
                    return;
                }
            } else if (key.equals("peek")) {
                mPeeks++;
            } else if (key.equals("pass")) {
                mPasses++;
            } else if (key.equals("timeout")) {
                mTimeouts++;
            } else {
                return;
            }
            mTarget = -1;
            sPauses.schedule(() -> {
                synchronized (EspServer.class) {
                    if (! mReceiver.mSocket.isClosed()) {
                        nextTrial();
                    }
                }
            }, PAUSE_MS, TimeUnit.MILLISECONDS);
        } // end answer

        void finish()
        {
            String players = (mSender == null) ? mReceiver.mName
                : mSender.mName + " (sender), " + mReceiver.mName + " (receiver)";
            sReports.put(mId, "ESP test session " + mId + "\n"
                + "mode: " + mMode + "\n"
                + "players: " + players + "\n"
                + "trials: " + TRIALS + "\n"
                + "hits: " + mHits + "\n"
                + "passes: " + mPasses + "\n"
                + "peeks: " + mPeeks + "\n"
                + "timeouts: " + mTimeouts + "\n");
            for (Player p : players()) {
                p.send("msgln:The test is over: " + mHits + " hits out of " + TRIALS + " trials.");
                p.send("/session:localhost:" + REPORT_PORT + "/report/" + mId);
                p.send("END:Goodbye " + p.mName + ", thank you for taking the ESP test.");
                p.mSession = null;
                p.close();
            }
        } // end finish
    } // end Session
} // end EspServer
