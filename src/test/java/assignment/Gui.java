package assignment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the started program as a user would: clicks its menu items and buttons, and answers the
 * modal dialogs they open.
 */
class Gui {

	/** Clicks the menu item or toolbar button with this label in the main window. */
	static void click(MainWindow mw, String label) {
		AbstractButton b = find(mw.window, AbstractButton.class, label);
		if (b == null) {
			throw new AssertionError("no item " + label);
		}
		onEdt(() -> b.doClick(0));
	}

	/** Runs r on the event thread, where Swing delivers a user's clicks. */
	static void onEdt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Answers the next dialogs in turn from another thread: a file chooser gets the file, an input
	 * dialog the text; null cancels either.
	 */
	static void answer(String... texts) {
		new Thread(() -> {
			try {
				for (String text : texts) {
					JDialog dialog = null;
					while (dialog == null) {
						Thread.sleep(50);
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing()) {
								dialog = (JDialog) w;
							}
						}
					}
					JDialog d = dialog;
					SwingUtilities.invokeAndWait(() -> {
						JFileChooser fc = find(d, JFileChooser.class, null);
						if (fc != null && text != null) {
							fc.setSelectedFile(new File(text));
							fc.approveSelection();
						} else if (fc != null) {
							fc.cancelSelection();
						} else {
							find(d, JTextField.class, null).setText(text);
							find(d, AbstractButton.class, text == null ? "Cancel" : "OK").doClick(0);
						}
					});
					while (d.isShowing()) {
						Thread.sleep(20);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	// The first component of that type (and, for a button, that label) below c, menus included
	static <T> T find(Component c, Class<T> type, String label) {
		if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T found = find(child, type, label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
