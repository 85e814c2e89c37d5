package syvolia;

import java.util.StringTokenizer;

/**
 * Ships in flight from one planet to another. Fleets are equal when they share owner, source and
 * destination, so orders on one route merge.
 */
public class Fleet {
	
	int owner;
	int ships;
	int sourceId;
	int destinationId;
	Planet source;
	Planet destination;
	int totalTurns;
	int turnsLeft;
	int firstTurn;
	
	/** A bot's order "source destination ships"; the ships leave the source planet. */
	public Fleet(AIGamePlayer game, String order, int owner, int turn){
		StringTokenizer tokens = new StringTokenizer(order);
		this.owner = owner;
		sourceId = Integer.parseInt(tokens.nextToken());
		destinationId = Integer.parseInt(tokens.nextToken());
		ships = Integer.parseInt(tokens.nextToken());
		source = game.getPlanet(sourceId);
		destination = game.getPlanet(destinationId);
		totalTurns = turnsLeft = AIGamePlayer.distance(source, destination);
		firstTurn = turn;
		source.ships -= ships;
	}
	
	/** A server line "F owner ships source destination totalTurns turnsLeft", recorded at index turn - 1. */
	public Fleet(AIGamePlayer game, String line, int turn){
		StringTokenizer tokens = new StringTokenizer(line);
		tokens.nextToken();
		read(game, tokens);
		firstTurn = turn + turnsLeft - totalTurns;
	}
	
	/** One token as toSaveGameString writes it, recorded at index turn. */
	public Fleet(AIGamePlayer game, int turn, String token){
		read(game, new StringTokenizer(token));
		firstTurn = turn + 1 + turnsLeft - totalTurns;
	}
	
	private void read(AIGamePlayer game, StringTokenizer tokens){
		owner = Integer.parseInt(tokens.nextToken());
		ships = Integer.parseInt(tokens.nextToken());
		sourceId = Integer.parseInt(tokens.nextToken());
		destinationId = Integer.parseInt(tokens.nextToken());
		totalTurns = Integer.parseInt(tokens.nextToken());
		turnsLeft = Integer.parseInt(tokens.nextToken());
		source = game.getPlanet(sourceId);
		destination = game.getPlanet(destinationId);
	}
	
	/** One turn nearer the destination. */
	public void step(){
		turnsLeft--;
	}
	
	public String toString(int player){
		return "F " + AIGamePlayer.perspOwner(owner, player) + " " + ships + " " + sourceId + " " + destinationId + " " + totalTurns + " " + turnsLeft + "\n";
	}
	
	public String toSaveGameString(){
		return owner + " " + ships + " " + sourceId + " " + destinationId + " " + totalTurns + " " + turnsLeft;
	}
	
	public String toString(){
		return toString(1).trim();
	}
	
	public boolean equals(Object o){
		if (!(o instanceof Fleet)) return false;
		Fleet f = (Fleet) o;
		return owner == f.owner && sourceId == f.sourceId && destinationId == f.destinationId;
	}
	
	public int hashCode(){
		return (owner * 31 + sourceId) * 31 + destinationId;
	}
}
