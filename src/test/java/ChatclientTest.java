/*
 * Tests the chatclient applet end to end by hosting it as a page would, playing the server on a
 * loopback port and pressing its buttons as a user would. Setup builds one dynamic proxy that
 * answers both AppletStub and AppletContext calls, puts the applet in a Frame, runs init and
 * start, and points the client's port at a fresh ServerSocket. connect accepts on a helper thread,
 * queues prepared server lines, and leaves the reader and writer in fields that each test then
 * uses to read the client's replies and send more lines. Client state changes on other threads, so
 * checks poll with await. Teardown stops the applet, disposes the frame and closes the server
 * socket.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test hosts the applet as a page would, plays the server on a loopback
 * port, and drives the client as a user would.
 */
@SuppressWarnings("removal")
class ChatclientTest
{
    /**
     * Collects each URL passed to showDocument, in call order, so a test can check what the applet
     * asked its host to open.
     */
    private final List<Object> mShown = new ArrayList<>();
    private Frame mFrame;
    private chatclient mClient;
    private ServerSocket mServer;
    /**
     * Set by the server thread in connect and read by the test thread only after that thread is
     * joined, which makes them visible.
     */
    private BufferedReader mIn;
    private PrintWriter mOut;

    @BeforeEach
    void host() throws Exception
    {
        URL base = Path.of("stubs/images").toUri().toURL();
        // One proxy implements both interfaces, so getAppletContext can hand back the proxy itself
        // and every call lands in this one handler.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class},
            (proxy, method, args) -> switch (method.getName()) {
                // Only HOSTNAME has a value; any other parameter reads as null, as an absent param
                // tag would.
                case "getParameter" -> args[0].equals("HOSTNAME") ? "localhost" : null;
                case "getDocumentBase", "getCodeBase" -> base;
                case "getAppletContext" -> proxy;
                case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                // The call is recorded and answered with null, matching its void return.
                case "showDocument" -> {
                    mShown.add(args[0]);
                    yield null;
                }
                case "isActive" -> true;
                default -> null;
            });
        mClient = new chatclient();
        // The stub must be set before init, since Applet.getParameter and the base lookups go
        // through the stub.
        mClient.setStub((AppletStub) host);
        mFrame = new Frame("chatclient");
        mFrame.add(mClient);
        mFrame.setSize(900, 600);
        mClient.init();
        mFrame.setVisible(true);
        mClient.start();
        // Port 0 lets the system pick a free port, bound to loopback only.
        mServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        mClient.mPort = mServer.getLocalPort();
    }

    @AfterEach
    void close() throws Exception
    {
        mClient.stop();
        mFrame.dispose();
        mServer.close();
    }

    /** Presses a component, on the event thread as a click would. */
    private void press(Object source) throws Exception
    {
        // invokeAndWait runs the handler on the event dispatch thread and returns only when it has
        // finished, so a test can assert on the result straight after a press.
        EventQueue.invokeAndWait(() -> mClient.actionPerformed(
            new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms and fails the test with "timed out" once 20 seconds pass without the
        // condition holding.
        long end = System.currentTimeMillis() + 20000;
        while (! condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Connects as alice; the server takes the connection and sends these
     * lines at once, as a server that pairs her at once would.
     */
    private void connect(String... lines) throws Exception
    {
        // Accepting on its own thread lets the server side queue its lines while the test thread
        // is blocked inside press.
        Thread server = new Thread(() -> {
            try {
                Socket socket = mServer.accept();
                // A 20 second read timeout makes a missing reply throw from readLine instead of
                // hanging the test.
                socket.setSoTimeout(20000);
                mIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                mOut = new PrintWriter(socket.getOutputStream(), true);
                // These lines are written before the client's hello is read, so they sit queued in
                // the socket for the client.
                send(lines);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        server.start();
        mClient.mTextField.setText("alice");
        press(mClient.mConnect);
        server.join();
        // The client's first line is its nickname, the key hello and an empty value.
        assertEquals("alice:hello:", mIn.readLine());
    }

    private void send(String... lines)
    {
        for (String line : lines) {
            // The writer was built with autoflush, so each println goes out at once.
            mOut.println(line);
        }
    }

    private String instruction() { return mClient.mInstruction.getText(); }

    private Component[] images() { return mClient.mPanelCenter.getComponents(); }

    /**
     * The target is the first ImageButton that shares the grid's parent; null when there is none.
     */
    private Component target()
    {
        for (Component c : mClient.mShroudCanvas.getParent().getComponents()) {
            if (c instanceof ImageButton) {
                return c;
            }
        }
        return null;
    }

    private boolean disconnected()
    {
        // Requires both the status label and a re-enabled Connect button, so a disconnect still in
        // progress does not count.
        return mClient.mStatusConnected.getText().equals("Disconnected") && mClient.mConnect.isEnabled();
    }

    @Test
    void startShowsTheConnectScreen()
    {
        assertEquals("To begin, please enter a Nickname and press the Connect button\n", instruction());
        assertTrue(mClient.mClock.isShowing());
        // The clock is square, as wide as the instruction area is high, and sits to its right.
        assertEquals(mClient.mInstruction.getHeight(), mClient.mClock.getWidth());
        assertTrue(mClient.mClock.getLocationOnScreen().x
            >= mClient.mInstruction.getLocationOnScreen().x + mClient.mInstruction.getWidth());
        assertTrue(mClient.mTextField.isShowing());
        assertTrue(mClient.mConnect.isEnabled());
        assertFalse(mClient.mDisconnect.isEnabled());
        assertEquals("Disconnected", mClient.mStatusConnected.getText());

        // A fraction of 1.0 should shade the whole face, so a point a quarter across and halfway
        // down must be black.
        mClient.mClock.setFraction(1.0f);
        BufferedImage clock = new BufferedImage(mClient.mClock.getWidth(), mClient.mClock.getHeight(), BufferedImage.TYPE_INT_RGB);
        mClient.mClock.paint(clock.getGraphics());
        assertEquals(Color.black.getRGB(), clock.getRGB(clock.getWidth() / 4, clock.getHeight() / 2), "a full clock is shaded");
    }

    @Test
    void connectSaysHelloAndWaitsOrShowsTheError() throws Exception
    {
        // Binding then closing leaves a port with no listener, so the connect attempt is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        mClient.mPort = closed.getLocalPort();
        closed.close();
        mClient.mTextField.setText("alice");
        press(mClient.mConnect);
        assertTrue(mClient.mStatus.getText().startsWith("java.net.ConnectException: Connection refused"));
        assertTrue(mClient.mConnect.isEnabled());

        mClient.mPort = mServer.getLocalPort();
        press(mClient.mConnect);
        // A zero linger makes close reset the connection instead of ending it cleanly, which the
        // client reports as broken.
        Socket reset = mServer.accept();
        reset.setSoLinger(true, 0);
        reset.close();
        await(this::disconnected);
        assertEquals("Connection has broken", mClient.mStatus.getText());
        connect();
        send("hello:Welcome, alice.");
        await(() -> instruction().startsWith("Welcome, alice.\nPlease wait for another user to connect"));
        assertEquals("Connected", mClient.mStatusConnected.getText());
        assertFalse(mClient.mConnect.isEnabled());
        assertTrue(mClient.mDisconnect.isEnabled());
    }

    @Test
    void nicknameRulesSendNothing() throws Exception
    {
        // The empty name plus one name each for space, colon, comma and equal sign; every one must
        // be refused before a socket is opened.
        for (String name : new String[] {"", "al ice", "al:ice", "al,ice", "al=ice"}) {
            // Cleared each pass so contains matches only the message from this pass.
            mClient.mInstruction.setText("");
            mClient.mTextField.setText(name);
            press(mClient.mConnect);
            assertTrue(instruction().contains("Please enter a Nickname with no spaces, colons, commas, or equal signs."), name);
            assertNull(mClient.mSocket, name);
        }
        assertTrue(mClient.mConnect.isEnabled());
        assertEquals("Disconnected", mClient.mStatusConnected.getText());
    }

    @Test
    void waitingAloneOffersTheClairvoyanceTest() throws Exception
    {
        connect();
        // The button is hidden right after connecting and appears only once the client has waited
        // alone.
        assertFalse(mClient.mPlayComputer.isVisible());
        await(() -> mClient.mPlayComputer.isVisible());
        assertTrue(instruction().startsWith("We're sorry that you have been waiting 1"));
        assertTrue(instruction().contains("'Start the clairvoyance test' button"));
    }

    @Test
    void clairvoyanceTestGuessesPeeksAndPasses() throws Exception
    {
        connect();
        press(mClient.mPlayComputer);
        assertEquals("alice:clairvoyance:", mIn.readLine());
        // Three trials with target index 1, so the image behind the grid must equal the second
        // image shown.
        send("session:clairvoyance,3", "trial:1", "images:red.png,green.png,blue.png", "target:1");
        await(() -> target() != null && target().isVisible());
        assertEquals("Trial 1 of 3", mClient.mStatus.getText());
        Component[] images = images();
        assertEquals(3, images.length);
        assertTrue(instruction().startsWith("The target image is hidden behind the grid on the right."));
        assertEquals(((ImageButton) images[1]).getImage(), ((ImageButton) target()).getImage());
        Container c1 = mClient.mShroudCanvas.getParent();
        assertTrue(mClient.mShroudCanvas.isVisible());
        // A lower z-order index is painted above a higher one, so the grid covers the target.
        assertTrue(c1.getComponentZOrder(mClient.mShroudCanvas) < c1.getComponentZOrder(target()),
            "the grid lies above the target");
        // The final guess stays disabled until an image has been chosen.
        assertFalse(mClient.mFinalGuess.isEnabled());
        press(images[1]);
        assertTrue(mClient.mFinalGuess.isEnabled());
        press(mClient.mFinalGuess);
        assertEquals("alice:guess:1", mIn.readLine());

        send("trial:2", "images:red.png,green.png,blue.png", "target:0", "msg:trial 2");
        await(() -> instruction().equals("trial 2"));
        ShroudCanvas grid = mClient.mShroudCanvas;
        AtomicInteger grabbed = new AtomicInteger();
        grid.addActionListener(e -> grabbed.incrementAndGet());
        long now = System.currentTimeMillis();
        // A press at (5,5) dragged to (40,5) counts as one grab of the grid; after it the final
        // guess is sent as a peek even though image 2 was chosen.
        grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_DRAGGED, now, 0, 40, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(1, grabbed.get());
        press(images()[2]);
        press(mClient.mFinalGuess);
        assertEquals("alice:peek:", mIn.readLine());

        send("trial:3", "images:red.png,green.png,blue.png", "target:2");
        await(() -> mClient.mPass.isEnabled());
        press(mClient.mPass);
        assertEquals("alice:pass:", mIn.readLine());
    }

    @Test
    void telepathyReceiverGuesses() throws Exception
    {
        // The server pairs at once, so session, partner, trial and images all arrive with the
        // connection.
        connect("session:telepathy,5", "partner:bob", "trial:1", "images:red.png,green.png,blue.png");
        await(() -> instruction().contains("You have 30 seconds."));
        assertEquals(3, images().length);
        assertTrue(mClient.mLabelPartner.isVisible());
        assertEquals("Your partner is: bob", mClient.mLabelPartner.getText().trim());
        assertTrue(instruction().startsWith("Person bob is now looking at exactly one of these images"));
        assertNotNull(mClient.mTimerTrial, "the clock fills");
        assertNull(mClient.mTimerBeforeSession, "the wait for a partner is over");
        press(images()[2]);
        press(mClient.mFinalGuess);
        assertEquals("alice:guess:2", mIn.readLine());
    }

    @Test
    void telepathySenderSeesTheTarget() throws Exception
    {
        // A single image marks this side as the sender.
        connect("session:telepathy,5", "partner:bob", "trial:1", "images:green.png");
        await(() -> instruction().equals("Please concentrate on this image, and try to transmit it to bob telepathically.\n"
            + "Wait for their guess...\n"));
        assertEquals(1, images().length);
    }

    @Test
    void serverMessagesShowAnswerAndEnd() throws Exception
    {
        connect();
        // msg and msgln each replace the instruction text, msgln adding a newline; END later
        // appends its text and a newline, giving "SecondGoodbye.\n".
        send("msgln:First line");
        await(() -> instruction().equals("First line\n"));
        send("msg:Second");
        await(() -> instruction().equals("Second"));
        // A ping must be answered with pong under the client's nickname.
        send("ping:");
        assertEquals("alice:pong:", mIn.readLine());
        send("END:Goodbye.");
        await(this::disconnected);
        assertEquals("SecondGoodbye.\n", instruction());
        // The client answers END with its own END and then closes, so the next read hits end of
        // stream.
        assertEquals("alice:END:", mIn.readLine());
        assertNull(mIn.readLine());
    }

    @Test
    void sessionReportOpensInTheHost() throws Exception
    {
        connect();
        // A line starting with "/session:" carries host, port and path, which the client turns
        // into an http URL behind a report button that becomes the only content of the image
        // panel.
        send("session:clairvoyance,1", "images:red.png,green.png", "/session:localhost:50051/report/7");
        await(() -> instruction().contains("To see the session report"));
        assertEquals(List.of(mClient.mReport), List.of(images()));
        assertEquals("View Session Report", mClient.mReport.getLabel());
        press(mClient.mReport);
        assertEquals(List.of(new URL("http://localhost:50051/report/7")), mShown);
    }

    @Test
    void disconnectSaysEndThenCloses() throws Exception
    {
        connect();
        // Disconnect sends END at once but stays Connected for about three seconds, then closes
        // after writing END a second time.
        long pressed = System.currentTimeMillis();
        press(mClient.mDisconnect);
        assertEquals("alice:END:", mIn.readLine());
        assertEquals("Connected", mClient.mStatusConnected.getText());
        await(this::disconnected);
        assertTrue(System.currentTimeMillis() - pressed >= 2900);
        assertEquals("alice:END:", mIn.readLine());
        assertNull(mIn.readLine());

        // When the server answers END first, the client closes on that line; sleeping past the
        // three second delay then shows no close carries over to the new connection.
        connect();
        press(mClient.mDisconnect);
        send("END:Goodbye.");
        await(this::disconnected);
        connect();
        Thread.sleep(3500);
        assertEquals("Connected", mClient.mStatusConnected.getText(), "no close is left pending for the next connection");
    }

    @Test
    void badSessionModeOrNoImagesCloseTheConnection() throws Exception
    {
        // An unknown session mode and an empty image list each make the client send END and close.
        for (String bad : new String[] {"session:hypnosis,5", "images:"}) {
            connect();
            send(bad);
            await(this::disconnected);
            assertEquals("alice:END:", mIn.readLine(), bad);
            assertNull(mIn.readLine(), bad);
        }
    }

    @Test
    void targetOutOfRangeStaysHidden() throws Exception
    {
        connect();
        send("session:clairvoyance,1", "trial:1", "images:red.png,green.png");
        // With two images, 2 is one past the end and -1 below zero; the msg line after each target
        // marks that the target line has been handled, since lines are processed in order.
        for (String target : new String[] {"2", "-1"}) {
            send("target:" + target, "msg:" + target);
            await(() -> instruction().equals(target));
            assertFalse(target().isVisible(), target);
            assertFalse(mClient.mShroudCanvas.isVisible(), target);
            assertTrue(mClient.mClock.isVisible(), target);
        }
    }

    @Test
    void timerPauseStopsTicksAndResetRestartsThem() throws Exception
    {
        AtomicInteger ticks = new AtomicInteger();
        // The callback counts ticks; the second argument of 20 sets how often it ticks.
        Timer timer = new Timer(t -> ticks.incrementAndGet(), 20);
        await(() -> ticks.get() >= 2);
        timer.pause();
        // A short wait lets any tick already under way land before the count is taken, then 200 ms
        // must pass with no new tick.
        Thread.sleep(60);
        int paused = ticks.get();
        Thread.sleep(200);
        assertEquals(paused, ticks.get());
        // Reset restarts ticking, with the elapsed time starting over below one second.
        timer.reset();
        await(() -> ticks.get() > paused);
        assertTrue(timer.getTimeElapsed() < 1000);
        // Halted so its ticking does not outlive the test.
        timer.halt();
    }
}
