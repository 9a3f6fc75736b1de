/*
 * Shows a log window with a black, read-only styled text pane and two buttons, and brings it to
 * the front on request. log and logColored append a line to the pane's document and scroll to the
 * bottom. The constructor starts a background thread that polls needsRefocus every refreshDelay
 * ms; when the flag is set, the thread shows and raises the window on the Swing event thread.
 * Closing the window or pressing the close button flushes the SystemLogger to file and exits the
 * JVM, while the ignore button flushes and only hides the window.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class ExceptionDialog extends JFrame implements ActionListener, WindowListener, Runnable
{
	private JPanel contentPanel = new JPanel();
	  private JPanel buttonPanel = new JPanel();
	  private JPanel messagePanel = new JPanel();
	  private JLabel messageLabel = new JLabel("An exception has occured. You can try to ignore this, but if that does not work,");
	  private JLabel helpLabel = new JLabel("please send the logfile to the author of this software!");
	  private JLabel promptLabel = new JLabel("You can ");
	  private JButton closeButton = new JButton("close this application");
	  private JLabel separatorLabel = new JLabel(" or ");
	  private JButton ignoreButton = new JButton("try to ignore exception...");
	  
	  private JPanel textPanel = new JPanel();
	  private JTextPane textPane;
	  private JScrollPane scrollPane= new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	  /**
	   * Cast from the pane's styled document in the constructor, so the pane must hold a
	   * DefaultStyledDocument or construction throws ClassCastException.
	   */
	  DefaultStyledDocument document;
	  /**
	   * Reused for every append; appendText rewrites its foreground before each insert, so one
	   * call's color never carries into the next.
	   */
	  SimpleAttributeSet attributes = new SimpleAttributeSet();
	  /**
	   * Read by the polling thread without a lock; volatile makes a write from another thread
	   * visible to it.
	   */
	  volatile boolean needsRefocus = false;
	  private Thread refreshThread;
	  /**
	   * Poll period in milliseconds, so a refocus request can wait up to this long before the
	   * window comes forward.
	   */
	  private int refreshDelay = 2000;
	  
	  private SystemLogger logger;
	
	public ExceptionDialog(SystemLogger pLogger, JTextPane pTextPane)
	{
	    super("Exception log");
	    logger = pLogger;
	    textPane = pTextPane;
	    document = (DefaultStyledDocument)textPane.getStyledDocument();
	
	    // get display resolution and set bounds
	    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
	    // Centers a 550×450 window: on a 1920×1080 screen the origin is (685, 315).
	    setBounds(scr.width/2-275, scr.height/2-225, 550, 450);
	    
	    contentPanel.setLayout(new BorderLayout());
	    
	    textPane.setFont(new Font("SansSerif", Font.PLAIN, 12));
	    textPane.setBackground(Color.BLACK);
	    textPane.setForeground(Color.lightGray);
	    textPane.setEditable(false);
	    textPane.setDoubleBuffered(true);
	    
		textPanel.setLayout(new BorderLayout());
		textPanel.add(textPane, BorderLayout.CENTER);
	
	    scrollPane.setViewportView(textPanel);
	    
	    scrollPane.setPreferredSize(new Dimension(500, 400));
	    contentPanel.add(scrollPane, BorderLayout.CENTER);
	    
	    buttonPanel.add(promptLabel);
	    buttonPanel.add(closeButton);
	    buttonPanel.add(separatorLabel);
	    buttonPanel.add(ignoreButton);
	    
	    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
	    
	    messagePanel.setLayout(new FlowLayout());
	    messagePanel.setMinimumSize(new Dimension(500, 45));
	    messagePanel.setPreferredSize(new Dimension(500, 45));
	    messagePanel.add(messageLabel);
	    messagePanel.add(helpLabel);
	    
	    contentPanel.add(messagePanel, BorderLayout.NORTH);
	    
	    setContentPane(contentPanel);
	
	    // add listener
	    closeButton.addActionListener(this);
	    ignoreButton.addActionListener(this);
	    addWindowListener(this);
	    
	    // Polling begins as soon as the dialog is constructed, even though the constructor never
	    // makes it visible.
	    refreshThread = new Thread(this);
	    if(!refreshThread.isAlive())
	    {
	    	refreshThread.start();
	    }
	}
	
	private void appendText(String str, Color col)
	{
	    StyleConstants.setForeground(attributes, col);
	    try
	    {
	        // Inserting at getLength() appends to the end; on failure the trace is printed and
	        // that text is dropped.
	        document.insertString(document.getLength(), str, attributes);
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    scrollPane.updateUI();
	    scrollPane.getViewport().updateUI();
	    // Moving the view to the vertical scroll bar's maximum keeps the newest line in sight.
	    scrollPane.getViewport().setViewPosition(new Point(0, scrollPane.getVerticalScrollBar().getMaximum()));
	}
	
	public final void logColored(String message, Color color)
	{
	    appendText(message + "\n", color);
	}
	
	public final void log(String message)
	{
	    appendText(message + "\n", Color.lightGray);
	}
	
	// ActionListener method that handles ActionEvent
	public final void actionPerformed(ActionEvent e)
	{
	    if(e.getSource().equals(closeButton))
	    {
	        // The log is flushed before System.exit so buffered entries reach the file.
	        logger.flushToFile();
	        System.exit(0);
	    }
	    if(e.getSource().equals(ignoreButton))
	    {
	        logger.flushToFile();
	        // Hiding keeps the frame and its document, so later lines still accumulate and a
	        // refocus shows them again.
	        setVisible(false);
	    }
	}
	
	public final void run()
	{
		while(true)
		{
		    try
		    {
		       // An interrupted sleep is only printed; the loop carries on and never ends.
		       Thread.sleep(refreshDelay);
		    } catch(Exception e) {  e.printStackTrace(); }
	
		    if(needsRefocus)
		    {
		        // Cleared before the window is shown, so a request made meanwhile raises it again.
		        needsRefocus = false;
		        // The window and its document are changed on the event thread.
		        SwingUtilities.invokeLater(new Runnable()
		        {
		            public void run()
		            {
		                // Switching always-on-top on and then off lifts the window above others
		                // without leaving it pinned there.
		                setAlwaysOnTop(true);
		                setAlwaysOnTop(false);
		                if(!isVisible()) setVisible(true);
		                toFront();
		                // The empty line goes through appendText, which also scrolls the pane to
		                // the bottom.
		                log("");
		                validate();
		            }
		        });
		    }
		}
	}
	
	// WindowListener methods that handles WindowEvents
	
	public final void windowActivated(WindowEvent e){}
	public final void windowClosed(WindowEvent e){}
	/**
	 * Closing the window ends the whole application, the same way the close button does.
	 */
	public final void windowClosing(WindowEvent e)
	{
	    // system exit
	    logger.flushToFile();
		System.exit(0);
	}
	public final void windowDeactivated(WindowEvent e){}
	public final void windowDeiconified(WindowEvent e){}
	public final void windowIconified(WindowEvent e){}
	public final void windowOpened(WindowEvent e){}
}
