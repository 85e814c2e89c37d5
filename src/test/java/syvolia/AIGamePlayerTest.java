/*
 * Whole games are run through AIGamePlayer against bot programs started as child processes or
 * against in-process ScriptBots, and the turns it records are then checked through seek,
 * getPlanet, getSharePlanets and getShareFleets. map writes temporary map files for the small
 * cases, and state flattens a sought turn into save-format text so two games can be compared turn
 * by turn. The tests cover the tournament output of main, save and load, TCP play against the
 * server program, halting a forked game, the battle and growth rules, and the removal of a player
 * for an illegal order or a time-out.
 */
package syvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;

public class AIGamePlayerTest {
	
	/**
	 * ProcessBot splits this command on spaces, so it starts the StandInBot class from the
	 * compiled test classes; those classes must already be built under target/test-classes.
	 */
	static final String BOT = "java -cp target/test-classes StandInBot";
	
	static String map(String... lines) throws IOException {
		File file = File.createTempFile("map", ".txt");
		// The file is removed when the JVM exits, and its path is what runGame and forkGame take
		// as a map.
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		for (String line:lines) writer.write(line + "\n");
		writer.close();
		return file.getPath();
	}
	
	/** Planets and fleets of the turn sought, in the save format. */
	static String state(AIGamePlayer game, int turn){
		game.seek(turn);
		StringBuilder s = new StringBuilder();
		// Planets end in ':' and fleets in ',', so a state string holds a ',' only when that turn
		// has at least one fleet in flight.
		for (Planet p:game.getSharePlanets()) s.append(p.toSaveGameString()).append(':');
		for (Fleet f:game.getShareFleets()) s.append(f.toSaveGameString()).append(',');
		return s.toString();
	}
	
	@Test
	public void tournamentPrintsResultsAndSaveWritesGamesThatLoad() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output of main is captured here, and the finally block restores the console even when
		// main throws.
		System.setOut(new PrintStream(out, true));
		try{
			AIGamePlayer.main(new String[]{"-save", "-o", "5000", "maps/map1.txt", BOT, BOT});
		}finally{
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		// One game gives exactly two lines: its result line, then the summary over all games.
		assertEquals(out.toString(), 2, lines.length);
		assertTrue(lines[0], lines[0].matches("Player [12] wins in \\d+ turns\tagaist " + BOT + " on map maps/map1.txt game:0"));
		assertTrue(lines[1], lines[1].matches("Wins [01] out of 1 in an average of \\d+\\.0 turns"));
		// The save file name follows the result: Win when player 1 won, otherwise Loss, with game
		// index 0.
		File saved = new File(lines[0].startsWith("Player 1") ? "Win.game.0.txt" : "Loss.game.0.txt");
		try{
			AIGamePlayer loaded = new AIGamePlayer();
			loaded.load(saved.getPath());
			assertEquals(lines[0], "in " + loaded.getTurnsForGame() + " turns", lines[0].replaceAll(".* (in \\d+ turns).*", "$1"));
		}finally{
			// The delete runs in finally, so the file goes even when the load check fails, and
			// asserting true also proves the file was written.
			assertTrue(saved.delete());
		}
	}
	
	@Test
	public void saveThenLoadGivesBackEveryTurn() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		game.setTimeLimit(5000000000L);
		game.setTurnlimit(60);
		game.addUpdateCallback(new Runnable(){ public void run(){} });
		game.runGame("maps/map1.txt", new Bot.ProcessBot(BOT, false), new Bot.ProcessBot(BOT, false));
		File file = File.createTempFile("game", ".txt");
		file.deleteOnExit();
		game.save(file.getPath());
		
		AIGamePlayer loaded = new AIGamePlayer();
		loaded.addUpdateCallback(new Runnable(){ public void run(){} });
		loaded.load(file.getPath());
		assertEquals(game.getTurnsForGame(), loaded.getTurnsForGame());
		// A fleet must be in flight at turn 30, so the turn-by-turn comparison below covers fleets
		// as well as planets.
		assertTrue(state(game, 30).contains(","));
		for (int turn = 0; turn < game.getTurnsForGame(); turn++){
			assertEquals("turn " + turn, state(game, turn), state(loaded, turn));
		}
	}
	
	@Test
	public void tcpPlayPassesOrdersAndRecordsTheServersTurns() throws Exception {
		Process server = new ProcessBuilder("java", "-cp", "target/test-classes", "StandInServer", "0", "maps/map1.txt", "5").start();
		try{
			// The server program's first output line is "listening on port N", and the port number
			// is taken from it.
			String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			AIGamePlayer game = new AIGamePlayer();
			game.addUpdateCallback(new Runnable(){ public void run(){} });
			int winner = game.tcpPlay("localhost", Integer.parseInt(port.replace("listening on port ", "")), "tester", null, new Bot.ProcessBot(BOT, false));
			// the first of the 5 turns builds the map; the bot's orders come back as fleets a turn later
			assertEquals(4, game.getTurnsForGame());
			game.seek(0);
			assertEquals(105, game.getPlanet(1).ships);
			assertEquals("[F 1 50 1 5 13 13]", game.getShareFleets().toString());
			game.seek(3);
			// From 105 at turn 0 to 120 at turn 3, planet 1 gains 15 over three turns, which is
			// growth 5 per turn.
			assertEquals(120, game.getPlanet(1).ships);
			assertEquals("[F 1 57 1 5 13 13]", game.getShareFleets().toString());
			assertEquals(1, winner);
		}finally{
			server.destroy();
		}
	}
	
	@Test
	public void haltedBackgroundGameEnds() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		game.setSpeed(20);
		game.forkGame("maps/map1.txt", new ScriptBot(), new ScriptBot());
		Thread.sleep(300);
		game.haltGame();
		// This waits up to 100 × 20 ms, about 2 s, for the halted game to record its turns; the
		// count is 0 until the game has ended.
		for (int i = 0; i < 100 && game.getTurnsForGame() == 0; i++) Thread.sleep(20);
		assertTrue("" + game.getTurnsForGame(), game.getTurnsForGame() > 1 && game.getTurnsForGame() < 100);
	}
	
	@Test
	public void battlesTakeHoldOrTieAndOwnedPlanetsGrow() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		game.setTurnlimit(2);
		String map = map("P 0 0 1 30 1", "P 1 0 0 5 3", "P 0 1 2 8 0", "P -1 0 0 6 0");
		// The second ScriptBot has no answers, so it replies "go" every turn and sends no fleets.
		game.runGame(map, new ScriptBot("0 1 10\n0 2 4\n0 3 6\ngo\n"), new ScriptBot());
		game.seek(1);
		// planet 0 sent 20 and grew 1; 10 took planet 1 from 5 neutrals; 4 did not take planet 2
		// from 8; 6 against 6 left planet 3 neutral and empty, where growth 3 was not added
		assertEquals("1 11 1 5 2 4 0 0", owners(game));
		// With growth 3, planet 1 goes from 5 to 8, and planet 0 goes from 11 to 12 with growth 1.
		game.seek(2);
		assertEquals("1 12 1 8 2 4 0 0", owners(game));
	}
	
	static String owners(AIGamePlayer game){
		String s = "";
		for (int i = 0; i < 4; i++) s += " " + game.getPlanet(i).owner + " " + game.getPlanet(i).ships;
		return s.trim();
	}
	
	@Test
	public void illegalOrderAndTimeOutRemoveThatPlayer() throws Exception {
		AIGamePlayer game = new AIGamePlayer();
		game.setTimeLimit(100000000L);
		// The two players own one planet each, planet 0 and planet 1, both holding 10 ships.
		String map = map("P 0 0 1 10 1", "P 3 0 2 10 1");
		
		// the valid order before the illegal one is dropped with its player, so the game ends at once
		int winner = game.runGame(map, new ScriptBot(), new ScriptBot("1 0 4\n1 1 5\ngo\n"));
		assertEquals(1, winner);
		assertEquals(1, game.getTurnsForGame());
		// Once player 2 is removed, its planet is left with owner 0.
		assertEquals(0, game.getPlanet(1).owner);
		assertTrue(game.winMessage(winner).endsWith("Player 2 Message:Illegal fleet request!"));
		
		// an empty line before go is no time-out
		winner = game.runGame(map, new ScriptBot((String) null), new ScriptBot("\ngo\n"));
		assertEquals(2, winner);
		assertEquals(0, game.getPlanet(0).owner);
		String message = game.winMessage(winner);
		assertTrue(message, message.endsWith("Player 1 Message:You have timed out"));
		assertFalse(message, message.contains("Illegal"));
	}
}
