import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A canvas that can be moved by dragging it with the mouse.
 * Paints a grid.
 */
public class ShroudCanvas extends Canvas
{
    private Point mClicked;
    private ActionListener mActionListener;
    private Cursor mCursor;

    /* Change to true if the mouse was dragged since the last call
    to clearMoved() */
    private boolean mMoved = false;


    public ShroudCanvas()
    {
        /* If no mouse motion or mouse event, it doesn't do anything */
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | 
            AWTEvent.MOUSE_MOTION_EVENT_MASK);

        mCursor = new Cursor(Cursor.HAND_CURSOR);
    }

    public void paint(Graphics g)
    {
        Dimension d;
        int x, y;

        d = getSize();

        g.setColor(Color.black);
        int nDivisions = 5;
        for(int i = 0; i < nDivisions; i++)
        {
            // The grid lines are spread evenly from 0 to width-1, so the last one lies on the
            // edge. For example, a width of 101 gives x = 0, 25, 50, 75, 100.
            x = (int)Math.round(i * (d.width - 1.0)/(nDivisions-1.0));
            g.drawLine(x, 0, x, d.height - 1);
        }
        for(int i = 0; i < nDivisions; i++)
        {
            y = (int)Math.round(i * (d.height - 1.0)/(nDivisions-1.0));
            g.drawLine(0, y, d.width - 1, y);
        }
    }

    /**
     * Call clearMoved() before the drag begins.
     * @return <code>true</code> if the object was moved since the call to
     * clearMoved(). */
    public boolean hasMoved() { return mMoved; }
    /**
     * @see hasMoved
     */
    public void clearMoved() { mMoved = false; }

    /*--------------------------------------------------*
     * Event handlers
     * -------------------------------------------------*/
    public void addActionListener(ActionListener listener)
    {
        mActionListener = 
            AWTEventMulticaster.add(mActionListener, listener);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void removeActionListener(ActionListener listener)
    {
        mActionListener = 
            AWTEventMulticaster.remove(mActionListener, listener);
    }

    public void processMouseEvent(MouseEvent e)
    {
        if(e.getID() == MouseEvent.MOUSE_PRESSED)
        {
            // This is the press point in component coordinates. The drag handler measures every
            // move from it, so a press must come before a drag.
            mClicked = e.getPoint();
            if(mActionListener != null)
                mActionListener.actionPerformed(
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    String.valueOf(this)));
        }
        super.processMouseEvent(e);
    }

    /**
     * This does not call super, so registered mouse motion listeners never receive events.
     */
    public void processMouseMotionEvent(MouseEvent e)
    {
        if(e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            Point p = getLocation();
            // Event points are relative to the component, which moves with the drag, so this delta
            // keeps the press point under the pointer.
            p.translate(e.getPoint().x - mClicked.x, 
                e.getPoint().y - mClicked.y);
            setLocation(p);
            mMoved = true;
        }
        else if (e.getID() == MouseEvent.MOUSE_MOVED)
            setCursor(mCursor);
    }
}
