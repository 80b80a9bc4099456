/*
 * Runs each job of the main window through its menu items and toolbar buttons on a fresh window.
 * File contents are written to a temporary folder, and Gui.answer queues the answers to the
 * dialogs before Gui.click opens them. Results are then checked on the window title, on the view's
 * fields and on files reloaded with LTS.load.
 */
package assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the started program, run from its menu and toolbar. */
public class MainWindowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	MainWindow mw;

	@Before
	public void start() {
		mw = new MainWindow(null);
	}

	@After
	public void close() {
		mw.window.dispose();
	}

	String write(String name, String text) throws IOException {
		File f = folder.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getAbsolutePath();
	}

	String open(String text) throws IOException {
		// The nanoTime suffix keeps names unique when one test opens several files, since
		// TemporaryFolder.newFile fails on a name that already exists.
		String path = write("open" + System.nanoTime() + ".lts", text);
		Gui.answer(path);
		Gui.click(mw, "Open");
		return path;
	}

	@Test
	public void startAndNewGiveABlankUntitledLTS() throws IOException {
		assertEquals("COMP242 Assignment v0.3-2 - [Untitled]", mw.window.getTitle());
		open("p\np/a/q\n");
		Gui.click(mw, "New");
		assertEquals("COMP242 Assignment v0.3-2 - [Untitled]", mw.window.getTitle());
		assertTrue(mw.currentLTS.getTransitions().isEmpty());
		assertTrue(mw.theView.positions.isEmpty());
	}

	@Test
	public void openDrawsTheFile() throws IOException {
		String path = open("# comment\np\np/a/q\nr\n");
		assertEquals("COMP242 Assignment v0.3-2 - [" + path + "]", mw.window.getTitle());
		// The lines name p, q and the moveless r, so the view places three nodes.
		assertEquals(3, mw.theView.positions.size());
		assertTrue(mw.theView.positions.containsKey(new LTSNode("r")));
		assertEquals(new LTSNode("p"), mw.theView.lts.getStartNode());
	}

	@Test
	public void openOfAnInvalidFileKeepsTheLTSBefore() throws IOException {
		String path = open("p\np/a/q\n");
		// The line "p/x/" fails to load, so this Open shows the error and keeps the earlier LTS,
		// which the Save below writes back to the first path.
		Gui.answer(write("bad.lts", "p\np/x/\n"));
		Gui.click(mw, "Open...");
		assertEquals("ERROR!", mw.theView.messageTitle);
		Gui.click(mw, "Save");
		assertTrue(LTS.load(path).equals(mw.currentLTS));
		assertEquals(1, LTS.load(path).getTransitions().size());
	}

	@Test
	public void saveAndSaveAsWriteTheLTS() throws IOException {
		// names in quotes are written back in quotes
		String path = open("\"p 0\"\n\"p 0\"/a/q\nq/b/\"p 0\"\nr\n");
		LTS before = LTS.load(path);
		// The file is emptied first, so reloading an equal LTS proves that Save rewrote it,
		// quoting "p 0" again because it holds a space.
		Files.writeString(new File(path).toPath(), "");
		Gui.click(mw, "Save");
		assertTrue(LTS.load(path).equals(before));

		String other = new File(folder.getRoot(), "other.lts").getAbsolutePath();
		Gui.answer(other);
		Gui.click(mw, "Save As...");
		assertEquals("COMP242 Assignment v0.3-2 - [" + other + "]", mw.window.getTitle());
		assertTrue(LTS.load(other).equals(before));
	}

	@Test
	public void iterateShowsAFallingStepInTheTitle() throws IOException {
		open("p\np/a/q\nq/b/r\nr/c/p\ns\n");
		Gui.click(mw, "Iterate");
		// The bracketed part of the title is read as the number that one layout step reports.
		// After 50 more steps it must be smaller, as the layout settles.
		double first = Double.parseDouble(mw.window.getTitle().replaceAll(".*\\[(.*)\\]", "$1"));
		for (int i = 0; i < 50; i++) {
			Gui.click(mw, "Sim Iterate");
		}
		double last = Double.parseDouble(mw.window.getTitle().replaceAll(".*\\[(.*)\\]", "$1"));
		assertTrue(first > 0);
		assertTrue(last < first);
	}

	@Test
	public void resetLayoutAndRefresh() throws IOException {
		open("p\np/a/q\n");
		LTSNode p = new LTSNode("p");
		Point2D.Double home = (Point2D.Double) mw.theView.positions.get(p).clone();
		Gui.click(mw, "Iterate");
		assertNotEquals(home, mw.theView.positions.get(p));
		Gui.click(mw, "Reset Layout");
		// A default place depends only on a node's sorted index and the panel size, so Reset
		// Layout gives p the same point again.
		assertEquals(home, mw.theView.positions.get(p));

		// Refresh places a node new to the LTS and keeps the others where they are
		mw.theView.positions.get(p).x += 5;
		Point2D.Double moved = (Point2D.Double) mw.theView.positions.get(p).clone();
		mw.currentLTS.addTransition(new LTSTransition(new LTSNode("q"), new LTSNode("z"), "b"));
		Gui.click(mw, "Redraw");
		assertNotNull(mw.theView.positions.get(new LTSNode("z")));
		assertEquals(moved, mw.theView.positions.get(p));
	}

	@Test
	public void showColoursFillsBisimilarNodesAlike() throws IOException {
		open("p\np/a/q\np/a/r\nq/b/s\nr/b/t\n");
		Gui.click(mw, "Show Colours");
		// q and r each make one b move to a dead end, so they share a colour, while p makes a
		// moves and gets another.
		assertEquals(mw.theView.fills.get(new LTSNode("q")), mw.theView.fills.get(new LTSNode("r")));
		assertNotEquals(mw.theView.fills.get(new LTSNode("q")), mw.theView.fills.get(new LTSNode("p")));
	}

	@Test
	public void compareSaysWhetherTwoFilesAreBisimilar() throws IOException {
		String a = write("a.lts", "p\np/a/p\np/b/q\nq\n");
		String b = write("b.lts", "x\nx/a/y\ny/a/x\nx/b/z\ny/b/z\nz\n");
		String c = write("c.lts", "s0\ns0/b/s1\n");
		compare(a, b);
		assertEquals("The two selected LTS are equivalent or equal.", mw.theView.message);
		compare(a, c);
		assertEquals("The two selected LTS are not equivalent or equal.", mw.theView.message);
		// a file that does not load ends Compare under the error
		compare(a, write("bad.lts", "p\np/x/\n"));
		assertEquals("ERROR!", mw.theView.messageTitle);
	}

	void compare(String first, String second) {
		// The two answers go to the two file choosers in turn.
		Gui.answer(first, second);
		Gui.click(mw, "Compare...");
	}

	/**
	 * The timeout ends the test if a dialog stays open with no answer.
	 */
	@Test(timeout = 60000)
	public void composeAndReachPairTheLTSWithAFile() throws IOException {
		String b = write("b.lts", "x\nx/b/y\n");
		String path = open("p\np/a/q\nr/a/p\n");
		Gui.answer(b, "");
		Gui.click(mw, "Compose with...");
		// With no sync names every move is free. The two a moves of the file, taken at either of
		// b's states x and y, give 4, and b's one move, taken at any of p, q and r, gives 3, for
		// 7.
		assertEquals(7, mw.currentLTS.getTransitions().size());
		assertEquals("COMP242 Assignment v0.3-2 - [" + path + "]", mw.window.getTitle());
		open("p\np/a/q\nr/a/p\n");
		Gui.answer(b, "");
		Gui.click(mw, "Parallel Reach...");
		// From (p,x), only (p,x)-a->(q,x), (p,x)-b->(p,y), (q,x)-b->(q,y) and (p,y)-a->(q,y) are
		// reachable, since nothing reaches r.
		assertEquals(4, mw.currentLTS.getTransitions().size());

		// a file that does not load, or Cancel on the sync set, keeps the LTS
		LTS before = mw.currentLTS;
		Gui.answer(write("bad.lts", "p\np/x/\n"));
		Gui.click(mw, "Compose with...");
		assertSame(before, mw.currentLTS);
		Gui.answer(new File(folder.getRoot(), "none.lts").getAbsolutePath());
		Gui.click(mw, "Parallel Reach...");
		assertEquals("ERROR!", mw.theView.messageTitle);
		assertSame(before, mw.currentLTS);
		// The file loads, but Cancel on the sync set leaves the view's LTS unchanged.
		Gui.answer(b, null);
		Gui.click(mw, "Compose with...");
		assertSame(before, mw.theView.lts);
	}

	@Test
	public void simplifyMergesBisimilarBranches() throws IOException {
		String path = open("p\np/a/q\np/a/r\nq/b/s\nr/b/t\n");
		Gui.click(mw, "Simplify");
		// q and r merge, as do s and t, which leaves three nodes and two transitions.
		assertEquals(3, mw.theView.positions.size());
		Gui.click(mw, "Save");
		LTS saved = LTS.load(path);
		assertEquals(new LTSNode("p"), saved.getStartNode());
		assertEquals(2, saved.getTransitions().size());
	}
}
