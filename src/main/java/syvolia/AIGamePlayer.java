/*
 * Runs a turn-based game in which players own planets and send fleets between them, either locally
 * against Bot objects fed through their readers and writers, against a remote server over TCP, or
 * by replaying a file written by save. In a local game, runGame loops sendStateData,
 * receiveCommands and stepGame, and checkWinner decides when the loop ends. Each recordHistory
 * call appends one turn of planet owners and ships, per-player totals and a fleet snapshot, which
 * lets seek restore any recorded turn. The isRecording lock is held through a whole game run or
 * load, while seek and save only tryLock and silently do nothing when another thread holds it.
 * modelUpdate publishes copies into the volatile share fields and runs the registered callbacks so
 * that viewers on other threads can read the state.
 */
package syvolia;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance holds one game at a time; initState wipes the previous game whenever a new run,
 * load or TCP session starts.
 */
public class AIGamePlayer {
	
	public static final int TIMEOUT = -1;
	public static final int ILLEGAL_FLEET = -2;
	
	/**
	 * Highest owner id seen on any planet, so the per-player arrays are sized botCount + 1 and
	 * index 0 is the neutral owner.
	 */
	private int botCount;
	private List<Fleet> fleets = new LinkedList<Fleet>();
	/**
	 * One fleet list per recorded turn, indexed by turn number, which seek reads back.
	 */
	private ArrayList<List<Fleet>> fleetRecord = new ArrayList<List<Fleet>>();
	private Rectangle2D mapBounds;
	
	private ArrayList<Planet> planets = new ArrayList<Planet>();
	private List<Integer> planetHistory = new ArrayList<Integer>();
	/**
	 * Reentrant, so seek and save can still take it through tryLock from a thread that already
	 * holds it, as load does when it calls seek(0).
	 */
	private ReentrantLock isRecording = new ReentrantLock();
	
	/**
	 * Indexed by player number minus one; filled on a timeout or an illegal order and appended to
	 * the text built by winMessage.
	 */
	private String[] playerMsg = new String[16];
	/**
	 * The share fields are swapped for fresh copies by modelUpdate, so a reader on another thread
	 * never walks a live list that the game thread is changing.
	 */
	private volatile List<Fleet> shareFleets;
	private List<Planet> sharePlanets;
    private ArrayList<Integer> shipCountHistory = new ArrayList<Integer>();
    private volatile ArrayList<Integer> shareShipCountHistory;
    private ArrayList<Integer> incomeHistory = new ArrayList<Integer>();
    private volatile ArrayList<Integer> shareIncomeHistory;
    /**
     * Per-owner totals indexed by owner id; they are allocated on the first recordHistory or
     * checkWinner call of a game.
     */
    private int[] endOfTurnShips;
    private int[] endOfTurnIncome;
    /**
     * Milliseconds that runGame sleeps between turns.
     */
    private int speed = 0;
    
    /**
     * Newest message first, trimmed to 128 entries.
     */
    private LinkedList<String> tcpMsgs = new LinkedList<String>();
    private List<String> shareTcpMsgs;
	
	/**
	 * Nanoseconds each bot gets per turn in receiveCommands; the default is one second.
	 */
	private long timeLimit = 1000000000;
	private int turn = 0;
	private int turnlimit = 2000;
	/**
	 * Number of recorded turns, so seek accepts only 0 to turnsForGame - 1.
	 */
	private int turnsForGame = 0;
	
	/**
	 * Volatile because haltGame is called from a thread other than the one running the game loop.
	 */
	private volatile boolean halt = false;
	/**
	 * When false, recordHistory stores nothing, save refuses to run, and checkWinner counts ships
	 * itself.
	 */
	private boolean record = true;
	private List<Runnable> updateCallbacks = new LinkedList<Runnable>();

	
	/**
	 * Reads only the first line of the file: planets separated by ':' before '|', then turns
	 * separated by ':'. Each turn holds comma-separated planet updates followed by fleets. A line
	 * without '|' makes substring throw, and an empty file leaves line null.
	 */
	public void load(String filename) throws IOException{
		isRecording.lock();
		try{
			BufferedReader lnr = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			String line = lnr.readLine();
			lnr.close();
			initState();
			StringTokenizer tokenizer = new StringTokenizer(line.substring(0, line.indexOf("|")), ":");
			botCount = 0;
			
			while(tokenizer.hasMoreTokens()){
				Planet p = new Planet(this, tokenizer.nextToken(), planets.size(), false);
				botCount = Math.max(p.owner, botCount);
				mapBounds.add(p.x, p.y);
				planets.add(p);
			}
			// The planets before '|' are turn 0, as save writes them, so this first record is turn 0.
			recordHistory();
			
			tokenizer = new StringTokenizer(line.substring(line.indexOf("|")+1), ":");
			
			int localTurn = 1;
			while(tokenizer.hasMoreElements()){
				String turnString = tokenizer.nextToken();
				StringTokenizer turnTokens = new StringTokenizer(turnString, ",");
				for (Planet p:planets){
					// Each turn must begin with exactly one update per planet in list order; every
					// token after those is read as a fleet.
					p.updateFromSaveGameString(turnTokens.nextToken());
				}
				// Cleared so that the snapshot taken by recordHistory holds only this turn's
				// fleets.
				fleets.clear();
				while (turnTokens.hasMoreElements()){
					fleets.add(new Fleet(this, localTurn, turnTokens.nextToken()));
				}
				recordHistory();
				localTurn++;
				turn = localTurn;
			}
			// With 3 turn strings, localTurn ends at 4, which matches the four records for turns 0
			// to 3.
			turnsForGame = localTurn;
			seek(0);
		}catch (IOException e){
			throw e;
 		}finally{
			isRecording.unlock();
		}
	}

	/**
	 * Synchronized on the list because modelUpdate iterates it on the game thread.
	 */
	public void removeUpdateCallback(Runnable callback){
		synchronized (updateCallbacks){
			updateCallbacks.remove(callback);
		}
	}
	
	public void addUpdateCallback(Runnable callback){
		synchronized (updateCallbacks){
			updateCallbacks.add(callback);
		}
	}
	
	/**
	 * Returns without starting anything while the lock is held; otherwise plays the game on a new
	 * thread and prints the result.
	 */
	public void forkGame(final String fileName, final Bot... bots){
		if (isRecording.isLocked()) return;
		Thread thread = new Thread(){
			public void run(){
				int w = runGame(fileName, bots);
				System.out.println(AIGamePlayer.this.winMessage(w));
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the bit mask of winners from checkWinner, or -1 if an exception ended the game.
	 * initState runs before parseMap so that the planet list and map bounds start empty, and
	 * modelUpdate shows the map before turn 1.
	 */
	public int runGame(String fileName, Bot... bots){
				
		assert(bots.length > 1);
		isRecording.lock();
		try{
			initState();
			parseMap(fileName);
			modelUpdate();
			for (int i = 0; i < bots.length; ++i)
				bots[i].gameStart();
			turn = 1;
			halt = false; 
			while (turn <= turnlimit && !halt){
				sendStateData(bots);
				receiveCommands(bots, timeLimit);
				int winner = stepGame();
				// stepGame returns non-zero once at most one player still holds ships, which ends
				// the game before the turn limit.
				if (winner > 0){
					endGame(bots);
					return winner;
				}
				turn++;
				modelUpdate();
				try {
					Thread.sleep(speed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// When the turn limit is reached or the game is halted, the player with the most ships
			// wins, and equal totals set several bits.
			endGame(bots);
			recordHistory();
			return checkWinner(true);
		}catch (IOException e){
			e.printStackTrace();
			endGame(bots);
		}catch (Exception e){
			e.printStackTrace();
			endGame(bots);
		}finally{
			isRecording.unlock();
		}
		return -1;
	}	
	/**
	 * Walks every recorded turn with seek(i, false), so callbacks do not fire, and writes the
	 * format that load reads. If another thread holds the lock, it returns without writing. When
	 * it finishes, the model is left at the last turn written.
	 */
	public void save(String filename) throws IOException {
		if (!record) throw new RuntimeException("Recoding disabled, Can not save");
		if (!isRecording.tryLock()) return;
		Writer writer = null;
		try{
			seek(0,false);
			writer = new FileWriter(filename);
			Iterator<Planet> piterator = planets.iterator();
			// A game with no planets makes next() throw here.
			writer.write(piterator.next().toSaveGameString());
			while (piterator.hasNext()){
				writer.write(":" + piterator.next().toSaveGameString());
			}
			
			writer.write("|");
			
			for (int i = 1; i < turnsForGame; i++){
				seek(i, false);
				piterator = planets.iterator();
				writer.write(piterator.next().toUpdateString());
				while (piterator.hasNext()){
					writer.write("," + piterator.next().toUpdateString());
				}
				for (Fleet f:fleets){
					writer.write("," + f.toSaveGameString());
				}
				writer.write(":");
			}
			writer.close();
		}catch (IOException e){
			throw e;
		}finally{
			isRecording.unlock();
			if (writer != null) writer.close();
		}		
	}
	
	public void seek(int turn){
		seek(turn, true);
	}
	
	/**
	 * Requests outside the recorded range, or made while another thread holds the lock, are
	 * ignored with no error.
	 */
	private void seek(int turn, boolean updateExternal) {
		if (turn >= turnsForGame || turn < 0) return;
		if (!isRecording.tryLock()) return;
		try{
			// planetHistory holds an owner, ships pair per planet for each recorded turn. With 3
			// planets, turn 2 starts at index 2 * 2 * 3 = 12.
			int index = turn * 2 * planets.size();
			for (Planet p:planets){
				p.owner = planetHistory.get(index++);
				p.ships = planetHistory.get(index++);
			}
			// The recorded list itself becomes the live fleet list.
			fleets = fleetRecord.get(turn);
			for(Fleet f:fleets){
				// For example, a fleet with totalTurns 5 launched on firstTurn 3, seen at turn 4,
				// gets 5 - (4 - 3 + 1) = 3 turns left.
				f.turnsLeft = f.totalTurns - (turn - f.firstTurn + 1);
			}
			this.turn = turn;
			if (updateExternal)
				modelUpdate();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			isRecording.unlock();
		}		
	}
	
	/**
	 * Same guard and thread pattern as forkGame, but it plays a TCP session.
	 */
	public void forkTcpPlay(final String ip, final int port, final String userName, final String pass, final Bot bot){
		if (isRecording.isLocked()) return;
		Thread thread = new Thread(){
			public void run(){
				int w = AIGamePlayer.this.tcpPlay(ip, port, userName, pass, bot);
				System.out.println(AIGamePlayer.this.winMessage(w));
			}
		};
		thread.start();
	}
	
	/**
	 * Logs in with a USER line. 'P' and 'F' lines from the server are copied to the bot and
	 * mirrored into the model, and "go" ends a turn. A daemon thread copies the bot's replies to
	 * the socket, and any other server line is printed and kept in tcpMsgs. An empty line makes
	 * charAt(0) throw, which ends the session through the catch below.
	 */
	public int tcpPlay(String ip, int port, String userName, String pass, Bot bot) {
		isRecording.lock();
		Socket socket = null;
		try{
			initState();
			bot.gameStart();
			socket = new Socket(ip, port);
			BufferedReader sockReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			final PrintWriter sockWriter = new PrintWriter(socket.getOutputStream(), true);
			if (pass == null){
				sockWriter.println("USER " + userName);
			}else{
				sockWriter.println("USER " + userName + " PASS " + pass);
			}
			final BufferedReader botReader = new BufferedReader(bot.getReader());
			final PrintWriter botWriter = new PrintWriter(bot.getWriter());
			// forwards the bot's orders to the server
			Thread botPipe = new Thread(){
				public void run(){
					try {
						String line = botReader.readLine();
						while (line != null){
							sockWriter.println(line);
							sockWriter.flush();
							line = botReader.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			// A daemon thread does not keep the JVM alive once the bot stops writing.
			botPipe.setDaemon(true);
			botPipe.start();
			
			boolean mapInit = false;
			String line = sockReader.readLine();
			int planetCount = 0;
			turn = 1;
			halt = false;
			while (line != null && !halt){
				switch (line.charAt(0)){
				case 'F':
					botWriter.println(line);
					Fleet fleet = new Fleet(this, line, turn);
					fleets.add(fleet);
					break;
				case 'P':
					botWriter.println(line);
					// Before the first "go", 'P' lines build the map. After it, they update
					// planets by position, so the server must list planets in the same order every
					// turn.
					if (!mapInit){
						addPlanet(line);
					}else{
						planets.get(planetCount).update(line);
						planetCount++;
					}
					break;
				case 'g':
					assert(line.charAt(1) == 'o');
					sockWriter.flush();
					botWriter.println("go");
					botWriter.flush();
					// The first "go" only closes map setup. Each later one records the turn and
					// then clears fleets, so the next turn's 'F' lines go into an empty list.
					if (!mapInit){
						mapInit = true;
					}else{
						recordHistory();
						modelUpdate();
						fleets.clear();
						planetCount = 0;
						turn++;
					}
					break;
				default :
					System.out.println(line);
					tcpMsgs.addFirst(line);
					while (tcpMsgs.size() > 128){
						tcpMsgs.removeLast();
					}
				}
				line = sockReader.readLine();
			}	
			// After n turns past the map, turn is n + 1 and n turns are recorded, so this seeks to
			// the last one, index n - 1.
			turnsForGame = turn - 1;
			seek(turnsForGame - 1);
		}catch (Exception e){	
			e.printStackTrace();
		}finally{
			bot.gameEnd();
			if (socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isRecording.unlock();
		}
		// Runs after the finally block, so the winner is computed from whatever state the session
		// reached, even after an error.
		return checkWinner(true);
	}
	
	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void haltGame(){
		halt = true;
	}
	
	public boolean isRecord() {
		return record;
	}

	public void setRecord(boolean record) {
		this.record = record;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * Compared against differences of System.nanoTime, so the value is in nanoseconds.
	 */
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public int getTurnlimit() {
		return turnlimit;
	}

	public void setTurnlimit(int turnlimit) {
		this.turnlimit = turnlimit;
	}
	
	public int getBotCount(){
		return botCount;
	}
	
	/**
	 * Stays null until modelUpdate runs with at least one callback registered.
	 */
	public List<Fleet> getShareFleets() {
		return shareFleets;
	}

	public List<Planet> getSharePlanets() {
		return sharePlanets;
	}

	public List<Integer> getShareShipCountHistory() {
		return shareShipCountHistory;
	}

	public List<Integer> getShareIncomeHistory() {
		return shareIncomeHistory;
	}

	public int getTurn() {
		return turn;
	}

	public int getTurnsForGame() {
		return turnsForGame;
	}

	public Rectangle2D getMapBounds() {
		return mapBounds;
	}

	Planet getPlanet(int i){
		return planets.get(i);
	}	

	/**
	 * A planet's id is its index in the list.
	 */
	private void addPlanet(String line) {
		Planet p = new Planet(this, line, planets.size());
		planets.add(p);
		mapBounds.add(p.x, p.y);
		botCount = Math.max(p.owner, botCount);
	}

	// returns a bit mask of the winning players (bit 0 = player 1), 0 while the game goes on
	private int checkWinner(boolean lastTurn) {
		if (!record || lastTurn){
			if (endOfTurnShips == null) endOfTurnShips = new int[botCount + 1];
			Arrays.fill(endOfTurnShips, 0);
			for (Planet p:planets){
				endOfTurnShips[p.owner] += p.ships;
			}
			for (Fleet f:fleets){
				endOfTurnShips[f.owner] += f.ships;
			}
		}
		
		if (lastTurn){
			int winningBits = 0;
			int maxShips = -1;
			for (int i = 1; i < endOfTurnShips.length; i++){
				if (endOfTurnShips[i] > maxShips){
					maxShips = endOfTurnShips[i];
					winningBits = 1 << (i - 1);
				} else if (endOfTurnShips[i] == maxShips){
					winningBits |= 1 << (i - 1);
				}
			}
			return winningBits;
		}
		
		int score = -1;
		int player = -1;
		for (int i = 1; i < endOfTurnShips.length; i++){
			if (endOfTurnShips[i] == 0) continue;
			if (score > 0) return 0;
			score = endOfTurnShips[i];
			player = i;
		}
		// If no player holds ships, player stays -1 and the game ends as a draw between them all.
		if (player == -1) return checkWinner(true);
		return 1 << (player - 1);		
	}

	private void endGame(Bot[] bots) {
		for (Bot b:bots){
			b.gameEnd();
		}
		// The current turn becomes the game length reported by winMessage and main.
		turnsForGame = turn;
	}
	
	/**
	 * Lists that are shared out are replaced rather than cleared, so copies already handed to
	 * viewers keep their old contents. The history lists, which are only shared as copies, are
	 * cleared in place.
	 */
	private void initState() {
		turnsForGame = 0;
		botCount = 0;
		fleets = new LinkedList<Fleet>();
		fleetRecord.clear();
		planets = new ArrayList<Planet>();
		planetHistory = new ArrayList<Integer>();
		mapBounds = new Rectangle2D.Double();
		shipCountHistory.clear();
		incomeHistory.clear();
		endOfTurnShips = null;
		shareFleets = null;
		sharePlanets = null;
		shareShipCountHistory = null;
		shareIncomeHistory = null;
		// Messages belong to one game.
		Arrays.fill(playerMsg, null);
		turn = 1;
	}
	
	/**
	 * Does nothing when no callback is registered. sharePlanets is copied once per game, so
	 * viewers hold the same Planet objects whose fields change in place, while fleets and
	 * histories are copied on every call. Callbacks run inside the synchronized block, so a
	 * callback must not add or remove callbacks itself.
	 */
	private void modelUpdate() {
		if (updateCallbacks.isEmpty()) return;
		if (sharePlanets == null) {
			sharePlanets = new ArrayList<Planet>(planets);
		}
		shareFleets = new ArrayList<Fleet>(fleets);
		// Income first: a reader that gets the new ship counts then gets income at least as long.
		shareIncomeHistory = new ArrayList<Integer>(incomeHistory);
		shareShipCountHistory = new ArrayList<Integer>(shipCountHistory);
		synchronized (updateCallbacks) {
			for (Runnable r : updateCallbacks) {
				r.run();
			}
		}
	}
	
	/**
	 * Parses one order from player owner for the current turn; an order with zero ships is dropped
	 * silently. An order whose source and destination match, whose source count is below zero, or
	 * whose source belongs to someone else removes the player.
	 */
	private void newFleet(String s, int owner, HashMap<Fleet, Fleet> fleets) {
		Fleet fleet = new Fleet(this, s, owner, turn);
		if (fleet.ships == 0) return;
		if (fleet.destinationId == fleet.sourceId || fleet.source.ships < 0 || fleet.source.owner != owner){
			playerMsg[owner - 1] = "Illegal fleet request!";
			System.err.println("Bot " + owner + " made an illegal fleet request!:" + s + "\n\t" + fleet + "\n\t" +fleet.source);
			removePlayer(owner);
			return;
		}
		// fleets with the same route are merged
		Fleet oldFleet = fleets.get(fleet);
		if (oldFleet != null){
			oldFleet.ships += fleet.ships;
		}else{
			fleets.put(fleet, fleet);
		}
	}
	
	/**
	 * Reads 'P' lines until the first "go" or 'F' line or the end of input, skipping blank lines
	 * and ignoring other lines, then records the map as turn 0.
	 */
	private void parseMap(BufferedReader lnr) throws IOException {
		String line = lnr.readLine();
		while (line != null){
			if (line.startsWith("go") || line.startsWith("F")) break;
			if (line.length() == 0){
				line = lnr.readLine();
				continue;
			}
			switch(line.charAt(0)){
			case 'P':
				addPlanet(line);
				break;
			}
			line = lnr.readLine();
		}
		recordHistory();
	}
	
	private void parseMap(String fileName) throws IOException{
		planets.clear();
		BufferedReader lnr = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
		parseMap(lnr);
		lnr.close();
	}
	
	/**
	 * Polls every bot without blocking until each has sent a line containing "go" or tlimit
	 * nanoseconds pass, sleeping 1 ms between rounds. Text each bot sends is buffered until a
	 * newline completes a line, and each complete line before "go" becomes an order. Anything left
	 * in a buffer after "go" is thrown away with the local buffers.
	 */
	private void receiveCommands(Bot[] bots, long tlimit) throws IOException {
		StringBuilder[] data = new StringBuilder[bots.length];
		boolean[] done = new boolean[bots.length];
		int i = 0;
		for (i = 0; i < data.length; i++){
			data[i] = new StringBuilder();
		}
		char[] chars = new char[128];
		long time = System.nanoTime();
		boolean allDone = false;
		HashMap<Fleet, Fleet> newFleets = new HashMap<Fleet, Fleet>();
		while (System.nanoTime() - time < tlimit && !allDone){
			allDone = true;
			for (i = 0; i < bots.length; i++){
				if (done[i]) continue;
				
				allDone = false;
				Reader reader = bots[i].getReader();
				// Checking ready() keeps read from blocking, so one silent bot cannot stall the
				// polling of the others.
				if (!reader.ready()) continue;
				int read = reader.read(chars);
				if (read == 0) continue;
				StringBuilder build = data[i];
				build.append(chars, 0, read);
				
				int nl = build.indexOf("\n");
				while(nl >= 0){
					String line = build.substring(0, nl);
					if (line.contains("go")){
						done[i] = true;
						break;
					}else if (line.trim().length() > 0){
						newFleet(line, i+1, newFleets);
					}						
					build.delete(0, nl + 1);
					nl = build.indexOf("\n");
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Bots still not done when time runs out are removed from the game.
		if (!allDone){
			for (i = 0; i < bots.length; i++){
				if (!done[i]){
					System.err.println("Bot " + (i + 1) + " Timed out!");
					playerMsg[i] = "You have timed out";
					removePlayer(i+1);
				}
			}
		}
		// New orders join the live fleet list only here, after polling has ended. A player removed
		// this turn owns no planet any more, so the orders it gave before its removal are dropped.
		newFleets.values().removeIf(f -> f.source.owner != f.owner);
		fleets.addAll(newFleets.values());
	}
	
	/**
	 * The player's planets turn neutral but keep their ships, and its fleets in the live list are
	 * deleted.
	 */
	private void removePlayer(int player) {
		for (Planet p:planets){
			if (p.owner == player) p.owner = 0;
		}
		ListIterator<Fleet> fIterator = fleets.listIterator();
		while (fIterator.hasNext()){
			Fleet f = fIterator.next();
			if (f.owner == player) fIterator.remove();
		}
	}
	
	/**
	 * Each call appends two ints per planet to planetHistory, botCount + 1 totals to both
	 * shipCountHistory and incomeHistory, and a copy of the fleet list. With botCount 2, player
	 * 1's total for turn 3 sits at index 3 * 3 + 1 = 10. The arrays are sized on the first call,
	 * so the map must be loaded before it.
	 */
	private void recordHistory(){
		if (!record) return;
		if (endOfTurnShips == null){
			endOfTurnShips = new int[botCount + 1];
			endOfTurnIncome = new int[botCount + 1];
		}
		Arrays.fill(endOfTurnShips, 0);
		Arrays.fill(endOfTurnIncome, 0);
		for (Planet p:planets){
			endOfTurnShips[p.owner] += p.ships;
			endOfTurnIncome[p.owner] += p.growth;
			planetHistory.add(p.owner);
			planetHistory.add(p.ships);
		}
		for (Fleet f:fleets){
			endOfTurnShips[f.owner] += f.ships;
		}
		for (int count:endOfTurnShips){
			shipCountHistory.add(count);
		}
		for (int count:endOfTurnIncome){
			incomeHistory.add(count);			
		}
		fleetRecord.add(new LinkedList<Fleet>(fleets));
	}
	
	/**
	 * Each bot sees the planets and fleets from its own side, through toString(i + 1), followed by
	 * "go". A write failure removes that player, and the loop carries on to the next bot.
	 */
	private void sendStateData(Bot[] bots) {
		for (int i = 0; i < bots.length; ++i){
			try{
				Bot b = bots[i];
				Writer writer = b.getWriter();
				for (Planet p:planets){
					writer.write(p.toString(i+1));
				}
				for (Fleet f:fleets){
					writer.write(f.toString(i + 1));
				}
				writer.write("go\n");
				writer.flush();				
			} catch(Exception e){
				removePlayer(i + 1);
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Fleets that arrive this turn are handed to their destination's warFleets and leave the list
	 * before war() runs, so the recorded snapshot holds only fleets still in flight.
	 */
	private int stepGame() {
		for (Planet p:planets){
			p.step();
		}
		Iterator<Fleet> iterator = fleets.iterator();
		while(iterator.hasNext()){
			Fleet f = iterator.next();
			f.step();
			if (f.turnsLeft == 0){
				f.destination.warFleets.add(f);
				iterator.remove();
			}
		}
		for (Planet p:planets){
			p.war();
		}
		recordHistory();
		modelUpdate();
		return checkWinner(false);
	}
	
	/**
	 * Euclidean distance rounded up: from (0,0) to (3,4.5) the distance is about 5.41, which gives
	 * 6.
	 */
	public static int distance(Planet a, Planet b){
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return (int) Math.ceil(Math.sqrt(dx*dx + dy*dy));
	}
	
	/**
	 * A single set bit names the winner, and -1 reports an error. Any other mask, 0 included, is
	 * listed as a draw; for example, 5 (0b101) gives players 1 and 3.
	 */
	public String winMessage(int winningBits){
		String s = null;
		if (Integer.bitCount(winningBits) == 1){
			int bit = Integer.numberOfTrailingZeros(winningBits) + 1;
			s = "Player " + (bit) + " wins in " + turnsForGame + " turns";
		}else if (winningBits != -1){
			s = "Draw between the following players:";
			for (int i = 0; i < 31; i++){
				if ((winningBits & (1 << i)) != 0){
					s  += " " + (i + 1);
				}
			}
		} else {
			s = "Game terminated with an error contition\n";
		}
		for (int i = 0; i < playerMsg.length; i++){
			String ps = playerMsg[i];
			if (ps == null) continue;
			s += "\n\tPlayer " + (i + 1) + " Message:" + ps;
		}
		return s;
	}
	
	/**
	 * Arguments without a dash are taken in order as the map (unless -m was given), the main bot,
	 * and then its opponents. The main bot plays as player 1 against each opponent on every map.
	 * -o is read in milliseconds and converted to nanoseconds, and -b picks whether the flag
	 * passed to ProcessBot is set for the main bot only or for every bot.
	 */
	public static void main(String[] args) {
		
		
		try{
			int index = 0;
			AIGamePlayer player = new AIGamePlayer();
			player.setSpeed(0);
			player.setRecord(false);
			String[] maps = null;
			List<String> plain = new ArrayList<String>();
			boolean first = false;
			boolean all = false;
			
			while (index < args.length){
				if (args[index].charAt(0) != '-'){
					plain.add(args[index++]);
					continue;
				}
				// Unknown option letters are skipped, while a bare "-" throws and falls through to
				// usage.
				switch(args[index].charAt(1)){
				case 's':
				case 'r':
					player.setRecord(true);
					break;
				case 'o':
					player.setTimeLimit(Integer.parseInt(args[index + 1]) * 1000000L);
					index++;
					break;
				case 't':
					player.setTurnlimit(Integer.parseInt(args[index + 1]));
					index++;
					break;
				case 'm':
					maps = args[index + 1].split("\\:");
					index++;
					break;
				case 'b':
					first = args[index+1].charAt(0) == 'f';
					all = args[index+1].charAt(0) == 'a';
					index++;
					break;
				}
				index++;
			}
			
			if (maps == null){
				maps = new String[]{plain.get(0)};
				plain.remove(0);
			}			
			// With no opponent named, no games run, count stays 0 and the reported average is 0.0
			// / 0, which prints NaN.
			Bot[] bots = new Bot[plain.size() - 1];
			Bot mrBot = new Bot.ProcessBot(plain.get(0), all | first);
			
			for (int i = 0; i < bots.length; i++){
				bots[i] = new Bot.ProcessBot(plain.get(i + 1), all);
			}			
			int winCount = 0;
			int count = 0;
			double turns = 0;
			
			for (Bot bot:bots){
				for (String map:maps){
					try{
						int  win = player.runGame(map, mrBot, bot);
						System.out.println((player.winMessage(win)) + "\tagaist " + bot + " on map " + map + " game:" + count);
						if (player.isRecord()){
							String w = "";
							// Only a mask of exactly 1, meaning player 1 alone, counts as a win; a
							// draw is saved as a loss.
							if (win == 1) w = "Win.";
							else w = "Loss.";
							player.save(w + "game." + count + ".txt");
						}
						if (win == 1) winCount++;
						turns += player.getTurnsForGame();
						count++;
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			System.out.println("Wins " + winCount + " out of " + count + " in an average of " + (turns/count) + " turns");

		}catch (Exception e){
			e.printStackTrace();
			usage();
		}
	}
	
	public static void usage(){
		System.err.println("AIGamePlayer [-t turnLimit] [-o timeout] [-save] {-m map:map:map...| map} [-b {f[irst]|a[ll]}] bot bot ....");
		System.err.println("batched bots can't be restartable");
	}
	
	// maps an owner id to how the given player sees it: that player is always 1
	static int perspOwner(int owner, int player){
		if (player == 1)return owner;
		if (player == owner) return 1;
		if (owner == 1) return player;
		return owner;
	}

	
}
