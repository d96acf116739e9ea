/*
 * AppletViewer: a plain stand-in for the browser's applet host, not part of
 * chatclient.  Browsers no longer host applets, and IcedTea-Web does not run
 * on JDK 17, so this does the host's part and no more: it creates chatclient,
 * answers getParameter from the NAME=value arguments (as a page's <param>
 * tags would), and shows the applet in a Frame.  Document and code base are
 * the current directory.  showDocument prints the address, since no browser
 * is there.  Run it from the project's root, after `mvn -B -q compile`:
 *   java -cp target/classes stubs/AppletViewer.java HOSTNAME=localhost
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext
{
    private final Map<String, String> mParameters = new HashMap<>();
    private final URL mBase;
    private boolean mActive;

    AppletViewer(String[] args) throws MalformedURLException
    {
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i > 0) {
                mParameters.put(arg.substring(0, i), arg.substring(i + 1));
            }
        }
        mBase = Path.of("").toAbsolutePath().toUri().toURL();
    }

    public static void main(String[] args) throws Exception
    {
        AppletViewer viewer = new AppletViewer(args);
        Applet applet = new chatclient();
        applet.setStub(viewer);

        Frame frame = new Frame("chatclient");
        frame.add(applet);
        frame.setSize(900, 600);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.mActive = false;
                applet.stop();
                System.exit(0);
            }
        });
        applet.init();
        frame.setVisible(true);
        viewer.mActive = true;
        applet.start();
    } // end main

    // AppletStub
    public boolean isActive() { return mActive; }
    public URL getDocumentBase() { return mBase; }
    public URL getCodeBase() { return mBase; }
    public String getParameter(String name) { return mParameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * The size asked for is ignored and the Frame keeps 900 by 600, where the JDK appletviewer
     * resizes its window to it.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    public void showDocument(URL url, String target) { showDocument(url); }
    /**
     * Every URL gives null here, where a real applet host returns an AudioClip.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
} // end AppletViewer
