/*
 * Lets a person act as a bot: the game talks to it through two in-memory pipes, a background
 * thread parses the game's lines, and mouse and key events on the view become order lines. The
 * first turn's P lines build the planet list and later turns update it in place by index. At each
 * g line the thread waits for Enter or the auto timeout, then writes go. Clicks select owned
 * planets and send a share of their ships, set with digit keys, to a target.
 */
package syvolia;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

class HumanBorg extends MouseAdapter implements Bot, Runnable, KeyListener
{
	private Writer botWriter;
	private Reader botReader = null;
	
	private BufferedWriter localWriter;
	private BufferedReader localReader;
	
	private Thread thread;
	private volatile boolean halt;
	private volatile boolean goNow;
	
	private double sendRatio = 1D / 2D;
	
	/**
	 * Built by the reader thread on the first turn and read by click handling on the event thread;
	 * null until the first g line.
	 */
	private List<Planet> planets;
	
	private final GameViewPanel view;
	
	private HashSet<Integer> selected = new HashSet<Integer>();
	/**
	 * Nanoseconds, compared with System.nanoTime differences: 0.9 s before go is sent without
	 * Enter.
	 */
	private long autoTimeOut = 900000000L; 
	
	public HumanBorg(GameViewPanel view) throws IOException
	{
		this.view = view;
	}
	
	public void mouseClicked(MouseEvent e)
	{
		if (planets == null) return;
		int p = view.getPlanetIDAt(e.getX(), e.getY());
		if (p == -1) return;
		
		Planet planet = planets.get(p);
		// Player 1 is this bot's side. An owned planet toggles selection when shift is held or
		// nothing is selected; any other click sends the selection to it.
		if (planet.owner == 1 && (e.isShiftDown() || selected.isEmpty()))
		{
			if (selected.contains(p))
			{
				selected.remove(p);
				view.removeSelectedPlanetID(p);
			}
			else 
			{
				selected.add(p);
				view.addSelectedPlanetID(p);
			}
		}
		else dispatchFleets(p);
		view.repaint();
	}
	
	private void dispatchFleets(int destination)
	{
		try
		{
			for (int i : selected)
			{
				Planet p = planets.get(i);
				// Rounds down: 50 ships at 0.5 sends 25, but 3 ships at 0.3 sends none and writes
				// no order.
				int ships = (int) Math.floor(p.ships * sendRatio);
		
				if (ships > 0 && p.owner == 1 && i != destination)
				{
					localWriter.write(i + " " + destination + " " + ships + "\n");
					// Deducted locally so another send this turn uses the remainder, until the
					// next P line overwrites it.
					planets.get(i).ships -= ships;
					
					view.addHighlightPath(i, destination);
				}
			}
			localWriter.flush();
			selected.clear();
			view.clearAllSelectedPlanets();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public void gameEnd()
	{
		halt = true;
		
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
		}
	}
	
	public void gameStart()
	{
		if (thread != null && thread.isAlive()) return;
		
		try
		{
			halt = false;
			if (thread != null && thread.isAlive()) thread.interrupt();
			// A new game fills the planet list from its own map, with nothing selected.
			planets = null;
			selected.clear();
			view.clearAllSelectedPlanets();
			
			// First pipe carries orders from localWriter to the game via getReader; second carries
			// the game's output from getWriter to localReader.
			PipedInputStream pis = new PipedInputStream();
			PipedOutputStream pos = new PipedOutputStream(pis);
			localWriter = new BufferedWriter(new OutputStreamWriter(pos));
			
			botReader = new InputStreamReader(pis);
			
			pis = new PipedInputStream();
			pos = new PipedOutputStream(pis);
			botWriter = new BufferedWriter(new OutputStreamWriter(pos));
			
			localReader =  new BufferedReader(new InputStreamReader(pis));
			
			thread = new Thread(this);
			thread.start();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public Reader getReader()
	{
		return botReader;
	}
	
	public Writer getWriter()
	{
		return botWriter;
	}
	
	public void halt()
	{
		halt = true;
	}
	
	public void keyTyped(KeyEvent e)
	{
		if (e.getKeyChar() == '\n')
		{
			goNow = true;
			return;
		}
		
		switch (e.getKeyChar())
		{
		case '0':
		{
			sendRatio = 1D;
			break;
		}
		case '1':
		{
			sendRatio = 1D / 10D;
			break;
		}
		case '2':
		{
			sendRatio = 2D / 10D;
			break;
		}
		case '3':
		{
			sendRatio = 3D / 10D;
			break;
		}
		case '4':
		{
			sendRatio = 4D / 10D;
			break;
		}
		case '5':
		{
			sendRatio = 5D / 10D;
			break;
		}
		case '6':
		{
			sendRatio = 6D / 10D;
			break;
		}
		case '7':
		{
			sendRatio = 7D / 10D;
			break;
		}
		case '8':
		{
			sendRatio = 8D / 10D;
			break;
		}
		case '9':
		{
			sendRatio = 9D / 10D;
			break;
		}
		}
	}
	
	public void keyPressed(KeyEvent e)
	{}
	
	public void keyReleased(KeyEvent e)
	{}
	
	public void run()
	{
		try
		{
			String line  = localReader.readLine();
			
			int planetIndex = 0;
			List<Planet> localPlanet = new ArrayList<Planet>();
			
			while (line != null && !halt)
			{
				// Lines must be non-empty, since charAt(0) throws on an empty one; other leading
				// characters are skipped.
				switch (line.charAt(0))
				{
					case 'P':
					{
						if (planets != null) planets.get(planetIndex).update(line);
						else localPlanet.add(new Planet(line));
						planetIndex++;
						break;
					}
					case 'g':
					{
						planetIndex = 0;
						
						if (planets == null) planets = localPlanet;
						startTimingGo();
						break;
					}
				}
				
				try
				{
					line = localReader.readLine();
				} catch (InterruptedIOException e)
				{
					// reading was interrupted, leave the loop
					line = null;
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void startTimingGo()
	{
		try
		{
			long time = System.nanoTime();
			goNow = false;
			// Polls every 10 ms; an interrupt during sleep lands in the empty catch, so go is not
			// written.
			while (!goNow)
			{
				if (System.nanoTime() - time < autoTimeOut) Thread.sleep(10);
				else break;
			}
			
			view.clearHighlightPaths();
			localWriter.write("go\n");
			localWriter.flush();
		} catch(Exception e) { }
	}
	
	private class Planet
	{
		int owner;
		int ships;
		double x, y;
		int growth;
		
		public Planet(String line)
		{
			update(line);
		}
		
		public void update(String line)
		{
			StringTokenizer tokens = new StringTokenizer(line);
			// Skips the leading token, then reads x, y, owner, ships and growth in that order.
			tokens.nextToken();
			x = Double.parseDouble(tokens.nextToken());
			y = Double.parseDouble(tokens.nextToken());
			owner = Integer.parseInt(tokens.nextToken());
			ships = Integer.parseInt(tokens.nextToken());
			growth = Integer.parseInt(tokens.nextToken());
		}
		
		public int distance(Planet p)
		{
			double dx = x - p.x;
			double dy = y - p.y;
			return (int)Math.ceil(Math.sqrt( dx * dx + dy * dy ));
		}
	}

	public long getAutoTimeOut()
	{
		return autoTimeOut;
	}

	public void setAutoTimeOut(long autoTimeOut)
	{
		this.autoTimeOut = autoTimeOut;
	}
}
