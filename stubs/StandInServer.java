import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in game server, not the game: a plain server on loopback that lets AIGamePlayer.tcpPlay
 * run. Started as "StandInServer port mapFile turns" (port 0 takes a free one), it prints the port,
 * accepts one connection and reads its "USER name [PASS pass]" line. Each turn it sends the map's
 * planets, owned ones gaining their growth, an F line for each order the client sent the turn
 * before and "go", then reads the client's lines up to "go". After the last turn it sends one
 * message line and closes.
 */
public class StandInServer {
	
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		List<String[]> planets = new ArrayList<String[]>();
		for (String line:Files.readAllLines(Paths.get(args[1]))){
			if (line.startsWith("P")) planets.add(line.trim().split("\\s+"));
		}
		int turns = Integer.parseInt(args[2]);
		System.out.println("listening on port " + server.getLocalPort());
		Socket socket = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String user = in.readLine();
		List<String[]> orders = new ArrayList<String[]>();
		for (int turn = 1; turn <= turns; turn++){
			for (String[] p:planets){
				if (turn > 1 && Integer.parseInt(p[3]) > 0){
					p[4] = String.valueOf(Integer.parseInt(p[4]) + Integer.parseInt(p[5]));
				}
				out.println(String.join(" ", p));
			}
			for (String[] order:orders){
				String[] a = planets.get(Integer.parseInt(order[0]));
				String[] b = planets.get(Integer.parseInt(order[1]));
				double dx = Double.parseDouble(a[1]) - Double.parseDouble(b[1]);
				double dy = Double.parseDouble(a[2]) - Double.parseDouble(b[2]);
				int distance = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy));
				out.println("F 1 " + order[2] + " " + order[0] + " " + order[1] + " " + distance + " " + distance);
			}
			out.println("go");
			orders.clear();
			String line = in.readLine();
			while (line != null && !line.equals("go")){
				String[] order = line.trim().split("\\s+");
				if (order.length == 3) orders.add(order);
				line = in.readLine();
			}
		}
		out.println("Stand-in server: " + turns + " turns played for " + user);
		socket.close();
		server.close();
	}
}
