package assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: loading, colouring, composing. */
public class LTSTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The LTS that LTS.load reads from these lines. */
	LTS lts(String... lines) throws IOException {
		File f = folder.newFile();
		Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
		return LTS.load(f.getAbsolutePath());
	}

	static LTSTransition t(String n1, String name, String n2) {
		return new LTSTransition(new LTSNode(n1), new LTSNode(n2), name);
	}

	@Test
	public void loadRules() throws IOException {
		LTS lts = lts("# comment", "p", "p/a/\"q r\"", "", "p");
		assertEquals(new LTSNode("p"), lts.getStartNode());
		assertTrue(lts.transitionExists(t("p", "a", "q r")));
		assertEquals(2, lts.getTransitions().size());
		assertEquals(2, lts.getNodes().size());
		assertNull(lts("p", "p/x/"));
		assertNull(lts("p", "p/a/q r"));
	}

	@Test
	public void bisimEqualsKeepsTheTwoSidesApart() throws IOException {
		LTS a = lts("p", "p/a/p", "p/b/q", "q");
		assertTrue(LTS.bisimEquals(a, lts("x", "x/a/y", "y/a/x", "x/b/z", "y/b/z", "z")));
		assertFalse(LTS.bisimEquals(lts("s0", "s0/a/s1"), lts("s0", "s0/b/s1")));

		HashMap<LTSNode, Integer> colours = LTS.colorLTS(a);
		assertNotEquals(colours.get(new LTSNode("p")), colours.get(new LTSNode("q")));
	}

	@Test
	public void composePairsEverySyncedMove() throws IOException {
		LTS c = LTS.composeA(lts("p", "p/a/q", "q/a/p"), lts("x", "x/a/y", "y/a/x"), "a");
		assertEquals(4, c.getTransitions().size());
		assertTrue(c.transitionExists(t("(p,x)", "a", "(q,y)")));
		assertTrue(c.transitionExists(t("(q,x)", "a", "(p,y)")));
		assertEquals(new LTSNode("(p,x)"), c.getStartNode());

		// a start node on no line still takes part
		c = LTS.composeA(lts("p", "p"), lts("x", "x/c/y"), "");
		assertTrue(c.transitionExists(t("(p,x)", "c", "(p,y)")));

		// bracket groups, first or one after another, are sync names of their own
		LTS a = lts("p", "p/(a,b)/q", "q/(c,d)/p", "r");
		LTS b = lts("x", "x/(a,b)/y", "y/(c,d)/x", "z");
		assertEquals(2, LTS.composeA(a, b, "(a,b),(c,d)").getTransitions().size());
		assertEquals(2, LTS.Parallel_ReachA(a, b, "(a,b),(c,d)").getTransitions().size());
	}

	@Test
	public void reachKeepsOnlyTheReachablePartOfCompose() throws IOException {
		LTS a = lts("p", "p/c/q", "p/a/r", "r/b/p", "q/a/q");
		LTS b = lts("x", "x/c/y", "x/c/z", "y/a/x", "z/d/z");
		for (String sync : new String[] { "c", "", "a,c" }) {
			LTS reach = LTS.Parallel_ReachA(a, b, sync);
			LTS product = LTS.composeA(a, b, sync);
			HashSet<LTSTransition> reachable = new HashSet<LTSTransition>();
			ArrayDeque<LTSNode> todo = new ArrayDeque<LTSNode>();
			todo.add(product.getStartNode());
			HashSet<LTSNode> seen = new HashSet<LTSNode>(todo);
			while (!todo.isEmpty()) {
				LTSNode n = todo.poll();
				for (LTSTransition t : product.getTransitions()) {
					if (t.getNode1().equals(n)) {
						reachable.add(t);
						if (seen.add(t.getNode2())) {
							todo.add(t.getNode2());
						}
					}
				}
			}
			assertEquals(sync, reachable, new HashSet<LTSTransition>(reach.getTransitions()));
			assertEquals(new LTSNode("(p,x)"), reach.getStartNode());
		}
	}

	@Test
	public void reachRules() throws IOException {
		// a synced name that the other side has elsewhere blocks; a free move keeps the other side
		LTS r = LTS.Parallel_ReachA(lts("p", "p/c/q", "p/a/r"), lts("x", "x/c/y"), "c");
		assertFalse(r.transitionExists(t("(r,x)", "c", "(r,y)")));
		assertFalse(r.transitionExists(t("(p,y)", "a", "(r,y)")));
		assertEquals(2, r.getTransitions().size());

		// every b move of a synced name is followed
		r = LTS.Parallel_ReachA(lts("p", "p/c/q"), lts("x", "x/c/y", "x/c/z"), "c");
		assertEquals(2, r.getTransitions().size());

		// an empty sync set still keeps only what is reachable
		r = LTS.Parallel_ReachA(lts("p", "p/a/q", "r/b/s"), lts("x", "x/c/y"), "");
		assertFalse(r.transitionExists(t("(r,x)", "b", "(s,x)")));

		// a start with no move is still the start
		r = LTS.Parallel_ReachA(lts("p", "p"), lts("x", "x/c/y"), "c");
		assertEquals(new LTSNode("(p,x)"), r.getStartNode());
	}
}
