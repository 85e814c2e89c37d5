/*
 * GameViewPanel, ShipGraph and HumanBorg are exercised while games run in the background through
 * forkGame. paint draws a component into an off-screen 400×300 image, and pointOf scans that same
 * area with getPlanetIDAt to find a pixel where a given planet is drawn. The person test feeds
 * made-up key and mouse events to the HumanBorg, then checks the fleet and battle that follow.
 */
package syvolia;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.junit.Test;

public class GameViewPanelTest {
	
	static void paint(JComponent component){
		component.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		component.paint(image.getGraphics());
	}
	
	/** A point of the view where the given planet is drawn. */
	static int[] pointOf(GameViewPanel view, int planet){
		// The scan goes column by column and returns the first pixel found; an AssertionError is
		// thrown only if no pixel maps to the planet.
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (view.getPlanetIDAt(x, y) == planet) return new int[]{x, y};
		throw new AssertionError("planet " + planet + " is not drawn");
	}
	
	@Test(timeout = 60000)
	public void defaultPanelBuildsAndTheGraphPaintsWhileAGameRuns() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		GameViewPanel view = new GameViewPanel(game);
		view.createDefaultPanel();
		ShipGraph graph = new ShipGraph(game);
		game.setTurnlimit(1000);
		game.forkGame("maps/map1.txt", new ScriptBot("1 0 50\ngo\n"), new ScriptBot("2 0 30\ngo\n"));
		// The graph is repainted again and again until the forked game records its turns, so
		// painting overlaps a running game.
		while (game.getTurnsForGame() == 0){
			paint(graph);
		}
		paint(view);
		// The point itself is not used: the call only asserts that planet 1 is drawn.
		pointOf(view, 1);
	}
	
	@Test(timeout = 60000)
	public void personSelectsOwnPlanetAndSendsAllOfItsShipsToATarget() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		game.setTurnlimit(4);
		GameViewPanel view = new GameViewPanel(game);
		HumanBorg borg = view.getConnectedHumanBorg();
		borg.setAutoTimeOut(5000000000L);
		game.setTimeLimit(10000000000L);
		game.forkGame(AIGamePlayerTest.map("P 1 1 1 20 0", "P 3 1 0 5 0", "P 3 3 2 5 0"), borg, new ScriptBot());
		while (game.getSharePlanets() == null) Thread.sleep(10);
		paint(view);
		int[] own = pointOf(view, 0);
		int[] target = pointOf(view, 1);
		Thread.sleep(500);
		borg.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '0'));
		borg.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, own[0], own[1], 1, false));
		// After typing '0', the first click picks the person's planet at (1,1) and the second
		// picks the target at (3,1), which is distance 2 away, as the fleet "F 1 20 0 1 2 1"
		// checked below shows.
		borg.mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, target[0], target[1], 1, false));
		while (game.getTurnsForGame() == 0){
			// Enter is typed repeatedly to end each of the person's turns until the game finishes.
			borg.keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
			Thread.sleep(20);
		}
		game.seek(1);
		assertEquals("F 1 20 0 1 2 1", game.getShareFleets().get(0).toString());
		game.seek(2);
		// 20 ships took the target from 5 neutrals
		assertEquals(1, game.getPlanet(1).owner);
		assertEquals(15, game.getPlanet(1).ships);
		
		// a second game on a bigger map: the person's planets come from the new map, so the turns
		// still end without a time-out
		Thread.sleep(200);
		borg.setAutoTimeOut(10000000L);
		game.setTimeLimit(2000000000L);
		game.setTurnlimit(2);
		int winner = game.runGame(AIGamePlayerTest.map("P 1 1 1 20 0", "P 3 1 0 5 0", "P 3 3 2 5 0", "P 5 5 0 5 0"), borg, new ScriptBot());
		assertEquals(game.winMessage(winner), 1, winner);
	}
}
