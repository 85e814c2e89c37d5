package syvolia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * A player of the game: it reads the state from getWriter's other end and answers orders through
 * getReader, one game between gameStart and gameEnd.
 */
public interface Bot {
	
	public void gameStart();
	
	public void gameEnd();
	
	public Reader getReader();
	
	public Writer getWriter();
	
	/**
	 * A bot program run as a child process: the command is split on spaces. A batched bot is started
	 * once and kept for the following games; any other is started anew each game.
	 */
	public static class ProcessBot implements Bot {
		
		private final String command;
		private final boolean batched;
		private Process process;
		private Reader reader;
		private Writer writer;
		
		public ProcessBot(String command, boolean batched){
			this.command = command;
			this.batched = batched;
		}
		
		public void gameStart(){
			if (process != null) return;
			try{
				ProcessBuilder builder = new ProcessBuilder(command.split(" "));
				// The bot's standard error goes to the console, so it can never fill and block.
				builder.redirectError(ProcessBuilder.Redirect.INHERIT);
				process = builder.start();
				reader = new InputStreamReader(process.getInputStream());
				writer = new OutputStreamWriter(process.getOutputStream());
			}catch (IOException e){
				throw new RuntimeException("Can not start bot: " + command, e);
			}
		}
		
		public void gameEnd(){
			if (batched || process == null) return;
			process.destroy();
			process = null;
		}
		
		public Reader getReader(){
			return reader;
		}
		
		public Writer getWriter(){
			return writer;
		}
		
		public String toString(){
			return command;
		}
	}
}
