package syvolia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A planet of the game. Owner 0 is neutral; the planet's id is its place in the planet list.
 */
public class Planet {
	
	float x, y;
	int owner;
	int ships;
	int growth;
	/** Fleets arriving this turn, resolved and emptied by war(). */
	List<Fleet> warFleets = new ArrayList<Fleet>();
	
	/** Reads a map or server line: "P x y owner ships growth". */
	public Planet(AIGamePlayer game, String line, int id){
		StringTokenizer tokens = new StringTokenizer(line);
		tokens.nextToken();
		read(tokens);
	}
	
	/** Reads one planet token as toSaveGameString writes it. */
	public Planet(AIGamePlayer game, String token, int id, boolean saved){
		read(new StringTokenizer(token));
	}
	
	private void read(StringTokenizer tokens){
		x = Float.parseFloat(tokens.nextToken());
		y = Float.parseFloat(tokens.nextToken());
		owner = Integer.parseInt(tokens.nextToken());
		ships = Integer.parseInt(tokens.nextToken());
		growth = Integer.parseInt(tokens.nextToken());
	}
	
	/** Takes owner and ships from a later server line. */
	public void update(String line){
		StringTokenizer tokens = new StringTokenizer(line);
		for (int i = 0; i < 3; i++) tokens.nextToken();
		owner = Integer.parseInt(tokens.nextToken());
		ships = Integer.parseInt(tokens.nextToken());
	}
	
	public String toString(int player){
		return "P " + x + " " + y + " " + AIGamePlayer.perspOwner(owner, player) + " " + ships + " " + growth + "\n";
	}
	
	public String toSaveGameString(){
		return x + " " + y + " " + owner + " " + ships + " " + growth;
	}
	
	public String toUpdateString(){
		return owner + " " + ships;
	}
	
	public void updateFromSaveGameString(String token){
		StringTokenizer tokens = new StringTokenizer(token);
		owner = Integer.parseInt(tokens.nextToken());
		ships = Integer.parseInt(tokens.nextToken());
	}
	
	/** Growth: only an owned planet gains ships. */
	public void step(){
		if (owner > 0) ships += growth;
	}
	
	/**
	 * The battle: forces are summed by owner, the planet's ships counting for its owner. The largest
	 * force holds the planet with what exceeds the second largest; when the two are equal the planet
	 * keeps its owner with no ships.
	 */
	public void war(){
		if (warFleets.isEmpty()) return;
		Map<Integer, Integer> forces = new HashMap<Integer, Integer>();
		forces.put(owner, ships);
		for (Fleet f:warFleets){
			Integer force = forces.get(f.owner);
			forces.put(f.owner, f.ships + (force == null ? 0 : force));
		}
		warFleets.clear();
		int winner = owner;
		int first = 0;
		int second = 0;
		for (Map.Entry<Integer, Integer> force:forces.entrySet()){
			if (force.getValue() > first){
				second = first;
				first = force.getValue();
				winner = force.getKey();
			}else if (force.getValue() > second){
				second = force.getValue();
			}
		}
		if (first == second){
			ships = 0;
		}else{
			owner = winner;
			ships = first - second;
		}
	}
}
