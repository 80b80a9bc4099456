package assignment;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

public class MainWindow implements ActionListener {

	protected JFrame window; // The Main Window

	protected ForceLTSView theView; // The View the LTS is shown on

	protected LTS currentLTS; // The LTS we are currently working on.

	protected Preferences prefs; // Registry Object

	protected JFileChooser jfc; // Shared between Open and Save As

	/**
	 * Create a default sized window (800x600), a Menu Bar with all the options
	 * and a New LTS
	 */
	public MainWindow(Preferences prefs) {
		// Initialise Registry
		this.prefs = prefs;

		// Create Main Window
		window = new JFrame("COMP242 Assignment 0.3-2");
		window.setSize(800, 600);
		// Closing the window ends the JVM, the same as the Exit menu item.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Reusing one chooser keeps the folder last browsed between Open, Compare, Compose and
		// Save As.
		jfc = new JFileChooser();

		// Add Menu
		Menu theMenu = new Menu(this, prefs);
		window.setLayout(new BorderLayout());
		window.setJMenuBar(theMenu);

		// Add Main View Panel
		theView = new ForceLTSView();
		window.add(theView, BorderLayout.CENTER);

		// Add Tool Bar
		JToolBar tb = new JToolBar("Exciting buttons of doom");
		addTBButtons(tb);
		window.add(tb, BorderLayout.PAGE_START);

		// Show Window
		window.setVisible(true);

		// Create automatic 'new' LTS
		System.out.println("Autocreating LTS");
		// fileNew needs theView, so the view must be created above this call. The window is
		// already visible, so the blank LTS appears in it straight away.
		fileNew();
	}

	// ____________________________________________________
	// ToolBar buttons
	public void addTBButtons(JToolBar tb) {

		JButton button = null;

		button = new JButton();
		button.setText("Open");
		button.addActionListener(this);
		tb.add(button);

		button = new JButton();
		button.setText("Compose");
		button.addActionListener(this);
		tb.add(button);

		button = new JButton();
		button.setText("Reach");
		button.addActionListener(this);
		tb.add(button);

		button = new JButton();
		button.setText("Redraw");
		button.addActionListener(this);
		tb.add(button);

		button = new JButton();
		button.setText("Iterate");
		button.addActionListener(this);
		tb.add(button);

		button = new JButton();
		button.setText("Reset Layout");
		button.addActionListener(this);
		tb.add(button);

	}

	/**
	 * A button's action command defaults to its text, so toolbar labels are translated here into
	 * the names handleMenuEvent expects.
	 */
	public void actionPerformed(ActionEvent event) {
		String s = event.getActionCommand();
		if (s == "Open") {
			handleMenuEvent("Open...");
		}
		if (s == "Compose") {
			handleMenuEvent("Compose with...");
		}
		if (s == "Reach") {
			handleMenuEvent("Parallel Reach...");
		}
		if (s == "Parallel Reach...") {
			handleMenuEvent("Parallel Reach...");
		}
		if (s == "Redraw") {
			handleMenuEvent("Refresh");
		}
		if (s == "Iterate") {
			handleMenuEvent("Sim Iterate");
		}
		if (s == "Reset Layout") {
			// The toolbar label and the menu event name are the same, so the command is passed on
			// as is.
			handleMenuEvent(s);
		}
	}

	// ____________________________________________________
	// Event Handlers
	/**
	 * Top level Menu event handler. Called by Menu object, actions within this
	 * handler relate to some action in the menu. forwards the request to the
	 * appropriate handler.
	 * 
	 * @param menuItemPressed
	 *            String containing the name of the menu event
	 */
	public void handleMenuEvent(String menuItemPressed) {
		// -- main menu --
		if (menuItemPressed == "New") {
			fileNew();
		} else if (menuItemPressed == "Open...") {
			fileOpen();
		} else if (menuItemPressed == "Compare...") {
			// Each fileOpen replaces currentLTS, so the reference is kept before the next dialog.
			// A cancelled dialog or a file that does not load ends Compare there.
			if (!fileOpen()) {
				return;
			}
			LTS firstLTS = currentLTS;
			if (!fileOpen()) {
				return;
			}
			LTS secondLTS = currentLTS;
			// Once both LTS are held, the working LTS is replaced by a blank one, so Compare
			// always leaves an untitled empty LTS.
			fileNew();
			boolean result = LTS.bisimEquals(firstLTS, secondLTS);
			String title = new String("LTS Compare");
			String message = null;
			if (result)
				message = new String(
						"The two selected LTS are equivalent or equal.");
			else
				message = new String(
						"The two selected LTS are not equivalent or equal.");
			theView.showMessage(title, message);
		} else if (menuItemPressed == "Save") {
			fileSave();
		} else if (menuItemPressed == "Save As...") {
			fileSaveAs();
		} else if (menuItemPressed == "Compose with...") {
			editCompose();
		} else if (menuItemPressed == "Parallel Reach...") {
			editParallelReach();
		} else if (menuItemPressed == "Simplify") {
			// simplify returns a new LTS, so the view has to be given it and set up again before
			// rendering.
			currentLTS = LTS.simplify(currentLTS);
			theView.setLTS(currentLTS);
			theView.setup();
			theView.renderLTS();

		} else if (menuItemPressed == "Exit") {
			exit();

			// -- advanced --
		} else if (menuItemPressed == "Refresh") {
			updateDisplay();
		} else if (menuItemPressed == "Sim Iterate") {
			iterate();
		} else if (menuItemPressed == "Reset Layout") {
			resetLayout();
		} else if (menuItemPressed == "Show Colours") {
			theView.showColors();

			// -- unknown event --
		} else {
			System.out.println("Error: Unknown menu event name \""
					+ menuItemPressed + "\"");
		}
	}

	/**
	 * Switch to a new tool for the GUI
	 * 
	 * @param ToolName
	 *            The name of the new tool
	 */
	public void switchTool(String ToolName) {
		// Tool numbers run from 1 to 8 in this order; any other name, including null, selects tool
		// 0.
		if (ToolName == "Select") {
			theView.setTool(1);
		} else if (ToolName == "Set Start Node") {
			theView.setTool(2);
		} else if (ToolName == "Add Node") {
			theView.setTool(3);
		} else if (ToolName == "Add Transition") {
			theView.setTool(4);
		} else if (ToolName == "Remove Node") {
			theView.setTool(5);
		} else if (ToolName == "Remove Transition") {
			theView.setTool(6);
		} else if (ToolName == "Move Node") {
			theView.setTool(7);
		} else if (ToolName == "Deselect") {
			theView.setTool(8);
		} else {
			theView.setTool(0);
		}
	}

	public void handleOpenEvent(String fileName) {
		try {
			theView
					.showMessage(
							"Loading...",
							"The LTS is currently loading. This could take a while depending on the number of nodes in the LTS.");
			LTS loaded = LTS.load(fileName);
			if (loaded == null) {
				theView
						.showMessage(
								"ERROR!",
								"The selected file does not appear to be a valid LTS. Please try again with a different file.");
				// Returning here skips hideMessage below, so the error message stays on screen.
				// currentLTS keeps the previous LTS, the one the view still holds.
				return;
			}
			currentLTS = loaded;
			updateTitle(fileName);
			theView
					.showMessage(
							"Configuring...",
							"The LTS has been loaded into memory. The LTS Renderer is now being configured. This could take a very long time if the LTS is very large.");
			theView.setLTS(currentLTS);
			theView.setup();
		} catch (IOException e) {
			// load threw before assigning, so currentLTS keeps its previous value and the view is
			// left as it was.
			System.out.println("File load failed: IO Exception");
			// As for an invalid file, the error message stays on screen.
			theView.showMessage("ERROR!",
					"The selected file could not be read. Please try again with a different file.");
			return;
		}
		theView.hideMessage();
	}

	// ____________________________________________________
	// Menu Actions

	/**
	 * Clear the LTS, updating the caption, and resetting the current LTS to a
	 * new, blank one. Called when 'File>New' is clicked
	 */
	private void fileNew() {
		System.out.println("Creating new LTS...");
		currentLTS = new LTS();
		updateTitle("Untitled");
		theView.setLTS(currentLTS);
		theView.setup();
	}

	private void editCompose() {
		// Ask for an LTS to parallel compose with
		LTS ltsA = currentLTS;

		if (!fileOpen()) {
			System.out.println("Compose Canceled by user");
			return;
		}
		// The newly loaded LTS takes the first LTS's file name, so the title keeps showing the
		// file being worked on.
		currentLTS.setFileName(ltsA.getFileName());
		updateTitle(currentLTS.getFileName());
		LTS ltsB = currentLTS;
		// Ask for a Sync set

		String syncSet = JOptionPane.showInputDialog("Enter Sync Set:");

		// Cancel keeps the first LTS.
		currentLTS = syncSet == null ? ltsA : LTS.composeA(ltsA, ltsB, syncSet);
		currentLTS.setFileName(ltsA.getFileName());
		updateTitle(currentLTS.getFileName());
		theView.setLTS(currentLTS);
		theView.setup();
	}

	private void editParallelReach() {
		// Ask for an LTS to parallel reach with
		LTS ltsA = currentLTS;
		
		if (!fileOpen()) {
			System.out.println("Parallel Reach Canceled by user");
			return;
		}
		currentLTS.setFileName(ltsA.getFileName());
		updateTitle(currentLTS.getFileName());
		LTS ltsB = currentLTS;

		// Ask for a Sync set
		String syncSet = JOptionPane.showInputDialog("Enter Sync Set:");

		// Cancel keeps the first LTS.
		currentLTS = syncSet == null ? ltsA : LTS.Parallel_ReachA(ltsA, ltsB, syncSet);
		currentLTS.setFileName(ltsA.getFileName());
		updateTitle(currentLTS.getFileName());
		theView.setLTS(currentLTS);
		theView.setup();

	}

	/**
	 * Display the open file dialog box for opening a file, import the file
	 * selected by the user
	 */
	private boolean fileOpen() {
		int returnVal = jfc.showOpenDialog(jfc);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();

			// A file that does not load leaves currentLTS as it was, and counts as no file.
			LTS before = currentLTS;
			handleOpenEvent(file.getAbsolutePath());
			return currentLTS != before;
		} else {
			System.out.println("File open operation canceled by user.");
			return false;
		}
	}

	/**
	 * Called when 'File>Save' is clicked, flushes pending view changes and
	 * saves the current LTS
	 */
	private void fileSave() {
		try {
			theView.flushChanges();
			currentLTS.save();
		} catch (IOException e) {
			System.out.println("File Save failed: " + e.toString());
		}
	}

	/**
	 * Called when 'File>Save As' is clicked, asks for a filename, calls Save
	 * method, and updates the caption
	 */
	private void fileSaveAs() {
		int returnVal = jfc.showSaveDialog(jfc);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();
			try {
				theView.flushChanges();
				currentLTS.save(file.getAbsolutePath());
				// The title changes only if the save did not throw.
				updateTitle(file.getAbsolutePath());
			} catch (IOException e) {
				System.out.println("File Save failed: " + e.toString());
			}
		} else {
			System.out.println("File save operation canceled by user.");
		}

	}

	/**
	 * Exit the program
	 */
	private void exit() {
		System.out.println("Application terminated by user.");
		System.exit(0);
	}

	/**
	 * Reset all nodes to their original default positions
	 */
	private void resetLayout() {
		// setup puts the nodes back in their default positions; repaint shows the result.
		theView.setup();
		theView.repaint();
	}

	// _____________________________________________________
	// Advanced

	private void updateDisplay() {
		System.out.println("Updating display...");
		theView.renderLTS();
		System.out.println("Display updated.");
	}

	private void updateTitle(String addition) {
		window.setTitle("COMP242 Assignment v0.3-2 - [" + addition + "]");
	}

	private void iterate() {
		Double val = theView.iterate();
		// The title shows the value returned by the view's iteration step instead of the file
		// name.
		updateTitle(val.toString());
	}

	// ----------------------------------------------------
	/**
	 * Program entry point, creates the main window
	 * 
	 * @param args
	 *            Command line arguments (unused)
	 */
	public static void main(String[] args) {
		System.out
				.println("COMP242 Assignment version 0.3-2\n     (C) Copyright Sam Example, 2007");
		System.out.println("\nProgram Starting...");
		// Initialise an instance of the class
		new MainWindow(null);
	}

}
