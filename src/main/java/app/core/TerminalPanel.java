/*
 * Shows a black console with coloured output above a "# " prompt line and sends what the user
 * types to the serial port held in BootLoaderGlobals. Pressing Enter in the input field echoes the
 * line and then runs one of three things: .help or .clear, numbers after .n sent one byte each, or
 * any other text sent as a string. printText appends to a styled document, trims it once it passes
 * 131072 characters and calls updateLayout. updateLayout places the output pane and the input row
 * by hand inside a scrolled panel and scrolls to the end. linePrefix and pendingNewline carry line
 * breaks from one print to the next.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class TerminalPanel
extends BorderedPanel
implements ActionListener, AdjustmentListener, ComponentListener, FocusListener, KeyListener, MouseListener
{
	private JPanel outerPanel = new JPanel();
	private JPanel viewPanel = new JPanel();
	private JPanel inputPanel = new JPanel();
	private JTextField inputField = new JTextField("", 2);
	private JTextPane outputPane = new JTextPane();
	private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	private DefaultStyledDocument document = (DefaultStyledDocument) outputPane.getStyledDocument();
	private SimpleAttributeSet textStyle = new SimpleAttributeSet();
	private JTextField promptField = new JTextField("# ");
	/**
	 * Text put in front of the next printed message. printLine and printColoredLine set it to a
	 * newline after they print, so a line is ended only when something follows it.
	 */
	private String linePrefix = new String();
	/**
	 * True when the last printText had no newline in front, meaning the output ends mid-line.
	 * keyTyped then starts the echoed command on a fresh line.
	 */
	private boolean pendingNewline = false;
	private JFileChooser fileChooser = new JFileChooser();
	/**
	 * Started each time printText trims the document, with a 250 ms delay before StopTimerAction
	 * fires.
	 */
	Timer timer = new Timer(250, new StopTimerAction(this));

	public TerminalPanel()
	{
		super();

		inputField.setBackground(Color.BLACK);
		inputField.setForeground(Color.GRAY);
		inputField.setEditable(true);
		inputField.setCaretColor(Color.GRAY);
		inputField.setCaret(new WideCaret());
		inputField.addKeyListener(this);
		inputField.setFont(new Font("Monospaced", Font.PLAIN, 11));
		outputPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
		outputPane.setBackground(Color.BLACK);
		outputPane.setForeground(Color.WHITE);
		outputPane.setEditable(true);
		outputPane.setCaretColor(Color.white);
		outputPane.addFocusListener(this);
		// Focus reaching the panel, the output pane, the outer panel or the prompt is handed to
		// the input field in focusGained.
		addFocusListener(this);
		
		inputPanel.setLayout(new BorderLayout());
		promptField.setForeground(Color.GRAY);
		promptField.setBackground(Color.BLACK);
		promptField.setBorder(new EmptyBorder(0,3,0,0));
		promptField.setEditable(false);
		promptField.setPreferredSize(new Dimension(16,10));
		promptField.setBounds(0,0,16,10);
		promptField.setFont(new Font("Monospaced", Font.PLAIN, 11));
		inputPanel.add(promptField, BorderLayout.WEST);
		inputPanel.add(inputField, BorderLayout.CENTER);
		inputPanel.setBackground(Color.BLACK);

		// No layout manager here. updateLayout sets the bounds of the output pane and the input
		// row directly, so the input row follows the end of the text.
		viewPanel.setLayout(null);    
		viewPanel.add(outputPane);
		outputPane.setAutoscrolls(true);
		viewPanel.add(inputPanel);	  
		viewPanel.setAutoscrolls(true);
		viewPanel.setBackground(Color.BLACK);	  
		
		scrollPane.setViewportView(viewPanel);
		scrollPane.setAutoscrolls(true);

		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(scrollPane, BorderLayout.CENTER);    

		setLayout(new GridLayout(1, 1));
		add(outerPanel);
		addComponentListener(this);
		outputPane.addComponentListener(this);
		scrollPane.updateUI();
		scrollPane.getViewport().updateUI();
		scrollPane.getVerticalScrollBar().setBlockIncrement(25);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		promptField.repaint();
		promptField.updateUI();
		outerPanel.addFocusListener(this);
		promptField.addFocusListener(this);		  
		viewPanel.addMouseListener(this);
		outerPanel.addMouseListener(this);
		this.addMouseListener(this);

		outputPane.setText("");
		inputField.setText("");
		this.printText("RP6Loader Terminal", Color.WHITE);
		this.printLine(" - type \".help\" for command list!");
		
		// Set FileChooser paths:
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		fileChooser.setFileFilter(new TxtFileFilter());
	}
	

	public final void printText(String msg, Color color)
	{
		StyleConstants.setForeground(textStyle, color);
		try
		{
			BootLoaderGlobals.log.appendMessage("TERMINAL: " + msg, false);
			
			// Above 131072 characters, the first tenth plus the new message's length is cut from
			// the start. For example, at 140000 characters with a 20-character message, 14020
			// characters are removed. The log is then written to file and the timer is started.
			if (document.getLength() > 128 * 1024)
			{
				String slice = document.getText(0, document.getLength() / 10);
				int sliceLength = slice.length();
				sliceLength += msg.length();
				document.remove(0, sliceLength);
				BootLoaderGlobals.log.flushToFile();
				timer.start();
			}
			
			// printText message to the output pane
			document.insertString(document.getLength(), linePrefix + msg, textStyle);

			// Set the previous NL _after_ printText so that the setText is only
			// done when there is an actual pending NL.
			pendingNewline = (linePrefix.equals("\n") ? false : true);
			// The prefix is used once. Example: printText("abc") with no prefix leaves
			// pendingNewline true, while a print that follows printLine starts with "\n" and sets
			// it false.
			linePrefix = "";

			// Each print lays out the view again, so the input row moves below the new text and
			// the view scrolls down.
			updateLayout();
		} catch (Exception e)
		{
			BootLoaderGlobals.log.logException(e, "RP6Console->printToConsole->Exception");
		}
	}
	
	private void printColoredLine(String line, Color c)
	{
		printText(line, c);
		//Append newline to next output line.
		linePrefix = "\n";
	}
	
	private void printLine(String line)
	{
		printText(line, Color.LIGHT_GRAY);
		//Append newline to next output line.
		linePrefix = "\n";
	}
	
	private void clearTerminal()
	{
		// setText replaces the whole document, and printLine then starts the new document with a
		// notice.
		outputPane.setText("");
		printLine("Terminal cleared!");
	}

	@Override
	public final void actionPerformed(ActionEvent aevt)
	{
		BootLoaderGlobals.log.appendMessage("RP6Terminal.actionPerformed: " + aevt.getActionCommand(), true);
		// Only SAVE_TERM and CLEAR_TERM are acted on. SAVE_TERM writes the whole output text to
		// the file picked in the save dialog.
		if (aevt.getActionCommand().equals("SAVE_TERM"))
		{
			if (fileChooser.showSaveDialog(BootLoaderGlobals.parentFrame) == JFileChooser.APPROVE_OPTION)
			{
				LogFileWriter.writeText(outputPane.getText(), fileChooser.getSelectedFile());
			}
		}
		if (aevt.getActionCommand().equals("CLEAR_TERM"))
		{
			clearTerminal();
		}
	}

		
	@Override
	public final void keyPressed(KeyEvent evt)
	{
	}

	@Override
	public final void keyReleased(KeyEvent evt)
	{
	}
	
	@Override
	public final void keyTyped(KeyEvent evt)
	{
        int[] signals;

        char inputChar = evt.getKeyChar();
		
		// Only Enter starts processing; any other key just edits the field.
		if (inputChar == '\n')
		{
			String text;
			String inputLine;
			
			String startNewLine = new String();
			if (pendingNewline)
			{
				startNewLine = "\n";
			}

			
			// The echo is grey and leaves a newline pending, so command output starts below it. An
			// extra newline goes first if the output stopped mid-line.
			this.printColoredLine(startNewLine + "# " + inputField.getText(), Color.GRAY);
			pendingNewline = false;
			
			// Commands are matched in lower case, so .HELP works too. .help and .clear must match
			// exactly with no spaces around them, while .n is checked after trimming. Normal mode
			// reads the field again, so the text it sends keeps its case.
			text = inputField.getText().toLowerCase();
			
			if (text != null)
			{
				if (text.equals(".help"))
				{
					this.printLine("Terminal - HELP");
					this.printLine("");
					this.printLine("Command:");
					this.printLine("1.> .help  - display this message");
					this.printLine("2.> .clear  - clear the terminal");
					this.printLine("3.> .n<number>  - write number to Port.\nNumber in hexadecimal, decimal or octal format!\nThe Numbers should be in range of 0 - 255!");
					this.printLine("Hint: Numbers can be separated by commas and will be\ntransmitted sequencially!");
					this.printLine("Example: .n0x44,0x88,0xFA,0xCD,0x00,255,0,128,077");
					this.printLine("");
					this.printLine("Take care of the \".\" in front of the commands!");
					this.printLine("Any other string will be transmitted over the selected\ncomport when you hit return!");
					this.printColoredLine(" ", Color.GRAY);					
				}
				else
				{
					if (text.equals(".clear"))
					{
						clearTerminal();
					}
					else
					{
						int datasize = 0;
						
                        if (text.trim().startsWith(".n"))
						{
							// A null result means a number failed to parse. In that case, or when
							// there is no port object, nothing is sent after the echo.
							signals = parseNumbers(text);
                        	if (signals != null && BootLoaderGlobals.serialPort != null)
                        	{
                        		// One ore more data elements:
                        		boolean errorNumberMax = false;
                        		boolean errorNumberMin = false;
                        		boolean errorNoComport = false;
                        		
                        		this.printText("TX:", Color.BLUE);
                                for (int signal : signals)
                                {
                                	// check that the signal array is within byte values:
                                    if (signal > 255)
                                    	errorNumberMax = true;
                                    if (signal < 0)
                                    	errorNumberMin = true;

                                    // Numbers outside 0 to 255 are still sent, only coloured
                                    // yellow and warned about after the loop. Each number is
                                    // written as one byte, then flushed.
                                    if (BootLoaderGlobals.serialPort.isOpen())
                                    {
                                        // The port state is checked for each number, so with a
                                        // closed port every number is printed red and none is
                                        // written.
                                        this.printText(" ->" + signal, signal >= 0 && signal <= 255 ? Color.GREEN : Color.YELLOW);

                                        BootLoaderGlobals.serialPort.writeByte(signal);
                                        BootLoaderGlobals.serialPort.flushOutput();
                                    }
                                    else
                                    {
                                        this.printText(" ->" + signal, Color.RED);
                                        errorNoComport = true;
                                    }
                                }
                                // Ends the TX line. Each warning below is shown at most once,
                                // however many numbers were out of range.
                                this.printLine("");
                                
                                if (errorNumberMax)
                                {
                                	this.printColoredLine("Warning: One or more numbers are greater than 255!\nCorrect Data Transmission can not be guaranteed.", Color.YELLOW);
                                }
                                if (errorNumberMin)
                                {
                                	this.printColoredLine("Warning: One or more numbers are negative!\nCorrect Data Transmission can not be guaranteed.", Color.YELLOW);
                                }
                        		if (errorNoComport)
                        		{
                                	this.printColoredLine("Error: Comport is not open!", Color.RED);                        			
                        		}
                            }
						}
						else
						{
							// normal mode, one line is passed to the comport:
							if (BootLoaderGlobals.serialPort != null && !(BootLoaderGlobals.serialPort.isOpen()))
							{
			                    // A port that exists but is closed brings up an error dialog. With
			                    // no port object at all, the else branch runs and its length check
			                    // sends nothing.
			                    BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("boot.error.portNotOpen"), BootLoaderGlobals.messages.getString("error.msgTitle"),
			                            223);
				            }
							else
							{
								inputLine = inputField.getText();
								datasize = inputLine.length();
								
								if ((datasize > 0) && (BootLoaderGlobals.serialPort != null))
								{
									// Send string message line over serial port:
									BootLoaderGlobals.serialPort.writeString(inputLine);
									BootLoaderGlobals.serialPort.flushOutput();
								}
							}
						}
					}					
				}
			}
			// The field is emptied after every Enter, whatever the outcome.
			inputField.setText("");
		}
		
	}
	
    private int[] parseNumbers(String text)
    {
        // There may be a hex/octal code have been entered. Split to get all numbers into array:
        int[] signals;
        
        // Drops the leading ".n" and splits on commas, then decodes each piece as it stands.
        // ".n0x44,077,12" gives 68, 63 and 12, while a space after a comma makes that piece fail.
        String[] stringsplit = text.trim().substring(2).split("\\,");
        
        // Transfer all numbers to signals array (convert Strings to Integer):
        signals = new int[stringsplit.length];
        for (int i = 0; i < stringsplit.length; i++)
        {
        	try
        	{
				// Integer.decode accepts decimal, hex with 0x or #, octal with a leading 0, and a
				// minus sign. The first bad piece aborts the whole list.
				signals[i] = Integer.decode(stringsplit[i]);
			}
			catch (NumberFormatException nfe)
			{
				BootLoaderGlobals.log.logErrorToStream(nfe, "Wrong Number Format in Terminal input!");
				printColoredLine("ERROR: WRONG NUMBER FORMAT!", Color.RED);
				return null;
			}
        }    			

        return signals;
    }


	protected final void updateLayout()
	{
		// Returns early if any of the parts has not been created yet.
		if (outputPane == null || inputField == null || viewPanel == null || inputPanel == null)
		{
			return;
		}
		try
		{
			// The view takes the output's preferred size plus room for the 18-pixel input row,
			// which overlaps the last 4 pixels of the text. With output 300 px high, the row sits
			// at y 296 and the view is 318 px tall.
			viewPanel.setPreferredSize(new Dimension(outputPane.getPreferredScrollableViewportSize().width, outputPane.getPreferredScrollableViewportSize().height+16));			
			viewPanel.setBounds(0,0,viewPanel.getPreferredSize().width, outputPane.getPreferredSize().height+18);
			outputPane.setBounds(0, 0, viewPanel.getWidth(), outputPane.getPreferredSize().height);
			inputField.setPreferredSize(new Dimension(outputPane.getPreferredSize().width + 36, inputField.getPreferredSize().height));
			inputPanel.setBounds(0, outputPane.getPreferredSize().height-4, viewPanel.getWidth()-18, 18);
			inputField.repaint();
			promptField.repaint();
			
			scrollPane.updateUI();
			scrollPane.getViewport().updateUI();
			
			// Scrolls the viewport down to the vertical scroll bar's maximum so the newest line
			// and the prompt stay in view.
			scrollPane.getViewport().setViewPosition(new Point(0, scrollPane.getVerticalScrollBar().getMaximum()));
			
		} catch (ArrayIndexOutOfBoundsException arx)
		{
			BootLoaderGlobals.log.showColored("ERROR WHILE UPDATING TERMINAL OUTPUT!", Color.RED);
			BootLoaderGlobals.log.logErrorToStream(arx, "ERROR WHILE UPDATING TERMINAL OUTPUT!");
		}
	}


	@Override
	public final void focusGained(FocusEvent fevent)
	{
		// Every registered focus source hands focus on here, so typing always goes to the prompt.
		inputField.requestFocus();
	}


	@Override
	public final void focusLost(FocusEvent fevent)
	{		
	}


	@Override
	public final void componentHidden(ComponentEvent cevent)
	{
	}


	@Override
	public final void componentMoved(ComponentEvent cevent)
	{
	}


	@Override
	public final void componentResized(ComponentEvent cevent)
	{
		// Resize events from the output pane are ignored. updateLayout itself causes them by
		// setting that pane's bounds, so reacting to them would start the layout again from inside
		// the layout.
		if (cevent.getSource() == this)
		{
			updateLayout();
		}
	}


	@Override
	public final void componentShown(ComponentEvent cevent)
	{
		updateLayout();		
	}


	@Override
	public final void adjustmentValueChanged(AdjustmentEvent aevent)
	{
		Object src = aevent.getSource();
		// Repaints the input row and the prompt when either scroll bar of this pane moves.
		if ((src == scrollPane.getHorizontalScrollBar()) || (src == scrollPane.getVerticalScrollBar()))
		{
			inputField.repaint();
			promptField.repaint();
		}
	}

	/**
	 * Moves the focus to the user input field on a click.
	 */
	@Override
	public final void mouseClicked(MouseEvent mevent)
	{
		inputField.requestFocus();
	}


	@Override
	public final void mouseEntered(MouseEvent mevent)
	{
	}


	@Override
	public final void mouseExited(MouseEvent mevent)
	{		
	}


	@Override
	public final void mousePressed(MouseEvent mevent)
	{
	}


	@Override
	public final void mouseReleased(MouseEvent mevent)
	{
	}

}
