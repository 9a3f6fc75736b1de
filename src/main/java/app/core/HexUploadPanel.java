/*
 * Swing panel that picks a serial port, keeps hex files grouped in named categories, and drives
 * the target through a BootController and the shared BootLoaderGlobals.serialPort. Categories live
 * in four parallel Vectors (names, hex names, hex files, remembered list selection), all indexed
 * by categoryIndex, which follows the category combo box. Every button sends its action command to
 * actionPerformed; port commands first open or switch the port, then replace the uploader and
 * toggle RTS before starting an upload, erase, connect or LED operation. Incoming characters
 * arrive through appendChar, which buffers them for a timer-driven flush and clears startPending
 * when the target answers 'P'. loadHexFile reads a file into the single shared IntelHexParser;
 * callers check its image for null before uploading.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Panel with the components for selecting the comport, managing hex files in categories and uploading them to the target. */
public final class HexUploadPanel extends BorderedPanel implements Notifiable, ActionListener, ItemListener, ListSelectionListener{
	private JPanel buttonPanel = new JPanel(); 
	private JPanel uploadPanel = new JPanel();
	private JPanel targetPanel = new JPanel();
	private JPanel indicatorColumn= new JPanel();
	private JPanel isOpenRow= new JPanel();
	private JPanel activeRow = new JPanel();
	private JPanel uploadControls = new JPanel();
	private JPanel hexButtonPanel = new JPanel(), hexListArea = new JPanel(), categoryArea = new JPanel(), categoryButtonPanel = new JPanel();	
	private JPanel sidePanel = new JPanel(), topRowPanel = new JPanel(), portBorderPanel = new JPanel(), uploadButtonPanel = new JPanel(), 
					uploadStartPanel = new JPanel(), devicePanel = new JPanel(), erasePanel = new JPanel(), resetPanel = new JPanel(), 
					uploadListPanel = new JPanel(), statusPanel = new JPanel(), spacerPanel = new JPanel(), holdInResetRowPanel = new JPanel();
	private ActionButton addHexButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.addHex"));
	private ActionButton removeHexButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.removeHex"));
	private ActionButton showHexButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.showHexData"));
	private ActionButton uploadButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.load"));
	private ActionButton uploadStartButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.load_start"));
	private ActionButton eraseButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.erase"));
	private ActionButton resetButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.reset"));
	private ActionButton startButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.start"));
	private ActionButton closeButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.close"));
	private ActionButton connectButton = new ActionButton(BootLoaderGlobals.messages.getString("mod.loader.connect"));
	private DefaultListModel portListModel = new DefaultListModel();
	private JList portList = new JList();
	/**
	 * Shows the hex file names of the current category only; setListData swaps in the matching
	 * inner Vector of hexNames whenever the category or its contents change.
	 */
	public JList hexFileList = new JList();
	private Border etchedBorder = BorderFactory.createEtchedBorder();
	private Border portBorder = BorderFactory.createTitledBorder(etchedBorder, BootLoaderGlobals.messages.getString("mod.loader.selPort"));
	private Border uploadBorder = BorderFactory.createTitledBorder(etchedBorder, BootLoaderGlobals.messages.getString("mod.loader.upload"));
	private Border addHexBorder = BorderFactory.createTitledBorder(etchedBorder, BootLoaderGlobals.messages.getString("mod.loader.addSelectHex"));
	private Border targetBorder= BorderFactory.createTitledBorder(etchedBorder, BootLoaderGlobals.messages.getString("mod.loader.targetControl"));
	private IconToggleButton isOpenLed= new IconToggleButton(false,BootLoaderGlobals.messages.getString("mod.loader.isOpen"),0);
	private IconToggleButton activeLed= new IconToggleButton(false, BootLoaderGlobals.messages.getString("mod.loader.active"),0);
	private ButtonGroup selectRadioGroup = new ButtonGroup();
	private ButtonGroup indicatorGroup = new ButtonGroup();
	private IconToggleButton holdInResetBox = new IconToggleButton(false,BootLoaderGlobals.messages.getString("mod.loader.holdInReset"),1);
	private JTextArea statusArea = new JTextArea("");
	public JFileChooser fileChooser = new JFileChooser();
	private HexFileFilter hexFileFilter = new HexFileFilter();
	
	/**
	 * Replaced wholesale by each refreshPortList call with whatever listPorts returns.
	 */
	private Vector portNames = new Vector();
	/**
	 * Category names. Position i here, in hexNames, hexFiles and categorySelectedIndices always
	 * describes the same category, because ADD_CAT appends to all four and REM_CAT removes the
	 * same index from all four.
	 */
	public Vector categories = new Vector();
	/**
	 * One Integer per category holding the last selected row of hexFileList, so switching back to
	 * a category restores its selection; new categories start at 0.
	 */
	public Vector categorySelectedIndices = new Vector();
	/**
	 * Vector of Vectors of display names; inner entry j names the File at the same position in
	 * hexFiles.
	 */
	public Vector hexNames = new Vector();
	/**
	 * Vector of Vectors of File objects, kept in step with hexNames so a list row index picks the
	 * right file.
	 */
	public Vector hexFiles = new Vector();
	/**
	 * Index of the current category into the four parallel Vectors; updated by itemStateChanged
	 * and used by every add, remove, show and upload branch.
	 */
	private int categoryIndex = 0;
	
	JScrollPane hexScrollPane;
	/**
	 * Value display with a "0x" prefix; its value and maximum are set from outside through
	 * setDisplayValue and setDisplayMaximum.
	 */
	private ValueBar segmentDisplay = new ValueBar("0x","",new Color(10,20,70),Color.BLACK,new Color(100,150,200), 
			   									   new Color(180,220,250),Color.WHITE); 
	/**
	 * Replaced with a fresh instance before every port operation; while its active flag is set,
	 * actionPerformed ignores all commands and appendChar stops logging characters.
	 */
	private BootController uploader = new BootController();
	/**
	 * Single parser shared by SHOW_HEX, UPLOAD and UPLOAD_START; loadHexFile overwrites its fields
	 * each time and sets image to null on any failure.
	 */
	IntelHexParser hexFile = new IntelHexParser();
	
	/**
	 * Set just before a start command waits for the target; appendChar clears it when a 'P'
	 * arrives, which ends the wait loop early.
	 */
	private boolean startPending = false;
	/**
	 * Set only by UPLOAD_START so that autostartAfterUpload sends the start command once; UPLOAD
	 * and autostartAfterUpload itself clear it.
	 */
	private boolean autostartPending = false;
			
	public JComboBox categoryCombo = new JComboBox();
	private JButton addCategoryButton = new JButton("[+]");
	private JButton removeCategoryButton = new JButton("[-]");
	
	/**
	 * Started after a hex file is added, so the newly selected last row is brought into view by
	 * ScrollToEndAction.
	 */
	Timer scrollToEndTimer = new Timer(150, new ScrollToEndAction(this));
	/**
	 * Characters collected by appendChar; while busy is true appendChar waits in 50 ms steps
	 * before appending.
	 */
	StringBuffer logBuffer = new StringBuffer();
	boolean busy = false;
	/**
	 * Started or restarted by appendChar every 100 ms window so buffered output is flushed by
	 * FlushLogAction in batches instead of per character.
	 */
	Timer refreshTimer = new Timer(100, new FlushLogAction(this));
	
	/**This Method creates the upload panel and its components */
	public HexUploadPanel(){
		// Opens the chooser in the directory remembered from the last successful ADD_HEX.
		fileChooser.setCurrentDirectory(new File(BootLoaderGlobals.lastDirectory));
    	fileChooser.setSize(new Dimension(600,580));
    	fileChooser.setSize(600,580);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	// Only the hex filter is offered: the accept-all filter is disabled and the hex filter
    	// preselected.
    	fileChooser.addChoosableFileFilter(this.hexFileFilter);
    	fileChooser.setAcceptAllFileFilterUsed(false);
    	fileChooser.setFileFilter(this.hexFileFilter);
    	
		// Every control routes to actionPerformed; the action commands set below are the only
		// thing that tells the branches apart.
		addHexButton.addActionListener(this);
    	showHexButton.addActionListener(this);
		removeHexButton.addActionListener(this);
		uploadButton.addActionListener(this);
		uploadStartButton.addActionListener(this);
		eraseButton.addActionListener(this); 
		holdInResetBox.addActionListener(this);
		resetButton.addActionListener(this);
		startButton.addActionListener(this);
		addCategoryButton.addActionListener(this);
		removeCategoryButton.addActionListener(this);
		connectButton.addActionListener(this);
		closeButton.addActionListener(this);
		
		addHexButton.setActionCommand("ADD_HEX");
		showHexButton.setActionCommand("SHOW_HEX");
		removeHexButton.setActionCommand("REM_HEX");
		uploadButton.setActionCommand("UPLOAD");
		uploadStartButton.setActionCommand("UPLOAD_START");
		eraseButton.setActionCommand("ERASE");
		holdInResetBox.setActionCommand("HOLDINRESET");
		resetButton.setActionCommand("RESET");
		startButton.setActionCommand("START");
		addCategoryButton.setActionCommand("ADD_CAT");
		removeCategoryButton.setActionCommand("REM_CAT");
		connectButton.setActionCommand("CONNECT");
		closeButton.setActionCommand("CLOSE");
				
		addHexButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.addHex"));
		removeHexButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.removeHex"));
		showHexButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.showHexData"));
		uploadButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.load"));
		uploadStartButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.load_start"));
		eraseButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.erase"));
		resetButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.reset"));
		startButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.start"));
		closeButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.close"));
		connectButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.connect"));
		holdInResetBox.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.holdInReset"));
		addCategoryButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.addCat"));
		removeCategoryButton.setToolTipText(BootLoaderGlobals.messages.getString("mod.loader.tooltips.remCat"));

		this.refreshPortList();
		
		JScrollPane scrollPane = new JScrollPane(portList, 
		ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setPreferredSize(new Dimension(170,70));
		scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		
		// Reselects the last successfully opened port if it is still listed, scrolling it into
		// view.
		this.refreshPortList();
		if(BootLoaderGlobals.defaultPort != null) this.portList.setSelectedValue(BootLoaderGlobals.defaultPort,true);
		
		hexScrollPane = new JScrollPane(hexFileList, 
		ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// Keeps categorySelectedIndices in step with the user's row choice through valueChanged.
		hexFileList.addListSelectionListener(this);
		
		hexScrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		hexScrollPane.setAutoscrolls(true);
		hexScrollPane.getViewport().setAutoscrolls(true);
				
		isOpenLed.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		activeLed.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		indicatorColumn.setLayout(new FlowLayout(FlowLayout.LEFT));
		indicatorColumn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		isOpenRow.setLayout(new FlowLayout(FlowLayout.LEFT));
		isOpenRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		activeRow.setLayout(new FlowLayout(FlowLayout.LEFT));
		activeRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		isOpenRow.setPreferredSize(new Dimension(125,18));
		isOpenRow.add(isOpenLed);
		activeRow.setPreferredSize(new Dimension(125,18));
		activeRow.add(activeLed);

		// The two LEDs are indicators only: not focusable, and their state is set solely by
		// setActive, onPortOpened and onPortClosed.
		this.isOpenLed.setFocusable(false);
		this.isOpenLed.release();
		this.activeLed.setFocusable(false);
		this.activeLed.release();
		
		// Replaces the FlowLayout set above so the open and active rows stack vertically.
		indicatorColumn.setLayout(new BoxLayout(indicatorColumn, BoxLayout.Y_AXIS));
		indicatorColumn.add(isOpenRow);
		indicatorColumn.add(activeRow);
		
		topRowPanel.setLayout(new BoxLayout(topRowPanel, BoxLayout.X_AXIS));
		topRowPanel.add(indicatorColumn);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(this.connectButton);
		buttonPanel.add(this.closeButton);
		topRowPanel.add(this.buttonPanel);
		
		portBorderPanel.setBorder(portBorder);
		portBorderPanel.setLayout(new BoxLayout(portBorderPanel, BoxLayout.Y_AXIS));
		portBorderPanel.add(scrollPane);
		portBorderPanel.add(topRowPanel);
		portBorderPanel.setPreferredSize(new Dimension(300, 40));
		
		this.segmentDisplay.numberBase = 1;
		// Pads the shown value to at least four digits; updateSize then resizes the bar to fit.
		this.segmentDisplay.minDigits = 4;
		this.segmentDisplay.setValue(0);
		this.segmentDisplay.updateSize();
		
		devicePanel.setPreferredSize(new Dimension(205, 30));
		devicePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		devicePanel.add(this.segmentDisplay);
		this.uploadControls.add(devicePanel);
		
		this.uploadControls.setLayout(new BoxLayout(uploadControls, BoxLayout.Y_AXIS));

		uploadButtonPanel.setPreferredSize(new Dimension(205, 38));
		uploadButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		uploadButtonPanel.add(this.uploadButton);
		this.uploadControls.add(uploadButtonPanel);

		uploadStartPanel.setPreferredSize(new Dimension(205, 38));
		uploadStartPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		uploadStartPanel.add(this.uploadStartButton);
		this.uploadControls.add(uploadStartPanel);
		
		erasePanel.setPreferredSize(new Dimension(205, 38));
		erasePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		erasePanel.add(this.eraseButton);
		this.uploadControls.add(erasePanel);
				
		spacerPanel.setPreferredSize(new Dimension(20, 5));
		spacerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.uploadControls.add(spacerPanel);
		
		this.resetPanel.setPreferredSize(new Dimension(205, 100));
		this.resetPanel.setBorder(this.targetBorder);
		this.resetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		holdInResetRowPanel.setPreferredSize(new Dimension(180, 30));
		holdInResetRowPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		holdInResetBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		holdInResetRowPanel.add(this.holdInResetBox);
		this.resetPanel.add(holdInResetRowPanel);
						
		this.resetPanel.add(this.resetButton);
		this.resetPanel.add(this.startButton);
		this.uploadControls.add(this.resetPanel);
		
		this.statusPanel.setPreferredSize(new Dimension(212, 100));
		this.statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		statusPanel.add(new JLabel(BootLoaderGlobals.messages.getString("mod.loader.uploadStatus")));
		statusPanel.add(statusArea);
		statusArea.setPreferredSize(new Dimension(212, 80));
		statusArea.setEditable(false);
		statusArea.setBorder(DefaultTheme.textAreaBorder);
		statusArea.setBackground(Color.BLACK);
		statusArea.setForeground(Color.WHITE);
		
		this.uploadControls.add(this.statusPanel);		
		
		this.uploadPanel.setLayout(new BorderLayout());
		this.uploadPanel.add(this.uploadControls,BorderLayout.CENTER);
		
		this.hexButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.hexButtonPanel.add(this.addHexButton);
		this.hexButtonPanel.add(this.removeHexButton);
		this.hexButtonPanel.add(this.showHexButton);
		
		this.hexListArea.setLayout(new BorderLayout());
		this.hexListArea.setPreferredSize(new Dimension(300,120));
		
		this.categoryCombo.addItemListener(this);
		this.categoryCombo.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		this.addCategoryButton.setPreferredSize(new Dimension(60,24));
		this.removeCategoryButton.setPreferredSize(new Dimension(60,24));
		this.categoryButtonPanel.setLayout(new FlowLayout());
		this.categoryButtonPanel.add(this.addCategoryButton);
		this.categoryButtonPanel.add(this.removeCategoryButton);
		
		this.categoryArea.setLayout(new BorderLayout());
		this.categoryArea.add(this.categoryButtonPanel, BorderLayout.EAST);
		this.categoryArea.add(this.categoryCombo, BorderLayout.CENTER);
		
		this.hexListArea.add(this.categoryArea, BorderLayout.NORTH);
		this.hexListArea.add(this.hexScrollPane,BorderLayout.CENTER);
		this.hexListArea.add(this.hexButtonPanel,BorderLayout.SOUTH);		
		
		// The hex list area fills the whole target panel, growing in both directions.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		this.targetPanel.setLayout(gbl);
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 2;
		gc.weighty = 2;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gbl.setConstraints(hexListArea, gc);
		targetPanel.add(hexListArea);	
		
		this.uploadPanel.setBorder(this.uploadBorder);
		this.targetPanel.setBorder(this.addHexBorder);

		// Main grid: the port panel sits top left, the upload panel takes the rest of the first
		// row and all remaining rows (REMAINDER in both directions), and the target panel is
		// placed at column 0, row 1, below the port panel. The same constraint object is reused,
		// so each field change carries over to later components.
		GridBagLayout gbl1 = new GridBagLayout();
		GridBagConstraints gc1= new GridBagConstraints();
		this.setLayout(gbl1);		
		gc1.fill = GridBagConstraints.BOTH;		
		gc1.weightx = 1;		
		gc1.gridwidth = 1;
		gc1.gridheight = 1;		
		gc1.weightx = 1;
		gc1.weighty = 1;
		gbl1.setConstraints(portBorderPanel, gc1);
		this.add(portBorderPanel);				
		
		gc1.gridwidth = GridBagConstraints.REMAINDER;
		gc1.gridheight = GridBagConstraints.REMAINDER;
		gbl1.setConstraints(uploadPanel, gc1);
		this.add(uploadPanel);
		
		gc1.gridx = 0;
		gc1.gridy = 1;
		gc1.gridheight = GridBagConstraints.REMAINDER;
		gc1.gridwidth = 1;
		gbl1.setConstraints(targetPanel, gc1);
		this.add(targetPanel);
		
		// Registers this panel with the shared serial port so its Notifiable callbacks can reach
		// it.
		BootLoaderGlobals.serialPort.addListener(this);
	
		// The activity LED starts off until setActive(true) is called by an upload or erase.
		activeLed.setSelected(false); 
		activeLed.updateUI();
	}
	public final void setDisplayValue(int v){
		this.segmentDisplay.setValue(v);
	}
	/**
	 * Sets the upper bound of the value display; it does not change the current value.
	 */
	public final void setDisplayMaximum(int maximum) { this.segmentDisplay.maxValue = maximum; }
	
	/**This method handles the actions for GUI components in the upload panel. Each command is written to a log and the appropriate functions
	 *  are executed. */
	public final void actionPerformed(ActionEvent e) {
		// Every command is logged before the busy check, so ignored clicks still appear in the
		// log.
		BootLoaderGlobals.log.appendMessage("RP6Main.actionPerformed: "+e.getActionCommand(),true);
		
		if(this.uploader.active) return; // Do nothing if an operation (Erase / upload e.t.c) is active

		if( e.getActionCommand().equals("ADD_CAT")){
			String s;
			String addMessage = BootLoaderGlobals.messages.getString("mod.loader.dialog.addCat"); 
			String title = BootLoaderGlobals.messages.getString("mod.loader.dialog.addCatTitle");
			String msg = addMessage;
			Object[] options = {BootLoaderGlobals.messages.getString("dialog.ok"), BootLoaderGlobals.messages.getString("dialog.cancel")};
		
			// A custom option pane is built instead of showInputDialog so the OK and Cancel labels
			// come from the message bundle.
			JOptionPane op = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			op.setWantsInput(true);
			op.setSelectionValues(null);
			op.setOptions(options);
			op.setInitialValue(options[0]);
			// create the dialog and wait
			JDialog dialog = op.createDialog(BootLoaderGlobals.parentFrame, title);
			// The dialog from createDialog is modal, so this call blocks until the user closes it
			// and the input can be read afterwards.
			dialog.setVisible(true);
			// on close the input value is retrieved
			s = (String)op.getInputValue();
			// Any choice other than the localized OK, including closing the window, discards the
			// input; OK with only blanks is treated the same way.
			if( !options[0].equals(op.getValue()))
			{
				s = null;
			}
			else if( s.trim().equals("")){
				s = null;						
			}
			
			BootLoaderGlobals.log.showColored(title+" ||| "+msg+" => "+s, Color.BLUE);
			BootLoaderGlobals.log.flushToFile();
			
			if(s != null){ // only if the user clicks on OK and enters a value a new category will be added
				// While no category exists the combo may hold a placeholder item; removing it
				// first keeps combo index equal to category index, e.g. placeholder removed, then
				// "Tests" added at index 0 in both.
				if( this.categories.size() == 0 ){ // removes the placeholder entry if there is no category yet
					if(this.categoryCombo.getItemCount() > 0 ) this.categoryCombo.removeItemAt(0);

				}				
				// The combo item is added before the hex Vectors, so a selection event fired by
				// addItem can run while hexNames is still one entry short; itemStateChanged guards
				// against that.
				this.categories.add(s);
				this.categoryCombo.addItem(s);
				this.hexNames.add(new Vector()); // hex file names of the new category
				this.hexFiles.add(new Vector()); // hex files
				this.categorySelectedIndices.add(Integer.valueOf(0));
			}
		}
		else if ( e.getActionCommand().equals("REM_CAT")){
			if( this.categories.size() > 0 && this.categoryCombo.getItemCount() > 0){

				int n = 0;
				String removeMessagePart1 = BootLoaderGlobals.messages.getString("mod.loader.dialog.removeCat1"); 
				String removeMessagePart2 = BootLoaderGlobals.messages.getString("mod.loader.dialog.removeCat2"); 
				String title = BootLoaderGlobals.messages.getString("mod.loader.dialog.removeCatTitle");
				// The confirmation names the category at categoryIndex, which is the one removed
				// below.
				String msg = removeMessagePart1+(String)this.categories.get(this.categoryIndex)+removeMessagePart2;
				Object[] options = {BootLoaderGlobals.messages.getString("dialog.yes"), BootLoaderGlobals.messages.getString("dialog.no")};
			
				n = JOptionPane.showOptionDialog(
				  BootLoaderGlobals.parentFrame,
				  msg,
				  title,
				  JOptionPane.YES_NO_OPTION,
				  JOptionPane.QUESTION_MESSAGE,
				  null,
				  options,
				  options[1]);
			
			BootLoaderGlobals.log.appendMessage(title+" ||| "+msg+" => "+(n == JOptionPane.YES_OPTION ? "yes!":"no!"), false);
			BootLoaderGlobals.log.flushToFile();
			if(n == JOptionPane.YES_OPTION){
				
				// The default category falls back to 0 when the removed one was the default, and
				// moves up one when a category before it is removed.
				if(BootLoaderGlobals.defaultCategory == this.categoryIndex) BootLoaderGlobals.defaultCategory = 0; // reset default category
				else if(BootLoaderGlobals.defaultCategory > this.categoryIndex) BootLoaderGlobals.defaultCategory--;
				
				// The vectors shrink before the combo item is removed, so the selection change
				// that removeItemAt may fire sees the new sizes. Example: categories A, B, C with
				// default 2 (C); removing A (index 0) moves the default to 1, which is still C.
				this.categorySelectedIndices.remove(this.categoryIndex);
				this.hexNames.remove(this.categoryIndex);
				this.hexFiles.remove(this.categoryIndex);
				this.categories.remove(this.categoryIndex); 
				this.categoryCombo.removeItemAt(this.categoryIndex);
			}
			}
		}
		
		else if(e.getActionCommand().equals("ADD_HEX")){

			// Reapplies the current look and feel to the chooser before showing it.
			SwingUtilities.updateComponentTreeUI(this.fileChooser);

			int returnVal = this.fileChooser.showOpenDialog(this);
			File f = null;
			if (returnVal != JFileChooser.CANCEL_OPTION) {
				// Remembers the folder for the next time the chooser is opened.
				BootLoaderGlobals.lastDirectory = this.fileChooser.getSelectedFile().getParent();
				f = this.fileChooser.getSelectedFile();
			}
			if(f != null) {
				File hexFile = new File( f.getAbsolutePath());
				// Without a category there is no inner Vector to add to, so the chosen file is
				// dropped and an error shown.
				if( this.hexFiles.size()==0){ // there has to be one category
					BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("mod.loader.dialog.addCatFirst"),
							BootLoaderGlobals.messages.getString("error.msgTitle"), 23);
					return;
				}
				((Vector)this.hexNames.get(this.categoryIndex)).add(hexFile.getName() );
				((Vector)this.hexFiles.get(this.categoryIndex)).add(hexFile);
				// Refreshes the list and selects the new last row; e.g. with three files already
				// listed the new one lands at index 3.
				this.hexFileList.setListData((Vector)this.hexNames.get(this.categoryIndex));
				this.hexFileList.setSelectedIndex(((Vector)this.hexFiles.get(this.categoryIndex)).size()-1);
				scrollToEndTimer.start();
			}
		} else if ( e.getActionCommand().equals("REM_HEX"))
		{
			// Both removals use the same selected index, read before setListData resets the list,
			// so names and files stay aligned.
			if( !this.hexFileList.isSelectionEmpty() )
			{
				((Vector)this.hexNames.get(this.categoryIndex)).remove(this.hexFileList.getSelectedIndex());				
				((Vector)this.hexFiles.get(this.categoryIndex)).remove(this.hexFileList.getSelectedIndex());
				this.hexFileList.setListData((Vector)this.hexNames.get(this.categoryIndex));
			}
		}
		else if(e.getActionCommand().equals("SHOW_HEX")){
			if(!this.hexFileList.isSelectionEmpty()){
				// Parses the selected file into the shared parser and then shows the hex view tab.
				loadHexFile((File)(((Vector)this.hexFiles.get(this.categoryIndex)).elementAt(this.hexFileList.getSelectedIndex())));
				BootLoaderGlobals.parentFrame.tabbedPane.setSelectedComponent(BootLoaderGlobals.hexViewPanel);
			}else {
				BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("mod.loader.dialog.errSelectHexFile"), 
						BootLoaderGlobals.messages.getString("error.msgTitle"),11);
			}
			
		}
		else if(e.getActionCommand().equals("CLOSE")){
			// Disables the LED menu before closing, since LED commands need an open port.
			BootLoaderGlobals.parentFrame.setLedMenuEnabled(false);
			BootLoaderGlobals.serialPort.closePort();
			this.setStatus("Port closed.");
			
		}
		else if(e.getActionCommand().equals("REFRESH")){
			// Re-reads the available ports into the list.
			this.refreshPortList();
			
		}
		else{ // all other buttons listed below are assumed being related to the comport
		
			// Any remaining command needs an open port, so the selected port is opened first if
			// none is open.
			if( !BootLoaderGlobals.serialPort.isOpen()){	
				
				this.selectPort();												
			}
			if(BootLoaderGlobals.serialPort.isOpen()){
				try {
					
					// An open port that differs from the list selection is closed and the selected
					// one opened, with 100 ms pauses around the switch; if the new port cannot be
					// opened the command is abandoned.
					if( BootLoaderGlobals.serialPort.getPortName()!=null && !BootLoaderGlobals.serialPort.getPortName().equals(portList.getSelectedValue())){
						
						BootLoaderGlobals.serialPort.closePort();

						try{
							Thread.sleep(100);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						this.selectPort();

						try{
							Thread.sleep(100);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						
						if( !BootLoaderGlobals.serialPort.isOpen() ) return; // chances are now that we couldnt open the newly selected comport because
																// it was not present in the system. Now we want to exit here
						
						
					}
					
				} catch (Exception ex3) {
					// Port errors are logged only; the command below still runs on whatever port
					// is open.
					BootLoaderGlobals.log.logException(ex3,"COMPORT ERROR");
				}
				
				if( e.getActionCommand().equals("UPLOAD")) {
														
					if(!this.hexFileList.isSelectionEmpty())
					{
					
						// The upload goes ahead only if parsing produced an image; loadHexFile has
						// already shown an error otherwise.
						this.loadHexFile((File)(((Vector)this.hexFiles.get(this.categoryIndex)).elementAt(this.hexFileList.getSelectedIndex())));
						if(this.hexFile.image != null){
  													
							// The old controller is detached from the shared port before a new one
							// is wired to this panel and the port, so only the current controller
							// is involved in the transfer.
							BootLoaderGlobals.serialPort.removeListener(uploader);
							this.uploader = new BootController();							
							this.uploader.addListener(this);
							this.uploader.setPort(BootLoaderGlobals.serialPort);
						
							
							try{
								Thread.sleep(100);
							}catch(Exception ex){
								ex.printStackTrace();
							}
	
							this.setActive(true);
							uploader.startUpload(hexFile.image);
							// Clears any earlier autostart request so a plain upload never starts
							// the program afterwards.
							autostartPending = false;
						}
										
					}
					else
					{
						BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("mod.loader.dialog.errSelectHexFile"), 
								BootLoaderGlobals.messages.getString("error.msgTitle"), 12);
					}
				
				}
				// Starts a new if chain rather than continuing the one above, but each command
				// string still matches at most one branch.
				if( e.getActionCommand().equals("UPLOAD_START")) {  					
					if(!this.hexFileList.isSelectionEmpty())
					{					
						this.loadHexFile((File)(((Vector)this.hexFiles.get(this.categoryIndex)).elementAt(this.hexFileList.getSelectedIndex())));
						if(this.hexFile.image != null){
							BootLoaderGlobals.serialPort.removeListener(uploader);
							this.uploader = new BootController();
							
							this.uploader.addListener(this);
							this.uploader.setPort(BootLoaderGlobals.serialPort);
							this.setActive(true);
							uploader.startUpload(hexFile.image);
							// Marks the upload for autostartAfterUpload, which then sends the
							// start command.
							autostartPending = true;
						}
										
					}
					else
					{
						BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("mod.loader.dialog.errSelectHexFile"), 
								BootLoaderGlobals.messages.getString("error.msgTitle"), 12);
					}
				}
				else if( e.getActionCommand().equals("ERASE")) {
					
					// Erase follows the same controller swap as uploads and waits 150 ms before
					// starting.
					BootLoaderGlobals.serialPort.removeListener(uploader);

					this.uploader = new BootController();
				
					
					this.uploader.addListener(this);
					this.uploader.setPort(BootLoaderGlobals.serialPort);
					
					this.setActive(true);
					
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					uploader.startErase();
				}
				else if( e.getActionCommand().equals("HOLDINRESET")) {
					
					// Selected: RTS goes false, true, false, true, ending high, so at least one
					// rising edge is produced. Deselected: RTS is dropped.
					if(this.holdInResetBox.isSelected()){
						BootLoaderGlobals.serialPort.setRts(false);
						BootLoaderGlobals.serialPort.setRts(true); // guarantee that an edge occurs
						BootLoaderGlobals.serialPort.setRts(false);
						BootLoaderGlobals.serialPort.setRts(true);
					}else{
						BootLoaderGlobals.serialPort.setRts(false);
					}

				}
				else if( e.getActionCommand().equals("RESET")) {
					// A short RTS pulse, high then low.
					BootLoaderGlobals.serialPort.setRts(true);
					BootLoaderGlobals.serialPort.setRts(false);
				}
				else if( e.getActionCommand().equals("START")) {
					// With DTR set, the hold-in-reset box is cleared, RTS dropped and a 'P'
					// awaited; without DTR, startPending stays as it was and "s" is sent at once.
					if(BootLoaderGlobals.serialPort.isDtr()){
						this.holdInResetBox.setSelected(false);
						BootLoaderGlobals.serialPort.setRts(false);
						this.startPending = true;
					}
					
					
					try{
						// loopCnt breaks the wait after the eleventh 100 ms sleep, about 1.1 s in
						// all; startPending can only be cleared meanwhile by appendChar running on
						// another thread.
						int loopCnt = 0;
						
						// wait up to about one second for the target to answer with 'P'
						while( this.startPending ){ Thread.sleep(100); 
						if(++loopCnt > 10) break;
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
					// The start character is written whether or not the 'P' arrived, and flushed
					// so it leaves immediately.
					BootLoaderGlobals.serialPort.writeString("s");
					
					BootLoaderGlobals.serialPort.flushOutput();
				}	
				else if( e.getActionCommand().equals("CONNECT")) {
					// Connect: new controller, 150 ms pause, RTS pulse, then 250 ms before
					// startConnect so the target has time after the pulse.
					BootLoaderGlobals.serialPort.removeListener(uploader);
					this.uploader = new BootController();
					
					
					this.uploader.addListener(this);
					this.uploader.setPort(BootLoaderGlobals.serialPort);
					
				
					
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					BootLoaderGlobals.serialPort.setRts(true); // Pin auf Plus bringen um Reset zu erzeugen
					BootLoaderGlobals.serialPort.setRts(false);	 // wieder auf Masse bringen
					
					
					try{
						Thread.sleep(250);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					uploader.startConnect();
				}
				else if( e.getActionCommand().equals("OPEN")) {
					// Like CONNECT but stops after the RTS pulse without starting any controller
					// operation.
					BootLoaderGlobals.serialPort.removeListener(uploader);
					this.uploader = new BootController();
					
					this.uploader.addListener(this);
					this.uploader.setPort(BootLoaderGlobals.serialPort);
				
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					BootLoaderGlobals.serialPort.setRts(true); // Pin auf Plus bringen um Reset zu erzeugen
					BootLoaderGlobals.serialPort.setRts(false);	 // wieder auf Masse bringen
					
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}

				else if( e.getActionCommand().equals("ENABLE_LEDS")) {
					// Same reset sequence as CONNECT, then the controller is told to switch the
					// LEDs on.
					BootLoaderGlobals.serialPort.removeListener(uploader);
					this.uploader = new BootController();
					
					this.uploader.addListener(this);
					this.uploader.setPort(BootLoaderGlobals.serialPort);
				
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					BootLoaderGlobals.serialPort.setRts(true); // Pin auf Plus bringen um Reset zu erzeugen
					BootLoaderGlobals.serialPort.setRts(false);	 // wieder auf Masse bringen
					
					
					try{
						Thread.sleep(250);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					uploader.startLedSetting(true);
				}
				else if( e.getActionCommand().equals("DISABLE_LEDS")) {
					// Same reset sequence as CONNECT, then the controller is told to switch the
					// LEDs off.
					BootLoaderGlobals.serialPort.removeListener(uploader);
					this.uploader = new BootController();
					
					this.uploader.addListener(this);
					this.uploader.setPort(BootLoaderGlobals.serialPort);
				
					
					try{
						Thread.sleep(150);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					BootLoaderGlobals.serialPort.setRts(true); // Pin auf Plus bringen um Reset zu erzeugen
					BootLoaderGlobals.serialPort.setRts(false);	 // wieder auf Masse bringen
					
					try{
						Thread.sleep(250);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					uploader.startLedSetting(false);
				}
			}
		
		}

	}
	
	/**
	 * Drives the activity LED only; it does not change uploader state.
	 */
	public final void setActive(boolean active){
		activeLed.setSelected(active); 
		activeLed.updateUI();
	}

	private void loadHexFile(File file){

			// Remembers the current row for this category and makes it the default category before
			// reading the file.
			if( this.hexFileList.getSelectedIndex() != -1 ){
				this.categorySelectedIndices.set(this.categoryIndex, Integer.valueOf(this.hexFileList.getSelectedIndex()));				
			}
		
			if( this.categoryCombo.getSelectedIndex() != -1){
				BootLoaderGlobals.defaultCategory = this.categoryIndex; // select category as next default one
			}
		
		try{
			String absolutePath = file.getAbsolutePath();
			File hexSource = new File(absolutePath);
			// A missing file is turned into FileNotFoundException so the catch below clears image
			// and names the file in the error dialog.
			if( !hexSource.exists() ){
				throw new FileNotFoundException();
			}
			hexFile.fileName = hexSource.getPath();
			hexFile.content = new StringBuffer();
			Vector lines = new Vector();
			int lineIndex = 0;
			try{
				FileReader reader = new FileReader(hexFile.fileName);
				LineNumberReader lineReader = new LineNumberReader(reader);
				boolean done = false;
				// the terminating null is stored in the line list as well
				while( !done ){
					String line = lineReader.readLine();
					lines.add(lineIndex, line);
					if( line == null ){
						done = true;
					}else{
						hexFile.content.append(line);
					}
					hexFile.content.append("\n");
					lineIndex++;
				}
				reader.close();
			}catch(IOException ex){
				// A read error is only printed; parsing then runs on the lines read so far.
				ex.printStackTrace();
			}
			try{
				hexFile.parseLines(lines);
			}catch(Exception ex){
				try{
					// After a parse failure the method pauses 500 ms and rethrows, so the outer
					// catch clears image and shows the wrong-format dialog.
					Thread.sleep(500);
				}catch(Exception ex2){
					ex2.printStackTrace();
				}
				throw ex;
			}
			if(hexFile.image != null){
				// Links the parsed image to its source file.
				hexFile.image.file = hexSource;
			}
		}
		catch( FileNotFoundException ex)
		{
			hexFile.image = null;
			BootLoaderGlobals.showErrorDialog( BootLoaderGlobals.messages.getString("error.fileNotFound")+file.getName()+")", 
					BootLoaderGlobals.messages.getString("error.msgTitle"), 13);
		}
		catch(Exception ex) {
			hexFile.image = null;
			BootLoaderGlobals.log.logErrorToStream(ex, "WRONG HEX FORMAT ERROR");
			String message = BootLoaderGlobals.messages.getString("mod.loader.dialog.errWrongHexFormat") + file.getName()+")";
			BootLoaderGlobals.showErrorDialog(message, BootLoaderGlobals.messages.getString("error.msgTitle"), 14);
		}
		
	}
	
	/**This method is used to open the selected comport to the GUI. */
	private void selectPort(){
		if(portList.getSelectedValue() != null) {
			// On success the port name becomes the default for the next start; on failure the
			// default is cleared so it will not be preselected.
			BootLoaderGlobals.serialPort.openPort(portList.getSelectedValue().toString(),7);
			if(BootLoaderGlobals.serialPort.isOpen()){
				BootLoaderGlobals.defaultPort = portList.getSelectedValue().toString(); 
			}else BootLoaderGlobals.defaultPort = null; 
		}
		else BootLoaderGlobals.showErrorDialog(BootLoaderGlobals.messages.getString("mod.loader.dialog.errSelectPort"), 
				BootLoaderGlobals.messages.getString("error.msgTitle"), 15);
		
	}
	
	/**This method is used to refresh the available comports */
	private void refreshPortList(){
		// Does nothing when no serial port object exists yet, leaving the list as it was.
		if(BootLoaderGlobals.serialPort != null){
			portNames = BootLoaderGlobals.serialPort.listPorts();			
			portList.setListData(portNames);
		}
	}
	
	/**This method is called if the comport is closed */
	public final void onPortClosed(){
		// Port refresh is enabled only while the port is closed; onPortOpened disables it again.
		BootLoaderGlobals.parentFrame.refreshItem.setEnabled(true);
		this.statusArea.setText("Comport closed!");
		this.statusArea.repaint();
		this.isOpenLed.setSelected(false);
		this.isOpenLed.updateUI();
	}
	/**This method is called if the comport is opened */
	public final void onPortOpened(){
		BootLoaderGlobals.parentFrame.refreshItem.setEnabled(false);
		this.isOpenLed.setSelected(true);
		this.isOpenLed.updateUI();
	}	
	/** This method is used to append a new character in the Log textfield */
	public final synchronized void appendChar(char c){
	
		// Characters are logged only while no operation is active; output during an upload or
		// erase is not buffered.
		if( !this.uploader.active ) {
			
			while( this.busy){ try { Thread.sleep(50); } catch (Exception ex){ } } 
			
			// Control characters below 9 are shown as a white square instead of being appended
			// raw; tab and above pass through unchanged.
			if( c < 9 ){
				while(this.busy){ try { Thread.sleep(50); } catch (Exception ex){ } } 
				this.logBuffer.append('\u25a1');
			}else{
				while(this.busy){ try { Thread.sleep(50); } catch (Exception ex){ } } 
				this.logBuffer.append(c);	
			}
		}
		// During an active operation each character restarts the timer, postponing the flush while
		// data keeps arriving.
		if( this.refreshTimer.isRunning() && this.uploader.active ){
			this.refreshTimer.restart();
		}
		if( !this.refreshTimer.isRunning() ){
			this.refreshTimer.start();
		}				
					
		// A 'P' ends the wait loop in START and autostartAfterUpload.
		if(this.startPending && c == 'P'){
			this.startPending = false;
		}
	}	
	
	public final void itemStateChanged(ItemEvent e){
		if( e.getSource().equals(this.categoryCombo) ){
			// Allows selectedIndex equal to hexNames.size() through, and the inner check then
			// skips the list update when the category's vectors do not exist yet.
			if( this.hexNames.size() > 0 && 
				this.hexNames.size() >= this.categoryCombo.getSelectedIndex()){
				
				this.categoryIndex = this.categoryCombo.getSelectedIndex();
				
				if (this.categoryIndex < this.hexNames.size()){
					this.hexFileList.setListData((Vector)this.hexNames.get(this.categoryIndex)); // update hex file list to currently selected category			
					// Restores the row last selected in this category, so switching categories
					// does not lose the user's choice.
					this.hexFileList.setSelectedIndex( ((Integer)this.categorySelectedIndices.get(this.categoryIndex)).intValue() );
				}
			}
		}
	}
	public final void valueChanged(ListSelectionEvent e){
		if( this.hexFileList.getSelectedIndex() != -1 ){
			// Ignores events that clear the selection, so a category keeps its last real choice.
			this.categorySelectedIndices.set(this.categoryIndex, Integer.valueOf(this.hexFileList.getSelectedIndex()));
		}		
	}
	
	public final void autostartAfterUpload(){
		// Does nothing unless UPLOAD_START asked for it; the 550 ms pause comes before the same
		// DTR check and 'P' wait as START.
		if(autostartPending){
			try{
				Thread.sleep(550);
			}catch(InterruptedException ex){
			}
			if(BootLoaderGlobals.serialPort.isDtr()){
				this.holdInResetBox.setSelected(false);
				BootLoaderGlobals.serialPort.setRts(false);
				this.startPending = true;
			}
			
			try{
				int loopCnt = 0;
				
				// wait up to about one second for the target to answer with 'P'
				while( this.startPending ){ Thread.sleep(100); 
				if(++loopCnt > 10) break;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			BootLoaderGlobals.log.appendMessage("Autostart after upload...",false);
			BootLoaderGlobals.serialPort.writeString("s");
			BootLoaderGlobals.serialPort.flushOutput();
			// Clears the request so a later call does not start the program again.
			autostartPending = false;
		}		
	}
	
	/**
	 * Replaces the whole status text; it does not append.
	 */
	public final void setStatus(String text){
		this.statusArea.setText(text);		
		this.statusArea.repaint();
	}	
}
