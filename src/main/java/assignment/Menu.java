package assignment;

import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The Menu Bar of the Main Window. Each item hands its label, the same string literal that
 * MainWindow compares with ==, to MainWindow.handleMenuEvent or, in the Tools menu, to
 * MainWindow.switchTool.
 */
public class Menu extends JMenuBar {

	protected MainWindow mainWindow; // Receives the menu events

	/**
	 * The preferences are not needed; main passes null for them.
	 */
	public Menu(MainWindow mainWindow, Preferences prefs) {
		this.mainWindow = mainWindow;

		JMenu menu = new JMenu("File");
		addItem(menu, "New", false);
		addItem(menu, "Open...", false);
		addItem(menu, "Compare...", false);
		addItem(menu, "Save", false);
		addItem(menu, "Save As...", false);
		addItem(menu, "Exit", false);
		add(menu);

		menu = new JMenu("Edit");
		addItem(menu, "Compose with...", false);
		addItem(menu, "Parallel Reach...", false);
		addItem(menu, "Simplify", false);
		add(menu);

		menu = new JMenu("Tools");
		addItem(menu, "Select", true);
		addItem(menu, "Set Start Node", true);
		addItem(menu, "Add Node", true);
		addItem(menu, "Add Transition", true);
		addItem(menu, "Remove Node", true);
		addItem(menu, "Remove Transition", true);
		addItem(menu, "Move Node", true);
		addItem(menu, "Deselect", true);
		add(menu);

		menu = new JMenu("Advanced");
		addItem(menu, "Refresh", false);
		addItem(menu, "Sim Iterate", false);
		addItem(menu, "Reset Layout", false);
		addItem(menu, "Show Colours", false);
		add(menu);
	}

	/**
	 * Adds an item that passes label itself on, to switchTool for a tool, else to handleMenuEvent.
	 */
	private void addItem(JMenu menu, String label, boolean tool) {
		JMenuItem item = new JMenuItem(label);
		if (tool) {
			item.addActionListener(e -> mainWindow.switchTool(label));
		} else {
			item.addActionListener(e -> mainWindow.handleMenuEvent(label));
		}
		menu.add(item);
	}
}
