package syvolia;

import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A bot for tests: each time the state it is sent ends with "go", it answers the next of its
 * scripted answers ("go" once they run out); a null answer is never sent, so the turn times out.
 */
class ScriptBot implements Bot {
	
	private final LinkedList<String> answers;
	private final StringBuilder out = new StringBuilder();
	
	ScriptBot(String... answers){
		this.answers = new LinkedList<String>(Arrays.asList(answers));
	}
	
	public void gameStart(){}
	
	public void gameEnd(){}
	
	public Reader getReader(){
		return new Reader(){
			public boolean ready(){
				return out.length() > 0;
			}
			
			public int read(char[] chars, int off, int len){
				int n = Math.min(len, out.length());
				out.getChars(0, n, chars, off);
				out.delete(0, n);
				return n;
			}
			
			public void close(){}
		};
	}
	
	public Writer getWriter(){
		return new Writer(){
			public void write(char[] chars, int off, int len){
				if (!new String(chars, off, len).equals("go\n")) return;
				String answer = answers.isEmpty() ? "go\n" : answers.removeFirst();
				if (answer != null) out.append(answer);
			}
			
			public void flush(){}
			
			public void close(){}
		};
	}
}
