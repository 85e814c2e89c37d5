import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in bot: a small bot program to try the player with, since users bring their own bots. It
 * reads the state lines up to "go", then its planet with most ships sends half of them to the
 * weakest planet it does not own, and it answers "go". It ends when its input ends.
 */
public class StandInBot {
	
	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// owner and ships of each planet, in the order they came; the place is the planet's id
		List<int[]> planets = new ArrayList<int[]>();
		String line;
		while ((line = in.readLine()) != null){
			String[] tokens = line.trim().split("\\s+");
			if (tokens[0].equals("P")){
				planets.add(new int[]{Integer.parseInt(tokens[3]), Integer.parseInt(tokens[4])});
			}else if (tokens[0].equals("go")){
				int source = -1;
				int target = -1;
				for (int i = 0; i < planets.size(); i++){
					int[] p = planets.get(i);
					if (p[0] == 1 && (source < 0 || p[1] > planets.get(source)[1])) source = i;
					if (p[0] != 1 && (target < 0 || p[1] < planets.get(target)[1])) target = i;
				}
				if (source >= 0 && target >= 0 && planets.get(source)[1] / 2 > 0){
					System.out.println(source + " " + target + " " + planets.get(source)[1] / 2);
				}
				System.out.println("go");
				System.out.flush();
				planets.clear();
			}
		}
	}
}
