/*
 * Shows the planets and fleets held by an AIGamePlayer, repaints whenever that player reports an
 * update, and offers replay controls that seek through its turns. Painting scales map coordinates
 * to the panel, flips the y axis and caches one ellipse per planet in lastPlanets, so
 * getPlanetIDAt can turn a mouse position back into a planet index. A lazily created HumanBorg
 * uses that lookup and pushes selections and order paths back here for drawing. Playback steps one
 * turn per tick of a single Swing Timer, whose delay the buttons halve or double.
 */
package syvolia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GameViewPanel extends JPanel
{
	/**
	 * Indexed by owner number, so every planet and fleet owner must lie between 0 and 6; any other
	 * value throws while painting.
	 */
	final static Color[] COLORS = { Color.GRAY, Color.red, Color.green, Color.cyan, Color.blue, Color.yellow, Color.ORANGE };
	private JLabel turnCount;
	private Timer playTimer;
	
	private final AIGamePlayer gamePlayer;
	private HumanBorg borg;
	private HashSet<Integer> selectedPlanets = new HashSet<Integer>();
	/**
	 * Flat list of pairs: entries 2k and 2k+1 are the start and end planet indices of one orange
	 * line, so entries are added two at a time.
	 */
	private List<Integer> highLightPath = new ArrayList<Integer>();
	/**
	 * Rebuilt on each paint and replaced in one assignment; volatile so hit tests on other threads
	 * see the newest complete list. Null until the first paint with planets.
	 */
	private volatile List<Ellipse2D> lastPlanets;
	
	private boolean aa = true;
	private boolean lines = false;
	private double planetScale = 11.0d;
	
	@SuppressWarnings("serial")
	public GameViewPanel(AIGamePlayer game)
	{
		this.turnCount = new JLabel("Turns");
		this.gamePlayer = game;
		
		setFont(new Font("dialog", Font.BOLD, 12));
		setLayout(new FlowLayout(FlowLayout.LEFT));
		
		add(this.turnCount);
		game.addUpdateCallback(new Runnable()
		{
			public void run()
			{
				GameViewPanel.this.repaint();
			}
		});
		
		// Arrow keys need focus, so a mouse press on the panel requests it.
		setFocusable(true);
		addMouseListener(new MouseListener()
		{
			public void mouseReleased(MouseEvent e)
			{}
			
			public void mousePressed(MouseEvent e)
			{
				requestFocus();
			}
			
			public void mouseExited(MouseEvent e)
			{}
			
			public void mouseEntered(MouseEvent e)
			{}
			
			public void mouseClicked(MouseEvent e)
			{}
		});
		
		addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e)
			{}
			
			public void keyReleased(KeyEvent e)
			{}
			
			public void keyPressed(KeyEvent e)
			{
				// Left and right step one turn, up goes back ten and down forward ten; the target
				// is passed to seek unchecked.
				switch (e.getKeyCode())
				{
				case KeyEvent.VK_RIGHT:
				{
					gamePlayer.seek(gamePlayer.getTurn() + 1);
					break;
				}
				case KeyEvent.VK_LEFT:
				{
					gamePlayer.seek(gamePlayer.getTurn() - 1);
					break;
				}
				case KeyEvent.VK_UP:
				{
					gamePlayer.seek(gamePlayer.getTurn() - 10);
					break;
				}
				case KeyEvent.VK_DOWN:
				{
					gamePlayer.seek(gamePlayer.getTurn() + 10);
					break;
				}
				default:
					break;
				}
			}
		});
	}
	
	public JComponent createButtonBar()
	{
		JButton toStart = new JButton("|<<");
		toStart.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stop();
				gamePlayer.seek(0);
			}
		});
		
		JButton back = new JButton("|<");
		back.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stop();
				gamePlayer.seek(gamePlayer.getTurn() - 1);
			}
		});
		
		JButton stop = new JButton("||");
		stop.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stop();
			}
		});
		
		JButton play = new JButton(">");
		play.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The same button starts playback when stopped and doubles the delay when already
				// running.
				if (playTimer != null && playTimer.isRunning()) playSlower();
				else play();
			}
		});
		
		JButton faster = new JButton(">>");
		faster.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				playFaster();
			}
		});
		
		JButton forward = new JButton(">|");
		forward.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gamePlayer.seek(gamePlayer.getTurn() + 1);
			}
		});
		
		JButton last = new JButton(">>|");
		last.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Turns are numbered from 0, so the last one is the count minus one.
				gamePlayer.seek(gamePlayer.getTurnsForGame() - 1);
			}
		});
		
		final JCheckBox aaCheck = new JCheckBox("AA");
		aaCheck.setSelected(aa);
		aaCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				aa = aaCheck.isSelected();
				repaint();
			}
		});
		
		final JCheckBox drawLines = new JCheckBox("drawLines");
		drawLines.setSelected(lines);
		drawLines.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				lines = drawLines.isSelected();
				repaint();
			}
		});
		
		// The value is divided by ten, so 100 gives a scale of 10.0 and 250 gives 25.0; the
		// field's initial 11.0 holds until the slider first moves.
		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 1000, 100);
		slider.setValue(100);
		slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setPlanetScale(slider.getValue() / 10.0d);
				repaint();
			}
		});
		
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(toStart);
		box.add(back);
		box.add(stop);
		box.add(play);
		box.add(faster);
		box.add(forward);
		box.add(last);
		box.add(Box.createHorizontalStrut(5));
		box.add(aaCheck);
		box.add(drawLines);
		box.add(slider);
		box.add(Box.createHorizontalGlue());
		
		return box;
	}
	
	public JComponent createDefaultPanel()
	{
		ShipGraph comp = new ShipGraph(gamePlayer);
		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, comp, this);
		pane.setOneTouchExpandable(true);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(pane, BorderLayout.CENTER);
		
		panel.add(createButtonBar(), BorderLayout.SOUTH);
		
		return panel;
	}
	
	public void play()
	{
		// The timer is made once and kept, so later plays reuse its current delay.
		if (playTimer == null)
		{
			ActionListener play = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Stops itself on the last turn, e.g. with 50 turns it stops after showing
					// turn 49.
					if (gamePlayer.getTurn() < (gamePlayer.getTurnsForGame() - 1))
					{
						gamePlayer.seek(gamePlayer.getTurn() + 1);
					} else playTimer.stop();
				}
			};

			playTimer = new Timer(100, play);
		}
		
		// Pressing play on the final turn rewinds to turn 0 first, so playback restarts instead of
		// ending at once.
		if (gamePlayer.getTurn() >= (gamePlayer.getTurnsForGame() - 1)) gamePlayer.seek(0);
		
		playTimer.start();
	}
	
	public void playFaster()
	{
		if (playTimer == null) return;
		// Halves the delay, never below 1 ms: 100, 50, 25, 12, 6, 3, 1, then stays at 1.
		playTimer.setDelay(Math.max(playTimer.getDelay() / 2, 1));
	}
	
	public void playSlower()
	{
		if (playTimer == null) return;
		// Doubles with no upper limit, e.g. 100 to 200 to 400.
		playTimer.setDelay(playTimer.getDelay() * 2);
	}
	
	public void stop()
	{
		if (playTimer == null) return;
		playTimer.stop();
	}
	
	public double getPlanetScale()
	{
		return planetScale;
	}
	
	public void setPlanetScale(double planetScale)
	{
		this.planetScale = planetScale;
	}
	
	/**
	 * Creates the HumanBorg once and registers it for mouse, motion and key events; later calls
	 * return the same instance. If construction throws, the trace is printed, null is returned and
	 * the next call tries again.
	 */
	public HumanBorg getConnectedHumanBorg()
	{
		if (borg != null) return borg;
		
		try
		{
			borg = new HumanBorg(this);
			addMouseMotionListener(borg);
			addMouseListener(borg);
			addKeyListener(borg);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return borg;
	}
	
	public void addSelectedPlanetID(int planetId)
	{
		this.selectedPlanets.add(planetId);
	}
	
	public void removeSelectedPlanetID(int planetId)
	{
		this.selectedPlanets.remove(planetId);
	}
	
	public void clearAllSelectedPlanets()
	{
		this.selectedPlanets.clear();
	}
	
	public void addHighlightPath(int from, int to)
	{
		this.highLightPath.add(from);
		this.highLightPath.add(to);
	}
	
	public void clearHighlightPaths()
	{
		this.highLightPath.clear();
	}
	
	/**
	 * Returns the index of the first cached ellipse containing the point, so where planets overlap
	 * the lower index wins; -1 on a miss or before any paint.
	 */
	public int getPlanetIDAt(double x, double y)
	{
		List<Ellipse2D> planets = this.lastPlanets;
		if (planets == null) return -1;
		
		for (int i = 0; i < planets.size(); i++)
		{
			if (planets.get(i).contains(x, y)) return i;
		}
		
		return -1;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Rectangle2D mapBounds = gamePlayer.getMapBounds();
		List<Fleet> fleets = gamePlayer.getShareFleets();
		List<Planet> planets = gamePlayer.getSharePlanets();
		// Nothing is drawn until the game has bounds, fleet and planet lists and at least one
		// planet; lastPlanets then keeps its previous value.
		if (mapBounds == null || fleets == null || planets == null || planets.isEmpty()) return;
		
		// Draws on a copy so the antialiasing hint and colours stay out of the caller's Graphics;
		// the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		if (aa) g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// 75 pixels are held back in each dimension and split between both sides; integer division
		// makes dx 37 and dy -37.
		int padding = 75;
		int rheight = getHeight();
		int width = getWidth() - padding;
		int height = getHeight() - padding;
		
		double mapWidth = mapBounds.getWidth();
		double mapHeight = mapBounds.getHeight();
			
		// Separate x and y scales stretch the map to fill the panel, e.g. 500 px over a 20-unit
		// map gives 25 px per unit.
		double xs = width / mapWidth;
		double ys = height / mapHeight;
		
		double dx = padding / 2;
		double dy = -padding / 2;
		
		this.turnCount.setText("Turn " + gamePlayer.getTurn() + "/" + gamePlayer.getTurnsForGame());
		
		List<Ellipse2D> newLastPlanets = new ArrayList<Ellipse2D>();
		for (int i = 0; i < planets.size(); i++)
		{
			Planet p = planets.get(i);
			g2d.setColor(COLORS[p.owner]);
			// Radius follows the square root of growth plus one half: growth 3 at scale 11 gives
			// sqrt(3.5)*11, about 20.6 px, and growth 0 still gives about 7.8 px.
			double r = Math.sqrt(p.growth + 0.5d) * this.planetScale;
			double x = (p.x * xs) - r + (dx);
			// Screen y grows downward, so map y is subtracted from the panel height; subtracting r
			// too makes (x, y) the top-left of the bounding box.
			double y = rheight - ((p.y * ys) + r) + dy;
			
			Ellipse2D shape = new Ellipse2D.Double(x, y, 2.0d * r, 2.0d * r);
			// Added in planet order, so an ellipse's list index equals the planet's index.
			newLastPlanets.add(shape);
			
			g2d.fill(shape);
			if (selectedPlanets.contains(i)) g2d.setColor(Color.ORANGE);
			else g2d.setColor(Color.BLACK);
			
			g2d.draw(shape);
			String s = p.ships + "+" + p.growth;
			Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(s, g2d);
			// Centres the ships+growth text by offsetting the circle centre by the text bounds'
			// centre.
			g2d.drawString(s, (float) ((x + r) - bounds.getCenterX()), (float) ((y + r) - bounds.getCenterY()));
		}
		this.lastPlanets = newLastPlanets;
		
		g2d.setColor(Color.ORANGE);
		// Each pair must name planets drawn in this paint, or get throws.
		for (int i = 0; i < this.highLightPath.size(); i += 2)
		{
			Ellipse2D pa = this.lastPlanets.get(this.highLightPath.get(i));
			Ellipse2D pb = this.lastPlanets.get(this.highLightPath.get(i + 1));
			g2d.draw(new Line2D.Double(pa.getCenterX(), pa.getCenterY(), pb.getCenterX(), pb.getCenterY()));
		}
		
		for (Fleet f : fleets)
		{
			// t runs from 1 at departure to 0 on arrival; with 3 of 4 turns left, t is 0.75 and
			// the fleet sits a quarter of the way from source to destination.
			double t = f.turnsLeft / (double) f.totalTurns;
			double x = (1.0f - t) * f.destination.x + t * f.source.x;
			x = (x * xs) + dx;
			double y = (1.0f - t) * f.destination.y + t * f.source.y;
			y = rheight - (y * ys) + dy;
			
			if (lines)
			{
				// The mask keeps the RGB bits and sets alpha to 0x3F, about a quarter opaque, for
				// a faint line from destination to fleet.
				g2d.setColor(new Color((0x3FFFFFFF & COLORS[f.owner].getRGB()), true));
				g2d.draw(new Line2D.Double((f.destination.x * xs) + dx, rheight - (f.destination.y * ys) + dy, x, y));
			}
			g2d.setColor(COLORS[f.owner].darker());
			
			String s = f.ships + "";
			Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(s, g2d);
			
			g2d.drawString(s, (float) (x - bounds.getCenterX()), (float) (y - bounds.getCenterY()));
		}
		
		g2d.dispose();
	}

	/**
	 * args[0] goes to runGame and args[1], args[2] start the two process bots. With args[1] alone,
	 * the person plays as player 1 through the connected HumanBorg against that bot. Fewer than two
	 * arguments throws and the trace is printed. The finished game is saved, then replayed.
	 */
	public static void main(String[] args)
	{
		try
		{
			JFrame frame = new JFrame("Dood");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(500, 500);
			
			AIGamePlayer player = new AIGamePlayer();
			
			GameViewPanel view = new GameViewPanel(player);
			Bot bota = args.length == 2 ? view.getConnectedHumanBorg() : new Bot.ProcessBot(args[1], false);
			Bot botb = new Bot.ProcessBot(args[args.length == 2 ? 1 : 2], false);
			
			frame.add(view.createDefaultPanel());
			
			frame.setVisible(true);
			
			player.setTimeLimit(1000000000L);
			
			// Attaches a HumanBorg to the view even when two process bots play; with two arguments
			// this returns the instance made above.
			view.getConnectedHumanBorg();
			
			int w = player.runGame(args[0], bota, botb);
			System.out.println(player.winMessage(w));
			player.save("saveGame");
			// Starts replay; it rewinds to turn 0 only if the current turn is already the last.
			view.play();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
