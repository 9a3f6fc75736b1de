/*
 * Builds the exception log window around a new LogTextPane and keeps the window, the pane and the
 * logger together.
 */
package app.core;

import javax.swing.JTextPane;

public final class LogWindowHolder {
	public ExceptionDialog logWindow;
	public SystemLogger logger;
	
	public JTextPane textPane = new LogTextPane();
	
	public LogWindowHolder(SystemLogger pLogger)
	{
		logger = pLogger;
		logWindow = new ExceptionDialog(logger, textPane);		
	}
}
