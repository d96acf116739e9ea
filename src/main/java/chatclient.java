/*
 * Applet client for a timed image-guessing test (telepathy with a partner, or clairvoyance alone)
 * that talks to a server over one socket in a line protocol. init builds the AWT layout, and start
 * sizes the clock, target and shroud squares. Pressing Connect opens the socket, sends
 * "name:hello:" and starts a reader thread in run(), which parses each "key:value" line into UI
 * changes. User actions in actionPerformed send "name:command:" lines back, and Timer callbacks in
 * tick drive the clock, the waiting prompt, trial timeouts and a delayed disconnect. The reader
 * thread and the event handlers share mOut, mImageButton, the timers and oktorun.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class chatclient 
  extends Applet 
  implements ActionListener, Runnable, Timed
{

    TextField mTextField;
    TextField mUrlField;
    TextArea mTextArea;
    TextArea mInstruction;
    ClockCanvas mClock;
    ShroudCanvas mShroudCanvas;

    /**
     * mReport is created only when a non-empty "/session" line arrives, so it stays null until
     * then.
     */
    Button mDisconnect,mSendUrl,mConnect,mSend,mPlayComputer,mFinalGuess,mPass,mReport;
    Label mStatusConnected;
    Label mLabelPartner;

    String newline;
    /**
     * Light background used for mTextArea in the gridbag layout.
     */
    Color bgcolor = new Color(0xf1f4ff);

    Panel mPanelNorth;
    Panel mPanelCenter;
    Panel mPanelSouth;
    Label mStatus;
    Timer mTimerBeforeSession;
    Timer mTimerTrial;
    Timer mTimerDisconnect;
    /**
     * Milliseconds that tick divides the elapsed time by: 15000 while waiting for a session, 30000
     * for each telepathy trial. For example, 7500 ms elapsed of 15000 sets the clock to 0.5.
     */
    int mTimeToWait;
    /**
     * One button per comma-separated path in the "images" line, in order. The array index is the
     * number sent with a guess and the number the "target" line refers to.
     */
    private ImageButton mImageButton[];
    private int mTarget;
    /**
     * Shows the picture that a "target" line selects; it sits under the shroud at the same spot as
     * the clock.
     */
    private ImageButton mTargetImage;

    /**
     * Thread that runs the reader loop in run().
     */
    private Thread selfThread;

    String hostname;
    String username;
    String mPartner;
    /**
     * The first token of the "session" line chooses the mode; mMode is 0 until one arrives.
     */
    public static final int MODE_TELEPATHY = 1;
    public static final int MODE_CLAIRVOYANCE = 2;
    protected int mMode;
    int mTrials;
    /**
     * tick shows the waiting-for-partner prompt only while this is negative.
     */
    int mTrial = -1;
    /**
     * Index of the last image clicked; -1 until a click.
     */
    int mGuess = -1;
    Socket mSocket;
    BufferedReader mIn;
    PrintWriter mOut;
    int mPort = 50050;
    /**
     * volatile because the reader loop reads it while stop() and closeSocket() clear it.
     */
    volatile boolean oktorun = true;
    String mReportURL;

    public void init()
    {
        System.out.println("intializing applet...");
        // openSocket connects to this host on mPort.
        hostname = getParameter("HOSTNAME");
        // Creates mInstruction, mClock and the other components that start() sizes, so it must run
        // before start().
        buildImageButtonDialog();
        newline = System.getProperty("line.separator");
    }
    public void start() 
    {
        System.err.println("Start...");
        // The instruction area's height sets the side of the clock, target image and shroud, which
        // all become squares; a 60-pixel height gives 60x60. They sit in a null-layout panel, so
        // nothing else gives them a size.
        Dimension dClock = mInstruction.getSize();
        Container cClock = mClock.getParent();
        cClock.setSize(dClock.height,dClock.height);
        mClock.setSize(dClock.height,dClock.height);
        mShroudCanvas.setSize(dClock.height,dClock.height);
        mTargetImage.setSize(dClock.height,dClock.height);
        mClock.setVisible(true);
        mTargetImage.setVisible(false);
        mShroudCanvas.setVisible(false);

        // Re-lays out the panels so the new sizes take effect.
        cClock.validate();
        mPanelNorth.validate();
        mFinalGuess.getParent().validate();
        mPanelSouth.validate();

        instructionLine("To begin, please enter a Nickname and press the Connect button");
    } // end start();
    public void stop() 
    {
        System.err.println("Stop...");
        // Clearing this before closing the socket makes the reader's resulting IOException return
        // quietly instead of reporting a broken connection.
        oktorun = false;
        closeSocket();
        selfThread = null;
    } // end stop();
    public void run() 
    {
        // Loop while connected, waiting to receive output from the server and
        // displaying it.  Most output is handled in this loop; the user's
        // actions are handled in actionPerformed().
        // The readLine() is blocking io, so execution does not return unless
        // something can be read.  Lines have the form "key:value".
        while (oktorun) {
            String line;
            try {
                // Blocks until a line arrives; closing the socket from another thread makes this
                // throw.
                line= mIn.readLine();
            } catch(IOException e) {
                System.err.println("Error reading input");
                // An error during shutdown just ends the thread. Otherwise it is treated like end
                // of stream, which reports the break and closes.
                if (! oktorun) {
                    return;
                }
                line = null;
            }
            if (line== null) {
                statusMessage("Connection has broken");
                closeSocket();
                return;
            }
            // Lines with no colon or an empty key are skipped. The value is everything after the
            // first colon, so "msg:a:b" gives key "msg" and value "a:b".
            int i = line.indexOf(":");
            if (i <= 0) {
                continue;
            }
            String key = line.substring(0, i);
            String value = line.substring(i+1, line.length());
            if (key.equals("hello")) {
                instructionLine(value);
                instructionAppendLine("Please wait for another user to connect, who will become your partner in the telepathy test...");
            } else if (key.equals("msgln")) {
                instructionLine(value);
            } else if (key.equals("msg")) {
                mInstruction.setText(value);
            } else if (key.equals("ping")) {
                // Answers the server's ping in the same "name:command:" form as every other line
                // sent.
                mOut.println(username +":pong:");
            } else if (key.equals("session")) {
                // The value is "mode,trials". For example, "telepathy,10" selects MODE_TELEPATHY
                // and sets mTrials to 10. Stopping the pre-session timer ends the waiting prompt
                // and clock.
                clearPanelCenter();
                if (mTimerBeforeSession != null) {
                    mTimerBeforeSession.halt();
                    mTimerBeforeSession = null;
                }
                StringTokenizer st = new StringTokenizer(value, ",");
                String sMode = st.nextToken();
                if (sMode.equals("telepathy")) {
                    mMode = MODE_TELEPATHY;
                } else if (sMode.equals("clairvoyance")) {
                    mMode = MODE_CLAIRVOYANCE;
                } else {
                    System.err.print("Bad mode: " + sMode);
                    closeSocket();
                    return;
                }
                mTrials = Integer.parseInt(st.nextToken());
            } else if (key.equals("trial")) {
                // Only telepathy trials are timed, at 30 s each. A single timer is created once
                // and reset on later trials.
                if (mMode == MODE_TELEPATHY) {
                    mTimeToWait = 30 * 1000;
                    if (mTimerTrial == null) {
                        mTimerTrial = new Timer(this, 1000);
                    } else { 
                        mTimerTrial.reset(); 
                    }
                }
                // For example, "Trial 3 of 10".
                statusMessage("Trial " + value + " of " + mTrials);
                mClock.setFraction(0.0f);
                mPlayComputer.setVisible(false);
                clearPanelCenter();
            } else if (key.equals("partner")) {
                mPartner = value;
                // The partner's name is always stored for the instruction texts, but it is shown
                // in the top row only in telepathy mode.
                if (mMode == MODE_TELEPATHY) {
                    mLabelPartner.setText("   Your partner is: " + mPartner);
                    mLabelPartner.setVisible(true);
                    mPanelNorth.validate();
                }
            } else if (key.equals("images")) {
                // An empty list or an unknown mode ends the connection and this thread.
                if (! displayImages(value)) {
                    closeSocket();
                    return;
                }
            } else if (key.equals("target")) {
                // The value indexes mImageButton; an out-of-range value, or one arriving before
                // any images, is ignored. The shroud goes back to the origin and its moved flag is
                // cleared, so the peek check at the final guess covers only this trial. The clock
                // is hidden because it shares that spot.
                int target = Integer.parseInt(value);
                if (mImageButton != null && target >= 0 && target < mImageButton.length) {
                    mTargetImage.setImage(mImageButton[target].getImage());
                    mClock.setVisible(false);
                    mShroudCanvas.setLocation(0,0);
                    mShroudCanvas.clearMoved();
                    mShroudCanvas.setVisible(true);
                    mTargetImage.setVisible(true);
                }
            } else if (key.equals("/session")) {
                if (value != null && value.length() > 0) {
                    clearPanelCenter();
                    mLabelPartner.setVisible(false);
                    mReport = new Button("View Session Report");
                    mReport.addActionListener(this);
                    Font f = new Font("Arial", Font.PLAIN, 24);
                    mReport.setFont(f);
                    FlowLayout fl = (FlowLayout) mPanelCenter.getLayout();
                    fl.setHgap(0);
                    fl.setVgap(100);
                    mPanelCenter.add(mReport);
                    mPanelCenter.validate();
                    mReportURL = "http://" + value;
                    mInstruction.append("To see the session report, with probability analysis, please press the button below.  ");
                }
            } else if (key.equals("END")) {
                // closeSocket clears oktorun, so the loop ends after this line.
                instructionAppendLine(value);
                closeSocket();
            } else { 
                System.err.println("Unknown line: " + line);
            }
        } // end while
    } // end run();

    ///////////////////////
    private boolean displayImages(String line) {
        // The line lists image paths separated by commas, each loaded relative to the document
        // base. The layout gaps are reset first because clearPanelCenter or the report view may
        // have changed them.
        FlowLayout fl = (FlowLayout) mPanelCenter.getLayout();
        fl.setHgap(0);
        fl.setVgap(20);
        mPanelCenter.repaint();

        StringTokenizer st = new StringTokenizer(line, ",");
        // An empty line or one holding only commas gives zero tokens and fails.
        int imageButtonCount = st.countTokens();
        if (imageButtonCount == 0) {
            return false;
        }
        mImageButton = new ImageButton[imageButtonCount];
        int index = 0;
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            Image image = getImage(getDocumentBase(), path);
            if (mMode == MODE_CLAIRVOYANCE) {
                // In clairvoyance mode each button also gets the part after the last slash, so
                // "img/cat.png" passes "cat.png".
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0) {
                    path = path.substring(lastSlash + 1);
                }
                mImageButton[index] = new ImageButton(image, path);
            } else {
                mImageButton[index] = new ImageButton(image);
            }
            mPanelCenter.add(mImageButton[index]);
            mImageButton[index].addActionListener(this);
            index++;
        }
        mPanelCenter.validate();

        // Several images mean this user must guess; exactly one means this user is the telepathy
        // sender and only waits. The final-guess button stays disabled until an image is clicked.
        if (mImageButton.length > 1) {
            String msg;
            if (mMode == MODE_TELEPATHY) {
                msg = "Person " + mPartner + " is now looking at exactly one of these images, and is attempting to transmit it to you telepathically.";
            } else if (mMode == MODE_CLAIRVOYANCE) {
                msg = "The target image is hidden behind the grid on the right.  You can move the grid and peek, but if you do this trial is ignored.";
            } else {
                System.err.println("Bad mode: " + mMode);
                return false;
            }
            instructionLine(msg);
            msg = "Please select one of these images, and then press one of the 2 buttons at the bottom.";
            if (mMode == MODE_TELEPATHY) {
                // Uses the 30 s value that the "trial" line set before the images arrived.
                msg += "    You have " + (mTimeToWait/1000) + " seconds.";
            }
            instructionAppendLine(msg);
            mFinalGuess.setEnabled(false);
            mFinalGuess.setVisible(true);
            mPass.setVisible(true);
            mPass.setEnabled(true);
            mPanelSouth.validate();
        } else {
            instructionLine("Please concentrate on this image, and try to transmit it to " + mPartner + " telepathically.");
            instructionAppendLine("Wait for their guess...");
        }
        return true;

    } // end displayImages
    //////////////////////

    private void buildConnectionDialog() {

        Font f = new Font("Arial", Font.PLAIN, 12);

        mTextField = new TextField(12);
        mUrlField = new TextField(20);
        mTextArea = new TextArea(5, 20);
    
        mDisconnect  = new Button("Disconnect");
        mSendUrl  = new Button("Send URL");
        mConnect  = new Button("Connect");
        mSend  = new Button("Send");

        mDisconnect.setFont(f);
        mSendUrl.setFont(f);
        mConnect.setFont(f);
        mSend.setFont(f);
        mTextArea.setFont(f);
        mTextArea.setEditable(false);
        mTextField.setFont(f);
        mUrlField.setFont(f);

        GridBagLayout gridbag     = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(gridbag);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty  = 0.8;

        // Add the components with the gridbag constraints set above.
        add(new Label("Nickname:"));
        constraints.weightx = 1.0;
        constraints.weighty  = 1.0;
        constraints.gridwidth = 1;
        gridbag.setConstraints(mTextField, constraints);
        add(mTextField);
        mTextField.addActionListener(this);
        gridbag.setConstraints(mConnect,constraints);
        add(mConnect); 
        mConnect.addActionListener(this);
        mConnect.setEnabled(true);
        // REMAINDER ends the row at Disconnect, so the text area goes on a row of its own.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(mDisconnect,constraints);
        add(mDisconnect);
        mDisconnect.addActionListener(this);
        mDisconnect.setEnabled(false);
        //----
        constraints.weighty = 15.0;
        mTextArea.setBackground(bgcolor);
        gridbag.setConstraints(mTextArea, constraints);
        add(mTextArea);
    } // end buildConnectionDialog
    private void buildImageButtonDialog() {
        // North holds the instructions, the clock square and the control row; Center holds the
        // image grid; South holds the status, the answer buttons and the connection state.
        setLayout(new BorderLayout());
        mPanelNorth = new Panel(new BorderLayout());
        add(mPanelNorth, BorderLayout.NORTH);

        // Start with Instructions at top
        mInstruction = new TextArea("", 3, 70, TextArea.SCROLLBARS_NONE);
        mInstruction.setEditable(false);
        mPanelNorth.add(mInstruction, BorderLayout.CENTER);
        mPanelNorth.validate();
        // A null layout lets the clock, target image and shroud overlap at (0,0). Z-order 0 puts
        // the shroud in front so it covers the target.
        Container c1 = new Panel(null);
        mPanelNorth.add(c1, BorderLayout.EAST);
        mClock = new ClockCanvas();
        c1.add(mClock);
        mClock.setLocation(0,0);
        mTargetImage = new ImageButton((Image)null);
        mTargetImage.setBorder(0,0);
        c1.add(mTargetImage);
        // A placeholder size until start() sets the real square.
        mTargetImage.setSize(40,40);
        mTargetImage.setLocation(0,0);
        mShroudCanvas = new ShroudCanvas();
        mShroudCanvas.setVisible(true);
        mShroudCanvas.addActionListener(this);
        c1.add(mShroudCanvas);
        c1.setComponentZOrder(mShroudCanvas, 0);
        mShroudCanvas.setLocation(0,0);

        // Then the top row in the north panel
        // Nickname:  mTextField  Connect Disconnect mPlayComputer

        mTextField = new TextField(12);
        mConnect = new Button("Connect");
        mConnect.addActionListener(this);
        mDisconnect = new Button("Disconnect");
        mDisconnect.addActionListener(this);
        mPlayComputer = new Button("Start the clairvoyance test");
        mPlayComputer.addActionListener(this);
        Container c2 = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0)); // H,V
        mPanelNorth.add(c2, BorderLayout.SOUTH);
        c2.add(new Label("Nickname:"));
        c2.add(mTextField);
        c2.add(mConnect);
        mConnect.setEnabled(true);
        c2.add(mDisconnect);
        mDisconnect.setEnabled(false);
        c2.add(mPlayComputer);
        // Shown by tick only after the pre-session wait runs past mTimeToWait.
        mPlayComputer.setVisible(false);
        // Your partner is 
        mLabelPartner = new Label("    Your partner is: SHELL-----");
        c2.add(mLabelPartner);
        mLabelPartner.setVisible(false);

        // CENTER panel
        FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 0, 20);
        fl.setHgap(0);
        fl.setVgap(20);
        mPanelCenter = new Panel(fl);
        add(mPanelCenter, BorderLayout.CENTER);

        // SOUTH panel
        mPanelSouth = new Panel(new BorderLayout(10,10)); // H,V
        add(mPanelSouth, BorderLayout.SOUTH);
        mStatus = new Label("Trial 99 of 1000   ");
        mPanelSouth.add(mStatus, BorderLayout.WEST);
        mStatus.setText("             ");

        Container c3 = new Panel(new BorderLayout());
        mPanelSouth.add(c3, BorderLayout.CENTER);

        Font font20 = new Font("Arial", Font.PLAIN, 20);
         
        mFinalGuess = new Button("The image with the red frame is my final guess");
        mFinalGuess.addActionListener(this);
        mFinalGuess.setVisible(false);
        mFinalGuess.setFont(font20);
        c3.add(mFinalGuess, BorderLayout.WEST);
        mPass = new Button("I want to pass");
        mPass.addActionListener(this);
        mPass.setVisible(false);
        mPass.setFont(font20);
        c3.add(mPass, BorderLayout.EAST);

        mStatusConnected = new Label("Disconnected");

        mPanelSouth.add(mStatusConnected, BorderLayout.EAST);

    } // end buildImageButtonDialog
    /**
     * Writes to the log if it exists, then widens the status label to the message's pixel width.
     * An empty message measures 0, so the old width stays while the text is cleared.
     */
    private void statusMessage(String msg) {
        if (mTextArea != null) {
            mTextArea.append(msg + "\n");
        }
        if (mStatus != null) {
            FontMetrics fm = getGraphics().getFontMetrics();
            int w = fm.stringWidth(msg);
            if (w > 0) {
                Rectangle r = mStatus.getBounds();
                mStatus.setSize(w,r.height);
                mStatus.validate();
            }
            mStatus.setText(msg);
            mPanelSouth.validate();
        }
    } // end statusMessage()
    /**
     * Replaces all instruction text; instructionAppendLine adds after it.
     */
    private void instructionLine(String msg) {
        mInstruction.setText(msg + "\n");
    }
    private void instructionAppendLine(String msg) {
        mInstruction.append(msg + "\n");
    }
    /**
     * Connects and sends the hello line. The PrintWriter flushes on each println, so every command
     * goes out immediately. Any exception, including one from applet restrictions, is reported in
     * the status and returns false with the UI unchanged.
     */
    private boolean openSocket() {
        mSocket = null;
        try {
            mSocket = new Socket(hostname, mPort);
            mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            mOut = new PrintWriter(mSocket.getOutputStream(), true);
            mOut.println(username + ":hello:");
        } catch(IOException se) {
            System.err.println(se);
            statusMessage(se.toString());
            return false;
        } catch(Exception se) {
            System.err.println(se);
            statusMessage(se.toString());
            return false;
        }
        if (mSocket == null) {
            statusMessage("Unknown exception.  Possibly security");
            return false;
        }

        statusMessage("");
        // A pending delayed disconnect from an earlier session is cancelled so it cannot close
        // this new socket.
        if (mTimerDisconnect != null) {
            mTimerDisconnect.halt();
            mTimerDisconnect = null;
        }
        // Starts the wait clock: after 15 s without a session, tick offers the clairvoyance
        // button.
        mTimerBeforeSession = new Timer(this, 1000);
        mTimeToWait = 15 * 1000;
        // Socket is connected, start the thread for reading replies
        selfThread = null;
        selfThread = new Thread(this);
        // Must be true before the thread starts, because an earlier closeSocket left it false and
        // run() would exit at once.
        oktorun = (mSocket != null && mIn != null);
        selfThread.start();

        mDisconnect.setEnabled(true);
        mConnect.setEnabled(false);

        mClock.setVisible(true);
        mShroudCanvas.setVisible(false);
        mTargetImage.setVisible(false);


        mStatusConnected.setText("Connected");

        return true;
    }
    /**
     * Stops the clock and the session and trial timers on every call. Without a socket it returns
     * false there, so a repeated call does nothing more.
     */
    private boolean closeSocket() {
        mClock.setFraction(0.0f);

        if (mTimerBeforeSession != null) {
            mTimerBeforeSession.halt();
            mTimerBeforeSession = null;
        }
        if (mTimerTrial != null) {
            mTimerTrial.halt();
            mTimerTrial = null;
        }

        if (mSocket == null) {
            return false;
        }

        // The server is told "END" before the socket closes.
        mOut.println(username + ":END:");
          
        // Cleared before close() so the reader's failed readLine exits quietly.
        oktorun = false;
        try {
            mSocket.close();
        } catch(IOException e) {
        }
        mSocket = null;

        mDisconnect.setEnabled(false);
        mConnect.setEnabled(true);

        mPlayComputer.setVisible(false);

        mStatusConnected.setText("Disconnected");

        return true;
    }

    /**
     * Rejects empty names and names containing a space, colon, comma or '='. The name is written
     * before the colons of every command line, so "bob:1" would add a field.
     */
    private boolean validUsername(String name) {
        boolean val = true;
        if (name == null || name.length() == 0) {
            val = false;
        } else if (name.indexOf(' ') >= 0) {
            val = false;
        } else if (name.indexOf(':') >= 0) {
            val = false;
        } else if (name.indexOf(',') >= 0) {
            val = false;
        } else if (name.indexOf('=') >= 0) {
            val = false;
        }
        if (! val) {
            instructionAppendLine("Please enter a Nickname with no spaces, colons, commas, or equal signs.");
        }
        return val;
    }

    /**
     * Each control is tested in its own if, in sequence; an event whose source matches none of
     * them does nothing.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source.equals(mConnect)) {
            // The trimmed name is written back so the field shows exactly what is sent.
            String name = mTextField.getText().trim();
            mTextField.setText(name);
            if (! validUsername(name)) {
                return;
            }
            if (mTextArea != null) {
                mTextArea.setText("");
            }
            username = name;
            if (! openSocket()) {
                return;
            }
        }
        if (source.equals(mDisconnect)) {
            // Only requests the end here. The socket closes when the server's END line arrives or
            // when mTimerDisconnect ticks 3 s later; pressing again restarts the delay.
            mOut.println(username + ":END:");
            if (mTimerDisconnect != null) {
                mTimerDisconnect.halt();
            }
            mTimerDisconnect = new Timer(this, 3*1000);
        }
        if (source.equals(mPlayComputer)) {
            // Stops the waiting prompt and clock before asking the server for a clairvoyance
            // session.
            if (mTimerBeforeSession != null) {
                mTimerBeforeSession.halt();
                mTimerBeforeSession = null;
            }
            mClock.setFraction(0.0f);
            mOut.println(username + ":clairvoyance:");
            instructionLine("Please wait for session to begin...");
        }
        if (mImageButton != null) {
            for (int i = 0; i < mImageButton.length; i++) {
                // Records the clicked index and unpresses every other button, leaving one
                // selection, then enables the final-guess button.
                if (source == mImageButton[i]) {
                    mGuess = i;
                    for (int j = 0; j < mImageButton.length; j++) {
                        if (j != i) {
                            mImageButton[j].setPressed(false);
                        }
                    }
                    mFinalGuess.setVisible(true);
                    mFinalGuess.setEnabled(true);
                    mPass.setVisible(true);
                    mPanelSouth.validate();
                }
            }
        }
        if (source.equals(mFinalGuess)) {
            String data = username;
            // Moving the shroud during the trial turns the answer into a peek: "bob:guess:2" is
            // sent only if it stayed in place, otherwise "bob:peek:".
            if (! mShroudCanvas.hasMoved()) {
                data += ":guess:" + mGuess;
            } else {
                data += ":peek:";
            }
            mOut.println(data);
            endTrial();
        }
        if (source.equals(mPass)) {
            mOut.println(username + ":pass:");
            endTrial();
        }
        if (source.equals(mReport)) {
            URL url = null;
            try {
                url = new URL(mReportURL);
            } catch (MalformedURLException e) {
                System.err.println("Bad URL " + mReportURL + e);
            }
            if (url != null) {
                // Asks the browser, through the applet context, to show the report page.
                getAppletContext().showDocument(url);
            }
        }
    } // end actionPerformed
    /**
     * Pausing the trial timer stops tick from sending a timeout after an answer; the next "trial"
     * line resets it. Disabling both buttons prevents a second answer in the same trial.
     */
    private void endTrial() {
        mInstruction.setText("End of trial...");
        if (mTimerTrial != null) {
            mTimerTrial.pause();
        }
        mClock.setFraction(0.0f);
        mFinalGuess.setEnabled(false);
        mPass.setEnabled(false);
    }
    /**
     * Dropping the array makes later clicks and "target" lines ignore the old buttons. The
     * 20-pixel gap replaces the report view's 100.
     */
    private void clearPanelCenter() {
        mPanelCenter.removeAll();
        mPanelCenter.validate();
        mPanelCenter.repaint();
        if (mImageButton != null) {
            for (int i = 0; i < mImageButton.length; i++) {
                mImageButton[i] = null;
            }
        }
        mImageButton = null;
        FlowLayout fl = (FlowLayout) mPanelCenter.getLayout();
        fl.setHgap(0);
        fl.setVgap(20);
        mPanelCenter.validate();
        mPanelCenter.repaint();
    }

    /**
     * Called by each running Timer. The clock shows elapsed/mTimeToWait, so 12000 ms of 30000
     * gives 0.4.
     */
    public void tick(Timer t) {
        long tic = t.getTimeElapsed();
        mClock.setFraction((float)tic / mTimeToWait);
        if (t.equals(mTimerBeforeSession)) {
            // Keeps firing after the limit, so the message updates the waited seconds on each tick
            // until a session starts.
            if (mTrial < 0 && mTimeToWait < tic) {
                instructionLine("We're sorry that you have been waiting " +
                    tic / 1000 + " seconds for a partner");
                String label = mPlayComputer.getLabel();
                instructionAppendLine("To abandon the telepathy test, and start the clairvoyance test right now, please press the '" + label + "' button");
                if (! mPlayComputer.isVisible()) {
                    mPlayComputer.setVisible(true);
                    mPanelNorth.validate();
                }
            }
        }
        if (t.equals(mTimerTrial)) {
            // Past 30 s in a trial, a timeout is sent and endTrial pauses the timer, so the
            // timeout goes out once per trial.
            if (mTimeToWait < tic) {
                mOut.println(username + ":timeout:");
                endTrial();
            }
        }
        if (t.equals(mTimerDisconnect)) {
            // The disconnect timer fires once: it stops itself, then closes the socket.
            mTimerDisconnect.halt();
            mTimerDisconnect = null;
            closeSocket();
        }
    } // end tick
}  // end of class chatclient
