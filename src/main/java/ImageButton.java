/*
 * Shows an image inside a colored border, with an optional caption beneath it, and reports mouse
 * presses to registered action listeners; a null image paints a "No Image!" message instead. The
 * constructors wait for the image to load so its width and height are known when sizing and
 * painting. Calling setSize switches painting from natural size to scaling the image to fit the
 * component while keeping its aspect ratio. A press sets the pressed flag, which paint uses to
 * fill the border red; in the shown code only setPressed(false) clears it.
 */
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/*******************************************************************************
 * A button with an image.  Fill the border with red when 
 * clicked.
 ******************************************************************************/
class ImageButton extends Component
{
    private Image mImage;
    /**
     * Border thickness in pixels on each side; defaults to 4, and setBorder changes it without
     * repainting.
     */
    private int mBorderX, mBorderY; 
    private boolean mPressed = false;
    private ActionListener m_actionListener;
    /**
     * Set by setSize and never cleared; it selects scaled drawing and makes getMinimumSize return
     * the current size.
     */
    private boolean mScale = false;
    private String mCaption;

    public ImageButton(String filename)
    {
        this(Toolkit.getDefaultToolkit().getImage(filename));
    }

    public ImageButton(Image image)
    {
        mImage = image;
        mBorderX = mBorderY = 4;

        // With a null image, mouse events are not enabled here, so presses reach listeners only
        // after addActionListener enables them.
        if(mImage == null)
            return;

        // Wait for the image to load
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(mImage, 0);

        // An interrupt ends the wait early and is ignored, so painting may begin before the image
        // has fully loaded.
        try { tracker.waitForID(0); } catch(InterruptedException ex) { }
        
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public ImageButton(Image image, String caption)
    {
        this(image);
        mCaption = caption;
    }


    public void paint(Graphics g)
    {
        if(mImage == null)
        {
            g.drawString("No Image!", 8, 
                4 + g.getFontMetrics().getAscent());
            return;
        }

        int x, y, width, height, areaWidth, areaHeight;

        if(mScale)
        {
            /* Maximum width that would fit into our space */
            areaWidth    = getSize().width  - 2*mBorderX;
            areaHeight   = getSize().height - 2*mBorderY;
            // The caption's line height is reserved below the scaled image so the caption drawn
            // later still fits inside the component.
            if(mCaption != null) 
                areaHeight -= g.getFontMetrics().getHeight();

            int imageWidth   = mImage.getWidth(this);
            int imageHeight  = mImage.getHeight(this);

            /* Resize image to fit, and don't distort aspect ratio */
            float scaleX, scaleY, maxScale;
            scaleX = (float) areaWidth / (float)imageWidth;
            scaleY = (float) areaHeight / (float)imageHeight;
            // Example: a 100x50 area and a 200x200 image give scaleX 0.5 and scaleY 0.25; the
            // smaller, 0.25, yields a 50x50 image that fits both ways.
            maxScale = (scaleX < scaleY) ? scaleX : scaleY;
            width  = Math.round(maxScale * imageWidth);
            height = Math.round(maxScale * imageHeight);

            // Center the image
            float cx, cy;
            cx = mBorderX + 0.5f * areaWidth;
            cy = mBorderY + 0.5f * areaHeight;

            // Continuing the example with a border of 4, the center is (54, 29), so the image is
            // drawn at (29, 4).
            x = Math.round(cx - 0.5f * width);
            y = Math.round(cy - 0.5f * height);
        }
        else
        {
            x = mBorderX;
            y = mBorderY;
            width  = mImage.getWidth(this);
            height = mImage.getHeight(this);
            // Without scaling, the area is the image itself, so the caption is centered under the
            // image.
            areaWidth  = width;
            areaHeight = height;
        }

        if(mScale)
            g.drawImage(mImage, x, y, width, height, this);
        else
            g.drawImage(mImage, x, y, this);

        // Draw caption, if present
        if(mCaption != null)
        {
            int strWidth = g.getFontMetrics().stringWidth(mCaption);
            // The caption's baseline sits one ascent below the bordered area, so the text starts
            // just under that area's bottom edge.
            g.drawString(mCaption, 
                (areaWidth + 2*mBorderX - strWidth)/2, 
                areaHeight + 2*mBorderY 
                    + g.getFontMetrics().getAscent());
        }

        // Fill the border around the image
        Color c = (mPressed) ? Color.red : getBackground();
        g.setColor(c);
        // These four rectangles are the top, bottom, left and right strips around the drawn image;
        // filling them with the background when not pressed erases any earlier red.
        g.fillRect(x - mBorderX, y - mBorderY, 
                   width + 2*mBorderX, mBorderY);
        g.fillRect(x - mBorderX, y + height,
                   width + 2*mBorderX, mBorderY);
        g.fillRect(x - mBorderX, y, 
                   mBorderX, height);
        g.fillRect(x + width, y, 
                   mBorderX, height);
                   
    }

    public void setSize(int x, int y)
        { mScale = true; super.setSize(x, y); }

    public void setBorder(int borderX, int borderY) 
        { mBorderX = borderX; mBorderY = borderY; }

    public void setImage(Image image)
        { mImage = image; repaint(); }
    public Image getImage()
        { return mImage; }

    public Dimension getPreferredSize()
        { return getMinimumSize(); }
    public Dimension getMinimumSize()
    {
        // When scaling, or with no image, the component reports the size it already has.
        if(mScale || mImage == null)
            return getSize();
        else
        {
            int strHeight = 0;
            if(mCaption != null) 
                strHeight = getFontMetrics(getFont()).getHeight();

            return new Dimension(mImage.getWidth(this) + 2*mBorderX,
                mImage.getHeight(this) + 2*mBorderY + strHeight);
        }
    }

    public void setPressed(boolean pressed)
    {
        mPressed = pressed;
        repaint();
    }

    /*--------------------------------------------------*
     * Event handlers
     * -------------------------------------------------*/
    public void addActionListener(ActionListener listener)
    {
        m_actionListener = 
            AWTEventMulticaster.add(m_actionListener, listener);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void removeActionListener(ActionListener listener)
    {
        m_actionListener = 
            AWTEventMulticaster.remove(m_actionListener, listener);
    }

    public void processMouseEvent(MouseEvent e)
    {
        if(e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            mPressed = true;
            repaint();
            // The action command is the component's string form, so listeners can tell buttons
            // apart by that text or by the event source.
            if(m_actionListener != null)
                m_actionListener.actionPerformed(
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    String.valueOf(this)));

        }
        // Passing the event on lets ordinary mouse listeners receive it as well.
        super.processMouseEvent(e);
    }

}
