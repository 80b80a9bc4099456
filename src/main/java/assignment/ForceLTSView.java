package assignment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The View the LTS is shown on: every node a circle with its name, every transition a labelled
 * arrow, laid out by a force-directed simulation (iterate) and edited with the mouse by the tool
 * that MainWindow.switchTool sets.
 */
public class ForceLTSView extends JPanel {

	private static final int RADIUS = 20; // Radius of a node's circle

	private static final double REPULSION = 20000; // Push between two nodes, over distance squared

	private static final double SPRING = 0.05; // Pull of a transition per pixel past its length

	private static final double SPRING_LENGTH = 120; // Length a transition's spring rests at

	private static final double MAX_STEP = 10; // Most a node moves in one iterate step

	protected LTS lts; // The LTS shown

	protected HashMap<LTSNode, Point2D.Double> positions = new HashMap<LTSNode, Point2D.Double>();

	protected HashMap<LTSNode, Color> fills = new HashMap<LTSNode, Color>(); // Set by showColors

	protected HashSet<LTSNode> selected = new HashSet<LTSNode>();

	// 0 none, 1 Select, 2 Set Start Node, 3 Add Node, 4 Add Transition, 5 Remove Node,
	// 6 Remove Transition, 7 Move Node, 8 Deselect
	protected int tool = 0;

	protected LTSNode source; // Add Transition: the source clicked, waiting for the target

	protected LTSNode dragged; // Move Node: the node being dragged

	protected String messageTitle; // The message box drawn over the view, null when hidden

	protected String message;

	public ForceLTSView() {
		setBackground(Color.WHITE);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				handlePress(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				if (dragged != null) {
					positions.put(dragged, new Point2D.Double(e.getX(), e.getY()));
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				dragged = null;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setLTS(LTS lts) {
		this.lts = lts;
		positions.clear();
		fills.clear();
		selected.clear();
		source = null;
	}

	/**
	 * Put every node, of the LTS and those the view still shows, at its default place.
	 */
	public void setup() {
		positions.clear();
		renderLTS();
	}

	/**
	 * Redraw the LTS as it stands: a node new to the view gets its default place, a node already
	 * placed keeps its place.
	 */
	public void renderLTS() {
		TreeSet<LTSNode> all = new TreeSet<LTSNode>(Comparator.comparing(LTSNode::getName));
		all.addAll(positions.keySet());
		if (lts != null) {
			all.addAll(lts.getNodes());
		}
		int i = 0;
		for (LTSNode n : all) {
			if (!positions.containsKey(n)) {
				positions.put(n, defaultPlace(i, all.size()));
			}
			i++;
		}
		repaint();
	}

	// The i-th of count places evenly spaced round a circle that fits the panel, with room for
	// the labels of self-loops
	private Point2D.Double defaultPlace(int i, int count) {
		double w = getWidth() > 0 ? getWidth() : 800;
		double h = getHeight() > 0 ? getHeight() : 500;
		double r = Math.max(Math.min(w, h) / 2 - 5 * RADIUS, 0);
		double angle = 2 * Math.PI * i / count - Math.PI / 2;
		return new Point2D.Double(w / 2 + r * Math.cos(angle), h / 2 + r * Math.sin(angle));
	}

	/**
	 * One step of the force-directed layout. Returns the total distance the nodes moved.
	 */
	public Double iterate() {
		ArrayList<LTSNode> nodes = new ArrayList<LTSNode>(positions.keySet());
		HashMap<LTSNode, Point2D.Double> force = new HashMap<LTSNode, Point2D.Double>();
		for (LTSNode n : nodes) {
			force.put(n, new Point2D.Double());
		}
		// every two nodes push each other apart
		for (int i = 0; i < nodes.size(); i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				Point2D.Double a = positions.get(nodes.get(i));
				Point2D.Double b = positions.get(nodes.get(j));
				double dx = a.x - b.x;
				double dy = a.y - b.y;
				double d = Math.hypot(dx, dy);
				if (d < 1) {
					// nodes on one spot are pushed apart along a direction given by their index
					dx = Math.cos(i + j);
					dy = Math.sin(i + j);
					d = 1;
				}
				double f = REPULSION / (d * d);
				addForce(force.get(nodes.get(i)), f * dx / d, f * dy / d);
				addForce(force.get(nodes.get(j)), -f * dx / d, -f * dy / d);
			}
		}
		// every transition pulls its two ends together like a spring
		for (LTSTransition t : lts.getTransitions()) {
			Point2D.Double a = positions.get(t.getNode1());
			Point2D.Double b = positions.get(t.getNode2());
			if (a == null || b == null || a == b) {
				continue;
			}
			double d = Math.max(a.distance(b), 1);
			double f = SPRING * (d - SPRING_LENGTH);
			addForce(force.get(t.getNode1()), f * (b.x - a.x) / d, f * (b.y - a.y) / d);
			addForce(force.get(t.getNode2()), f * (a.x - b.x) / d, f * (a.y - b.y) / d);
		}
		double moved = 0;
		for (LTSNode n : nodes) {
			Point2D.Double f = force.get(n);
			double len = Math.hypot(f.x, f.y);
			if (len > MAX_STEP) {
				f.x = f.x * MAX_STEP / len;
				f.y = f.y * MAX_STEP / len;
				len = MAX_STEP;
			}
			Point2D.Double p = positions.get(n);
			p.x += f.x;
			p.y += f.y;
			moved += len;
		}
		repaint();
		return moved;
	}

	private static void addForce(Point2D.Double force, double x, double y) {
		force.x += x;
		force.y += y;
	}

	/**
	 * Show a box with the title and the message over the view until hideMessage() or a click.
	 */
	public void showMessage(String title, String message) {
		this.messageTitle = title;
		this.message = message;
		repaint();
	}

	public void hideMessage() {
		messageTitle = null;
		message = null;
		repaint();
	}

	/**
	 * Fill each node by its bisimulation colour: nodes of one colour number share a fill.
	 */
	public void showColors() {
		HashMap<LTSNode, Integer> colours = LTS.colorLTS(lts);
		TreeSet<Integer> numbers = new TreeSet<Integer>(colours.values());
		fills.clear();
		for (LTSNode n : colours.keySet()) {
			// the golden ratio spreads the hues, so no two colour numbers get one fill
			float hue = (float) ((numbers.headSet(colours.get(n)).size() * 0.618034) % 1.0);
			fills.put(n, Color.getHSBColor(hue, 0.45f, 1.0f));
		}
		repaint();
	}

	public void setTool(int tool) {
		this.tool = tool;
		source = null;
	}

	/**
	 * Write into the LTS, as an entry with no move, each node shown that no entry holds any more.
	 */
	public void flushChanges() {
		Collection<LTSNode> held = new HashSet<LTSNode>(lts.getNodes(false));
		for (LTSNode n : positions.keySet()) {
			if (!held.contains(n)) {
				lts.addTransition(new LTSTransition(n, null, ""));
			}
		}
	}

	// ____________________________________________________
	// Editing tools

	private void handlePress(int x, int y) {
		if (message != null) {
			// a click only dismisses the message
			hideMessage();
			return;
		}
		LTSNode node = nodeAt(x, y);
		if (tool == 1 && node != null) {
			selected.add(node);
		} else if (tool == 8 && node != null) {
			selected.remove(node);
		} else if (tool == 2 && node != null) {
			lts.setStartNode(node);
		} else if (tool == 3 && node == null) {
			String name = askName("Name of the new node:");
			if (name != null) {
				LTSNode n = new LTSNode(name);
				lts.addTransition(new LTSTransition(n, null, ""));
				positions.put(n, new Point2D.Double(x, y));
			}
		} else if (tool == 4 && node != null) {
			if (source == null) {
				source = node;
			} else {
				String name = askName("Name of the new transition:");
				if (name != null) {
					lts.addTransition(new LTSTransition(source, node, name));
				}
				source = null;
			}
		} else if (tool == 5 && node != null) {
			for (LTSTransition t : lts.getTransitions()) {
				if (node.equals(t.getNode1()) || node.equals(t.getNode2())) {
					lts.removeTransition(t);
				}
			}
			positions.remove(node);
			selected.remove(node);
			fills.remove(node);
		} else if (tool == 6) {
			LTSTransition t = transitionAt(x, y);
			if (t != null) {
				lts.removeTransition(t);
			}
		} else if (tool == 7) {
			dragged = node;
		}
		repaint();
	}

	// The name typed in, or null when cancelled or left empty
	private String askName(String question) {
		String name = JOptionPane.showInputDialog(this, question);
		if (name == null || name.isEmpty()) {
			return null;
		}
		return name;
	}

	private LTSNode nodeAt(int x, int y) {
		for (LTSNode n : positions.keySet()) {
			if (positions.get(n).distance(x, y) <= RADIUS) {
				return n;
			}
		}
		return null;
	}

	private LTSTransition transitionAt(int x, int y) {
		FontMetrics fm = getFontMetrics(getFont());
		LinkedHashMap<LTSTransition, Point2D.Double[]> layout = layoutTransitions();
		for (LTSTransition t : layout.keySet()) {
			Point2D.Double[] g = layout.get(t);
			Point2D.Double label = g[3];
			if (Math.abs(x - label.x) <= fm.stringWidth(t.getName()) / 2 + 2
					&& Math.abs(y - label.y) <= fm.getHeight() / 2) {
				return t;
			}
			if (g[1] == null) {
				// a self-loop: a click on its loop above the node
				Point2D.Double p = g[0];
				if (Math.hypot(x - p.x, y - (p.y - RADIUS - 10)) <= 14) {
					return t;
				}
			} else {
				QuadCurve2D curve = new QuadCurve2D.Double(g[0].x, g[0].y, g[1].x, g[1].y, g[2].x, g[2].y);
				double[] c = new double[6];
				double lastX = g[0].x;
				double lastY = g[0].y;
				for (PathIterator it = curve.getPathIterator(null, 1); !it.isDone(); it.next()) {
					it.currentSegment(c);
					if (Line2D.ptSegDist(lastX, lastY, c[0], c[1], x, y) <= 5) {
						return t;
					}
					lastX = c[0];
					lastY = c[1];
				}
			}
		}
		return null;
	}

	/**
	 * Where each transition is drawn: {start, control, end, label} of its curve, or {node, null,
	 * null, label} for a self-loop. Transitions between one pair in one direction stack their
	 * labels.
	 */
	private LinkedHashMap<LTSTransition, Point2D.Double[]> layoutTransitions() {
		LinkedHashMap<LTSTransition, Point2D.Double[]> layout = new LinkedHashMap<LTSTransition, Point2D.Double[]>();
		HashMap<List<LTSNode>, Integer> count = new HashMap<List<LTSNode>, Integer>();
		for (LTSTransition t : lts.getTransitions()) {
			Point2D.Double a = positions.get(t.getNode1());
			Point2D.Double b = positions.get(t.getNode2());
			if (a == null || b == null) {
				continue;
			}
			int k = count.merge(List.of(t.getNode1(), t.getNode2()), 1, Integer::sum) - 1;
			if (t.getNode1().equals(t.getNode2())) {
				layout.put(t, new Point2D.Double[] { a, null, null,
						new Point2D.Double(a.x, a.y - 2 * RADIUS - 12 - 14 * k) });
				continue;
			}
			double d = Math.max(a.distance(b), 1);
			// unit normal to the left of a->b, so the two directions between a pair curve apart
			double nx = (b.y - a.y) / d;
			double ny = -(b.x - a.x) / d;
			Point2D.Double c = new Point2D.Double((a.x + b.x) / 2 + 30 * nx, (a.y + b.y) / 2 + 30 * ny);
			layout.put(t, new Point2D.Double[] { towards(a, c), c, towards(b, c),
					new Point2D.Double((a.x + b.x) / 2 + (22 + 14 * k) * nx, (a.y + b.y) / 2 + (22 + 14 * k) * ny) });
		}
		return layout;
	}

	// The point on the circle of the node at p that faces c
	private static Point2D.Double towards(Point2D.Double p, Point2D.Double c) {
		double d = Math.max(p.distance(c), 1);
		return new Point2D.Double(p.x + (c.x - p.x) * RADIUS / d, p.y + (c.y - p.y) * RADIUS / d);
	}

	// ____________________________________________________
	// Painting

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		if (lts != null) {
			LinkedHashMap<LTSTransition, Point2D.Double[]> layout = layoutTransitions();
			g.setColor(Color.DARK_GRAY);
			for (LTSTransition t : layout.keySet()) {
				Point2D.Double[] p = layout.get(t);
				if (p[1] == null) {
					g.drawOval((int) p[0].x - 10, (int) p[0].y - 2 * RADIUS, 20, 2 * RADIUS - 4);
					drawArrowHead(g, new Point2D.Double(p[0].x + 12, p[0].y - 2 * RADIUS),
							new Point2D.Double(p[0].x + 8, p[0].y - RADIUS + 2));
				} else {
					g.draw(new QuadCurve2D.Double(p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y));
					drawArrowHead(g, p[1], p[2]);
				}
				g.drawString(t.getName(), (int) p[3].x - fm.stringWidth(t.getName()) / 2,
						(int) p[3].y + fm.getAscent() / 2);
			}
			for (LTSNode n : positions.keySet()) {
				int x = (int) positions.get(n).x;
				int y = (int) positions.get(n).y;
				g.setColor(fills.getOrDefault(n, Color.WHITE));
				g.fillOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
				boolean marked = selected.contains(n) || n.equals(source);
				g.setColor(marked ? Color.RED : Color.BLACK);
				g.setStroke(new BasicStroke(marked ? 3 : 1));
				g.drawOval(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS);
				g.setStroke(new BasicStroke(1));
				if (n.equals(lts.getStartNode())) {
					// the start node has a second ring
					g.drawOval(x - RADIUS - 4, y - RADIUS - 4, 2 * RADIUS + 8, 2 * RADIUS + 8);
				}
				g.setColor(Color.BLACK);
				g.drawString(n.getName(), x - fm.stringWidth(n.getName()) / 2, y + fm.getAscent() / 2 - 1);
			}
		}
		// read once, as the message may be hidden while this paints
		String title = messageTitle;
		String text = message;
		if (title != null && text != null) {
			drawMessage(g, title, text);
		}
	}

	// An arrow head at tip, pointing away from from
	private static void drawArrowHead(Graphics2D g, Point2D.Double from, Point2D.Double tip) {
		double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
		int[] xs = { (int) tip.x, (int) (tip.x - 10 * Math.cos(angle - 0.4)), (int) (tip.x - 10 * Math.cos(angle + 0.4)) };
		int[] ys = { (int) tip.y, (int) (tip.y - 10 * Math.sin(angle - 0.4)), (int) (tip.y - 10 * Math.sin(angle + 0.4)) };
		g.fillPolygon(xs, ys, 3);
	}

	// The message box, its text wrapped to fit
	private void drawMessage(Graphics2D g, String title, String text) {
		int width = Math.max(getWidth() * 2 / 3, 200);
		FontMetrics fm = g.getFontMetrics();
		ArrayList<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			if (!line.isEmpty() && fm.stringWidth(line + " " + word) > width - 20) {
				lines.add(line);
				line = word;
			} else {
				line = line.isEmpty() ? word : line + " " + word;
			}
		}
		lines.add(line);
		int height = fm.getHeight() * (lines.size() + 2) + 10;
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2;
		g.setColor(new Color(255, 255, 225));
		g.fillRect(x, y, width, height);
		g.setColor(Color.BLACK);
		g.drawRect(x, y, width, height);
		Font font = g.getFont();
		g.setFont(font.deriveFont(Font.BOLD));
		g.drawString(title, x + 10, y + 5 + fm.getAscent());
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(lines.get(i), x + 10, y + 5 + fm.getAscent() + fm.getHeight() * (i + 2));
		}
	}
}
