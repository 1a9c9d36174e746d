package com.ellefen.schematool.ui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Base frame providing positioning and dialog helper functions.
 * @see JFrame
 */
public class ToolFrame extends JFrame {
     
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new <code>ToolFrame</code> object.
     */
    public ToolFrame(){
        super();
    }
     
    /**
     * Creates a new <code>ToolFrame</code> object.
     * 
     * @param gc the graphics configuration of a screen device
     */
    public ToolFrame(GraphicsConfiguration gc) {
        super(gc);
    }
    
    /** 
     * Always returns this
     * @return an instance of JFrame that is associated with this ToolFrame
     */
    protected final JFrame getFrame() {
        return this;
    }
    
    /** 
     * Positions this frame neatly relative to another frame
     * 
     * @param targetFrame frame the frame which should be used as the reference point
     */
    public final void positionRelativeTo(JFrame targetFrame) {
        Rectangle rect = targetFrame.getBounds();
        Dimension frameSize = targetFrame.getSize();
        Dimension panelSize = targetFrame.getContentPane().getSize();
        // The offset is the larger of the horizontal and vertical decoration sizes. For example, a
        // 800x600 frame with a 784x562 content pane gives max(16, 38) = 38, so this frame opens 38
        // px right of and below the target. This frame keeps its own width and height.
        int border = Math.max(frameSize.width-panelSize.width, frameSize.height-panelSize.height);
        setBounds(rect.x + border, rect.y + border, getWidth(), getHeight());
   }
    
    /**
     * Asks question/confirm for an option
     * @param frame the parent frame
     * @param title the title of the dialog
     * @param message the question/confirmation message
     * @param options the allowed options to select
     * @return the zero-based index of the selected option as a string, or "-1" if the dialog was closed
     */
    public final static String askOption(ToolFrame frame, String title, String message, Object[] options) {
        // options[0] is the preselected default, so a null or empty array throws before any dialog
        // appears. A closed dialog returns -1, which becomes "-1", and the second button becomes
        // "1".
        return Integer.valueOf(JOptionPane.showOptionDialog(frame, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0])).toString();
    }
   
    
    /** 
     * Shows an error message
     * 
     * @param frame the parent frame
     * @param title the title of the dialog
     * @param message the error message
     * @param alternative text appended to the message, ignored if null
     */
    public final static void showMessage(ToolFrame frame, String title, String message, String alternative) {
        // A null alternative adds nothing, so the message is shown as is.
        JOptionPane.showMessageDialog(frame, message + (null==alternative ? "" : alternative), title, JOptionPane.ERROR_MESSAGE);
    }
}
