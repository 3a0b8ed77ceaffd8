package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Playlist {
	
	private static String key ="YOUR_API_KEY"; //YouTube Data API key
	// Server addresses; the environment variables point them at another server, such as the stand-in in stubs/.
	private static String apiURL = System.getenv().getOrDefault("YOUTUBE_API_URL", "https://www.googleapis.com");
	private static String oembedURL = System.getenv().getOrDefault("YOUTUBE_OEMBED_URL", "http://www.youtube.com");
	/**
	 * This is the length of the longest channel name fetched. It only grows while the program
	 * runs.
	 */
	private static int longest;
	private static boolean compared;
	private static int missing;

	/**
	 * Verbindet sich mit Youtube API um Playlist-JSON zu bekommen 
	 * 
	 * @param pageToken
	 * @param playlistID
	 * @return
	 * @throws IOException
	 */
	public static String getJSON(String pageToken, String playlistID) throws IOException{
		URL url;
		
		//Liste mit maximal 50 Elementen wird ausgelesen
		if (!(pageToken.equals(""))){
			url = new URL(apiURL+"/youtube/v3/playlistItems?part=snippet&maxResults=50"
					+ "&playlistId="+playlistID+"&pageToken="+pageToken+"&key="+key);
		}else{
			url = new URL(apiURL+"/youtube/v3/playlistItems?part=snippet&maxResults=50"
					+ "&playlistId="+playlistID+"&key="+key);
		}
		
		BufferedReader in = new BufferedReader( new InputStreamReader(url.openStream()));
		String inputLine;
		String infos="";
		while ((inputLine = in.readLine()) != null){
			infos+=inputLine;
		}
		in.close();
		
		return infos;
	}
	
	/**
	 * Wenn Playlist mehr als 50 Videos enthält, wird JSON mit weiteren Elementen bekommen bis keine
	 * weitere Seite enthalten ist
	 * 
	 * @param playlistID
	 * @return
	 * @throws IOException
	 */
	public static String getCompleteJSON(String playlistID) throws IOException{
		ArrayList<String> allJSON = new ArrayList<String>();
		
		String json = getJSON("",playlistID);
		allJSON.add(json);
		
		String current;
		
		int lastIndex=0;
		// Only the newest page is checked, so fetching stops at the first response without a
		// next-page token.
		while (allJSON.get(lastIndex).contains("nextPageToken")){
			current=allJSON.get(lastIndex);
			
			//Extrahieren des Suchstartpunktes für weitere Seite
			int start=current.indexOf("nextPageToken")+17;
			current=current.substring(start,current.length());
			
			//Abschneiden nach dem Ende des Seiten-Tokens
			int end = current.indexOf("\"");
			current = current.substring(0,end);
			
			allJSON.add(getJSON(current,playlistID));
			lastIndex++;
		}
		// The pages are joined without separators. The result is not one JSON document, but the
		// extractors only search for keys in the text.
		String result="";
		
		//Zusammenfügen der JSON-Datensätze
		for (int i=0; i<allJSON.size();i++){
			result+=allJSON.get(i);
		}
		
		return result;
		
	}
	
	/**
	 * Extrahiert Video-Titel
	 * 
	 * @param jsonData
	 * @return
	 */
	public static ArrayList<String> getTitles(String jsonData){
		int position;
		ArrayList<String> titles = new ArrayList<String>();
		// A page can hold several title keys. Each match skips 10 characters ("title", its quotes,
		// the colon, a space and the opening quote) to reach the value.
		position= jsonData.indexOf("\"title\":");
		while (!(position==-1)){
			jsonData = jsonData.substring(position+10, jsonData.length());
			
			// A title ends at the first quote followed by a comma. Removing backslashes turns
			// escaped quotes back into plain quotes.
			int end = jsonData.indexOf("\",");
			String current = jsonData.substring(0, end);
			current = current.replace("\\", "");
			
			titles.add(current);
			
			position= jsonData.indexOf("\"title\":");
		}
		return titles;
	}
	
	/**
	 * Extrahiert ID für Abfrage über YouTube API
	 * 
	 * @param jsonData
	 * @return
	 */
	public static ArrayList<String> getVideoIDs(String jsonData){
		int position;
		ArrayList<String> IDs = new ArrayList<String>();
		position= jsonData.indexOf("videoId");
		while (!(position==-1)){
			// The offset 11 skips the 7-letter key, its closing quote, the colon, a space and the
			// opening quote.
			jsonData = jsonData.substring(position+11, jsonData.length());
			
			int end = jsonData.indexOf("\"");
			String current = jsonData.substring(0, end);
			
			IDs.add(current);
			
			position= jsonData.indexOf("videoId");
		}
		return IDs;
	}
	
	/**
	 * Abfrage über YouTube API, um Videokanal-Namen zu bekommen
	 * 
	 * @param IDs
	 * @return
	 */
	public static ArrayList<String> getChannels(ArrayList<String> IDs){
		ArrayList<String> channels = new ArrayList<String>();
		for (int i = 0; i < IDs.size(); i++){
			String infos="";
			try {
				//Youtube API-Aufruf für jede Video-ID
				URL url = new URL(oembedURL+"/oembed?url="
						+ "http://www.youtube.com/watch?v="+IDs.get(i)+"&format=json");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null){
					infos+=inputLine;
				}
				in.close();
				
				//extrahieren des Kanal-Namens
				int start=infos.indexOf("author_name")+15;
				infos=infos.substring(start,infos.length());
				int end=infos.indexOf("\"");
				infos=infos.substring(0,end);
				if (infos.length()>longest){
					longest=infos.length();
				}
				channels.add(infos);
			} catch (IOException e) {
				//wenn Kanal-Name nicht abgerufen werden konnte --> Folgen einer Exception
				channels.add("");
			}
		}
		return channels;
	}
	
	/**
	 * Asoziert Titel und Kanal
	 * 
	 * @param titles
	 * @param channels
	 * @return
	 */
	public static ArrayList<String[]> combineData(ArrayList<String> titles, ArrayList<String> channels){
		ArrayList<String[]> combinedData= new ArrayList<String[]>();
		for (int i=0; i<titles.size();i++){
			String[] current = new String[2];
			current[0]=titles.get(i);
			// This assumes channels has at least as many entries as titles.
			current[1]=channels.get(i);
			combinedData.add(current);
		}
		return combinedData;
	}
	
	/**
	 * Erstellt Datei & schreibt Kopf, Playlistname, Kanal und Int mit Stelle in Datei rein
	 * 
	 * @param path
	 * @param combinedData
	 * @throws IOException
	 */
	public static void writeToFile(String path, ArrayList<String[]> combinedData, String playlistID) throws IOException {

		String date = getDate(); //zur Unterscheidung der Dateien mit Timestamp
		
		File datei = new File(path + playlistID +"-"+date+".txt");
		datei.createNewFile();
		
		//padding sicherstellen
		int width=longest+15;
		
		BufferedWriter out = new BufferedWriter(new FileWriter(datei, true));
		out.write("Playlist-ID = "+playlistID);
		out.newLine();
		out.newLine();
		
		//Kopf schreiben
		String headline = String.format("%-10s %-" + width + "s %s", "Nummer", "Kanal", "Video");
		out.write(headline); 
		out.newLine();
		out.newLine();
		
		//Daten schreiben 
		for (int i=0; i< combinedData.size(); i++){
			String formatted = String.format("%-10s %-" + width + "s %s",
					(i+1), combinedData.get(i)[1], combinedData.get(i)[0]);
			out.write(formatted);
			out.newLine();
		}

		//vergleichen
		ArrayList<String> previousLog = readLogFile(checkForPreviousLogs(Controller.files,playlistID));
		ArrayList<String> removedLines = comparePlaylists(previousLog,combinedData);
		
		if (removedLines.size()>0){
			out.newLine();
			out.write("Fehlende Videos:");
			out.newLine();
			out.newLine();
			for (int i=0; i<removedLines.size(); i++){
				String line=removedLines.get(i);
				out.write(line);
				out.newLine();
			}
		}

		out.close();
	}
	
	/**
	 * Erstellt Zeitstempel
	 * 
	 * @return
	 */
	public static String getDate() {
		Calendar cal = Calendar.getInstance();
		// This pattern must match the one parsed in checkForPreviousLogs.
		SimpleDateFormat ausgabe = new SimpleDateFormat("dd.MM.yyyy_HH-mm-ss"); 
		return (ausgabe.format(cal.getTime()));
	}
	
	/**
	 * Überprüft ob Playlistname gültig ist
	 * 
	 * @param playlistID
	 * @return
	 */
	public static boolean playlistExists(String playlistID){
		try {
			URL url = new URL(apiURL+"/youtube/v3/playlistItems?part=snippet&maxResults=50"
					+ "&playlistId="+playlistID+"&key="+key);
			// Opening the stream raises an IOException when the API rejects the ID, which is
			// reported as a missing playlist.
			BufferedReader in = new BufferedReader( new InputStreamReader(url.openStream()));
			in.close();
		} catch (IOException e) {
			return false; //falsche Playlist-ID --> Folgen einer Exception
		}
		return true; //gültige Playlist-ID
	}
	
	/**
	 * Methode die alle anderen Methoden in ihrem Ablauf organisiert
	 * 
	 * @param path
	 * @param playlistID
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static void savePlaylist(String path, String playlistID) throws IllegalArgumentException, IOException{
		if (playlistExists(playlistID)){
			String jsonData = getCompleteJSON(playlistID);
			ArrayList<String> titles = getTitles(jsonData);
			ArrayList<String> channels = getChannels(getVideoIDs(jsonData));
			ArrayList<String[]> combinedData = combineData(titles, channels);
			writeToFile(path, combinedData, playlistID);
		}else{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Sucht in angegebenem Verzeichnis nach vorhandener Textdatei von derselben Playlist
	 * 
	 * @param files
	 * @param playlistID
	 * @return
	 */
	public static File checkForPreviousLogs(File[] files, String playlistID){
		ArrayList<File> logsPaths = new ArrayList<File>();
		ArrayList<String> logs = new ArrayList<String>();
		for (int i=0; i<files.length; i++){
			
			//suche nach Textdateien die Playlist-ID enthalten
			if (files[i].getName().contains(playlistID)){
				logsPaths.add(files[i]);
				logs.add(files[i].getName());
			}
		}
		
		//------------------------------------------------Vergleichszeug beginnt hier-----------------------------
		if (logs.size()==0){
			return null;
		}
		if (logs.size()==1){
			return logsPaths.get(0);
		}else{
			
			//wenn mehrere Textdateien mit Playlist-ID gefunden werden, erfolgt Vergleich
			ArrayList<Date> dates = new ArrayList<Date>();
			for (int i=0; i<logs.size();i++){
				String current=logs.get(i);
				
				// The text after the playlist ID and its hyphen is "dd.MM.yyyy_HH-mm-ss.txt". parse
				// reads only the leading date, so the ".txt" ending is ignored.
				int start=current.indexOf(playlistID)+playlistID.length();
				current=current.substring(start+1,current.length());
				logs.set(i, current);
				
				DateFormat format = new SimpleDateFormat("dd.MM.yyyy_HH-mm-ss");
				Date date;
				try {
					date = format.parse(current);
				} catch (ParseException e) {
					return null;
				}
				dates.add(date);
			}
			
			int latest=0;
			Date latestDate=dates.get(0);
			
			for (int i=1; i<dates.size();i++){
				// Only a strictly later date replaces the current one, so on equal timestamps the
				// earlier list entry wins.
				if(dates.get(i).after(latestDate)){
					latestDate=dates.get(i);
					latest=i;
				}
				
			}
			return logsPaths.get(latest);
		}
		
	}
	
	/**
	 * Liest Playlist-Liste der vorherigen Textdatei ein
	 * 
	 * @param file
	 * @return
	 */
	public static ArrayList<String> readLogFile(File file){
		if (file==null){
			return null;
		}else{
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				return null;
			}
			
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				ArrayList<String> lines = new ArrayList<String>();
				String line;
				while((line = reader.readLine()) != null){
					lines.add(line);		
				}
				reader.close();
				
				int lineNumber=-1;
				for (int i=0; i<lines.size();i++){
					if (lines.get(i).contains("Fehlende Videos:")){
						lineNumber=i;
					}
				}

				if (lineNumber!=-1){
					// This deletes from the line before the last "Fehlende Videos:" heading to the
					// end. That removes the blank line, the heading and the old missing list, so
					// earlier losses are not compared again.
					for (int i=lines.size()-1; i>(lineNumber-2); i--){
						lines.remove(i);
					}
				}
				
				return lines;
			} catch (IOException e) {
				return null;
			}
		}
	}
	
	/**
	 * Vergleicht Playlists
	 * 
	 * @param lines
	 * @param combinedData
	 * @return
	 */
	public static ArrayList<String> comparePlaylists(ArrayList<String> lines, ArrayList<String[]> combinedData){
		ArrayList<String> removedLines = new ArrayList<String>();
		if (!(lines==null)){
			boolean[] removed = new boolean[Math.max(lines.size(), 4)];
			removed[0]=false;
			removed[1]=false;
			removed[2]=false;
			removed[3]=false;
			// Lines 0 to 3 are the ID line, a blank line, the column header and a blank line, as
			// written by writeToFile. They are never reported as missing.
			for (int i=4; i<lines.size(); i++){
				removed[i]=true;
				for (int j=0; j<combinedData.size();j++){
					// A previous line counts as still present only if it contains both the title
					// and the channel of some current entry. An empty channel matches every line.
					if (!lines.get(i).contains(combinedData.get(j)[0])||!lines.get(i).contains(combinedData.get(j)[1])){
						continue;
					}else{
						removed[i]=false;
						continue;
					}
				}
			}
			missing=0;
			for (int i=0; i<removed.length; i++){
				if (removed[i]){
					missing++;
					removedLines.add(lines.get(i));
				}
			}
			compared=true;
		}else{
			compared=false;
		}
		return removedLines;
	}
	
	/**
	 * Getter für compared
	 * 
	 * @return
	 */
	public static boolean getCompared(){
		return compared;
	}
	
	/**
	 * Getter für missing
	 * 
	 * @return
	 */
	public static int getMissing(){
		return missing;
	}
}
