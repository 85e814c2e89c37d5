/*
 * Draws each bot's ship count as a solid line and its income as a dotted line over all recorded
 * turns, with a black marker at the current turn and coloured labels showing both values at that
 * turn. Both histories are flat lists read with a stride of bot count plus one, indexed together.
 * The game player's update callback triggers repaint, and paintComponent rebuilds the labels
 * whenever the bot count changes. Pressing or dragging the mouse maps the x position to a turn and
 * seeks there.
 */
package syvolia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ShipGraph extends JPanel
{
	private final AIGamePlayer gamePlayer;
	/**
	 * The arrays start empty, so the first paint with history sees a size mismatch and builds the
	 * labels.
	 */
	private JLabel shipCountLabels[] = new JLabel[0];
	private JLabel incomeLabels[] = new JLabel[0];
	private Stroke defaultStroke = new BasicStroke(1); 
	/**
	 * A dash pattern of 1 on and 3 off gives the dotted income lines.
	 */
	private Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 1, 3 }, 0); 
	ShipGraph(AIGamePlayer game)
	{
		gamePlayer = game;
		setMinimumSize(new Dimension(0,0));
		setPreferredSize(new Dimension(200, 100));
		setBorder(BorderFactory.createEtchedBorder());
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		setLayout(fl);
		DangerMouse dm = new DangerMouse();
		addMouseMotionListener(dm);
		addMouseListener(dm);
		game.addUpdateCallback(new Runnable()
		{
			public void run()
			{
				repaint();
			}
		});
	}
	class DangerMouse extends MouseAdapter
	{
	    @Override
	    public void mousePressed(MouseEvent e)
	    {
	    	setTurn(e);
	    }
	    @Override
	    public void mouseDragged(MouseEvent e)
	    {
	    	setTurn(e);
	    }
		private void setTurn(MouseEvent e)
		{
			// For example, width 200, a click at x 50 and 80 turns give t 0.25 and seek to turn
			// 20; dragging past an edge passes a value outside that range.
			double t = (double)e.getX() / getWidth();
	    	int position = (int) Math.rint(gamePlayer.getTurnsForGame() * t);
	    	gamePlayer.seek(position);
		}
	}
	
	private JLabel createLabel(int owner)
	{
		final JLabel label = new JLabel("     ", SwingConstants.RIGHT);
		// Owner i takes COLORS[i + 1], the same colour paintComponent uses for bot i's lines.
		label.setForeground(GameViewPanel.COLORS[owner + 1]);
		label.setMinimumSize(new Dimension(60, 10));
		label.setPreferredSize(new Dimension(60, 10));
		return label;
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		List<Integer> sizeHistory = gamePlayer.getShareShipCountHistory();
		List<Integer> incomeHistory = gamePlayer.getShareIncomeHistory();
		
		// Nothing is drawn until history exists, but the Graphics copy is still disposed.
		if(sizeHistory == null || sizeHistory.isEmpty())
		{
			g2d.dispose();
			return;
		}
		int botCount = gamePlayer.getBotCount();
		if(botCount != shipCountLabels.length)
		{
			shipCountLabels = new JLabel[gamePlayer.getBotCount()];
			incomeLabels = new JLabel[gamePlayer.getBotCount()];
			// Drops the old label boxes, then adds one vertical box per bot with ship count above
			// income.
			removeAll();
			for(int i = 0; i < shipCountLabels.length; ++i)
			{
				shipCountLabels[i] = createLabel(i);
				incomeLabels[i] = createLabel(i);
				Box box = Box.createVerticalBox();
				box.add(shipCountLabels[i]);
				box.add(incomeLabels[i]);
				add(box);
			}
		}
		// History holds one block of botCount + 1 entries per turn; the first entry of each block is skipped
		for(int i = 0; i < botCount; ++i)
		{
			// For example, with 2 bots at turn 3, bot 0 reads index 1 + 3*3 = 10.
			int index = i + 1 + gamePlayer.getTurn()*(botCount + 1);
			if(index < 0 || index >= sizeHistory.size())
			{
				// A turn outside the history falls back to the last block; with size 12 and 2
				// bots, bot 0 reads index 10.
				index = i + 1 + sizeHistory.size() - botCount - 1;	
			}
			String s = sizeHistory.get(index).toString();
			String income = incomeHistory.get(index).toString();
			shipCountLabels[i].setText(s);
			incomeLabels[i].setText(income);
		}
		
		int padding = 10;	
		int width = getWidth();
		int height = getHeight() - padding;
		// Half the padding is left above the plot and half below.
		g2d.translate(0, padding / 2);
		int bc = botCount+1;
		int graphWidth = sizeHistory.size()/bc;
		int graphHeight = 0;
		int incomeHeight = 0;
		// Each history is scaled by its own maximum, so both charts fill the full height.
		for(int i = 0; i < sizeHistory.size(); ++i)
		{
			if(i % bc != 0)
			{
				graphHeight = Math.max(graphHeight, sizeHistory.get(i).intValue());
				incomeHeight = Math.max(incomeHeight, incomeHistory.get(i).intValue());
			}
		}
		double xs = (double)width/graphWidth;
		double ys = (double)height/graphHeight;
		double iys = (double)height/incomeHeight;
		for(int i = 0; i < botCount; ++i)
		{
			GeneralPath gp = new GeneralPath();
			GeneralPath ipath = new GeneralPath();
			ipath.moveTo(0, height - incomeHistory.get(i + 1) * iys);
			gp.moveTo(0, height - sizeHistory.get(i + 1) * ys);
			for(int j = i + 1; j < sizeHistory.size(); j += bc)
			{
				// Because j - 1 - i is a multiple of bc, x is the block number times xs; with bc
				// 3, i 0 and j 7 that is block 2.
				gp.lineTo((j - 1 - i)*xs/bc, height - sizeHistory.get(j) * ys);
				ipath.lineTo((j - 1 - i)*xs/bc, height - incomeHistory.get(j) * iys);
			}
			g2d.setStroke(defaultStroke);
			g2d.setColor(GameViewPanel.COLORS[i + 1]);
			g2d.draw(gp);
			g2d.setStroke(dashStroke);
			g2d.draw(ipath);
		}
		// The marker uses the same per-turn spacing as the plotted points.
		double x = xs*gamePlayer.getTurn();
		g2d.setColor(Color.black);
		g2d.draw(new Line2D.Double(x, -10, x, height + 10));
		g2d.dispose();
	}
}
