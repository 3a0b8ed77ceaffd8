/*
 * Stand-in for the two YouTube servers that Playlist talks to, for machines without internet:
 * the YouTube Data API (GET /youtube/v3/playlistItems) and YouTube's oEmbed service (GET /oembed).
 * It answers from plain text files in one folder, a file a playlist named <playlist ID>.txt, a
 * video a line: video ID, channel and title, separated by tabs. The files are read again on every
 * request. Start it with: java stubs/YouTubeStub.java <port> <folder>
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class YouTubeStub {
	private static Path folder;

	public static void main(String[] args) throws IOException {
		folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/youtube/v3/playlistItems", YouTubeStub::playlistItems);
		server.createContext("/oembed", YouTubeStub::oembed);
		server.start();
		System.out.println("YouTube stand-in on port " + args[0] + ", playlists from " + folder);
	}

	/** One page of a playlist: maxResults videos from the index that pageToken names. */
	private static void playlistItems(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Path file = folder.resolve(query.get("playlistId") + ".txt");
		if (!Files.isRegularFile(file)){
			send(exchange, 404, "{\"error\": \"playlist not found\"}");
			return;
		}
		List<String[]> videos = videos(file);
		int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int end = Math.min(videos.size(), start + Integer.parseInt(query.getOrDefault("maxResults", "5")));
		StringBuilder json = new StringBuilder("{\"kind\": \"youtube#playlistItemListResponse\", ");
		if (end < videos.size()){
			json.append("\"nextPageToken\": \"").append(end).append("\", ");
		}
		json.append("\"items\": [");
		for (int i = start; i < end; i++){
			json.append(i > start ? ", " : "").append("{\"snippet\": {\"title\": ").append(string(videos.get(i)[2]))
					.append(", \"resourceId\": {\"kind\": \"youtube#video\", \"videoId\": ").append(string(videos.get(i)[0]))
					.append("}}}");
		}
		send(exchange, 200, json.append("]}").toString());
	}

	/** Title and channel of the video that the url parameter names; 404 when it has no channel. */
	private static void oembed(HttpExchange exchange) throws IOException {
		String url = query(exchange.getRequestURI().getRawQuery()).getOrDefault("url", "");
		String id = query(URI.create(url).getRawQuery()).get("v");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.txt")) {
			for (Path file : files){
				for (String[] video : videos(file)){
					if (video[0].equals(id) && !video[1].isEmpty()){
						send(exchange, 200, "{\"title\": " + string(video[2]) + ", \"author_name\": " + string(video[1])
								+ ", \"type\": \"video\"}");
						return;
					}
				}
			}
		}
		send(exchange, 404, "Not Found");
	}

	/** The videos of a playlist file, each as video ID, channel and title. */
	private static List<String[]> videos(Path file) throws IOException {
		List<String[]> videos = new ArrayList<>();
		for (String line : Files.readAllLines(file, UTF_8)){
			if (!line.isBlank()){
				videos.add(line.split("\t", 3));
			}
		}
		return videos;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null){
			for (String pair : raw.split("&")){
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
			}
		}
		return values;
	}

	/** A JSON string: quotes and backslashes escaped, every other character as it is. */
	private static String string(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
