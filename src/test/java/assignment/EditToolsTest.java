/*
 * Sets up an editing session once per test: it writes a small LTS file, opens it through the menu,
 * then drives one tool by sending mouse events straight to the view on the event thread. Most
 * tests end with saved(), which saves and reloads the file, so they check what was written rather
 * than only the view's state. Gui.answer must start before the click that opens a dialog, because
 * that click blocks on the event thread until the modal dialog is answered.
 */
package assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Tools menu: each tool driven by mouse events on the view, then File > Save. */
public class EditToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MainWindow mw;

	ForceLTSView view;

	String path;

	@Before
	public void openExample() throws IOException {
		mw = new MainWindow(null);
		view = mw.theView;
		File f = folder.newFile("t.lts");
		// Start node p, then the cycle p -a-> q -b-> r -c-> p: three nodes and three transitions.
		Files.writeString(f.toPath(), "p\np/a/q\nq/b/r\nr/c/p\n");
		path = f.getAbsolutePath();
		Gui.answer(path);
		Gui.click(mw, "Open...");
	}

	@After
	public void close() {
		mw.window.dispose();
	}

	void mouse(int id, Point2D.Double at) {
		// The button-down mask is set only for drags, so the view's mouseDragged sees a held
		// button. A press reaches handlePress, and a release clears the dragged node.
		Gui.onEdt(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, (int) at.x, (int) at.y, 1,
				false, MouseEvent.BUTTON1)));
	}

	void clickAt(Point2D.Double at) {
		mouse(MouseEvent.MOUSE_PRESSED, at);
		mouse(MouseEvent.MOUSE_RELEASED, at);
		mouse(MouseEvent.MOUSE_CLICKED, at);
	}

	void clickNode(String name) {
		// A fresh LTSNode finds the stored position because nodes compare by name. The centre lies
		// within RADIUS of the node, so nodeAt hits it.
		clickAt(view.positions.get(new LTSNode(name)));
	}

	LTS saved() throws IOException {
		Gui.click(mw, "Save");
		return LTS.load(path);
	}

	boolean has(LTS lts, String n1, String name, String n2) {
		return lts.transitionExists(new LTSTransition(new LTSNode(n1), new LTSNode(n2), name));
	}

	@Test
	public void selectAndDeselect() {
		Gui.click(mw, "Select");
		clickNode("q");
		assertTrue(view.selected.contains(new LTSNode("q")));
		Gui.click(mw, "Deselect");
		clickNode("q");
		assertTrue(view.selected.isEmpty());
	}

	@Test
	public void setStartNode() throws IOException {
		Gui.click(mw, "Set Start Node");
		clickNode("r");
		assertEquals(new LTSNode("r"), saved().getStartNode());
	}

	@Test
	public void addNodeAndCancelledName() throws IOException {
		Gui.click(mw, "Add Node");
		// The null answer presses Cancel, askName returns null, and the click at (20, 20) adds
		// nothing.
		Gui.answer((String) null);
		clickAt(new Point2D.Double(20, 20));
		Gui.answer("s");
		clickAt(new Point2D.Double(30, 40));
		// A new node is placed exactly where it was clicked.
		assertEquals(new Point2D.Double(30, 40), view.positions.get(new LTSNode("s")));
		Collection<LTSNode> nodes = saved().getNodes();
		assertEquals(4, nodes.size());
		assertTrue(nodes.contains(new LTSNode("s")));
	}

	@Test
	public void addTransitionAndSelfLoop() throws IOException {
		Gui.click(mw, "Add Transition");
		clickNode("q");
		// The name dialog opens only on the second click, once q is the waiting source, so its
		// answer is queued before p is clicked.
		Gui.answer("d");
		clickNode("p");
		clickNode("r");
		Gui.answer("e");
		clickNode("r");
		LTS lts = saved();
		assertTrue(has(lts, "q", "d", "p"));
		assertTrue(has(lts, "r", "e", "r"));
		// The three file transitions plus q/d/p and the self-loop r/e/r give 5.
		assertEquals(5, lts.getTransitions().size());
	}

	@Test
	public void removeNode() throws IOException {
		Gui.click(mw, "Remove Node");
		clickNode("q");
		LTS lts = saved();
		assertFalse(lts.getNodes().contains(new LTSNode("q")));
		// Removing q takes p/a/q and q/b/r with it, which leaves only r/c/p.
		assertEquals(1, lts.getTransitions().size());
		assertTrue(has(lts, "r", "c", "p"));
	}

	// the middle of the curve from n1 to n2, which bends to the left of the line n1-n2
	Point2D.Double curveMiddle(String n1, String n2) {
		Point2D.Double a = view.positions.get(new LTSNode(n1));
		Point2D.Double b = view.positions.get(new LTSNode(n2));
		double d = a.distance(b);
		// The control point sits 30 px along the left normal from the midpoint. A quadratic curve
		// at t = 0.5 is a quarter of each end plus half the control, so its middle is 15 px off
		// the line. That is within the 5 px that transitionAt accepts.
		return new Point2D.Double((a.x + b.x) / 2 + 15 * (b.y - a.y) / d, (a.y + b.y) / 2 - 15 * (b.x - a.x) / d);
	}

	@Test
	public void removeTransitionKeepsItsNodes() throws IOException {
		Gui.click(mw, "Remove Transition");
		clickAt(curveMiddle("q", "r"));
		clickAt(curveMiddle("r", "p"));
		LTS lts = saved();
		assertTrue(has(lts, "p", "a", "q"));
		// Only p/a/q is left as a move, yet r stays a node of the saved file with no move touching
		// it.
		assertEquals(1, lts.getTransitions().stream().filter(t -> t.getNode2() != null).count());
		assertTrue(lts.getNodes().contains(new LTSNode("r")));
	}

	@Test
	public void moveNodeAndNoTool() {
		// The clone keeps p's start value for comparison with its position later.
		Point2D.Double from = (Point2D.Double) view.positions.get(new LTSNode("p")).clone();
		// With no tool chosen, a press leaves the layout as it is.
		clickNode("p");
		assertEquals(from, view.positions.get(new LTSNode("p")));
		Gui.click(mw, "Move Node");
		mouse(MouseEvent.MOUSE_PRESSED, from);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(100, 110));
		mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Double(100, 110));
		assertEquals(new Point2D.Double(100, 110), view.positions.get(new LTSNode("p")));
	}
}
