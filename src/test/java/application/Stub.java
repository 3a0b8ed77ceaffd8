package application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;

/**
 * Starts the stand-in for the YouTube servers (stubs/YouTubeStub.java) on the port that the pom's
 * YOUTUBE_API_URL points Playlist at, with its playlists read from the given folder.
 */
class Stub {
	static Process start(Path playlists) throws Exception {
		String port = String.valueOf(URI.create(System.getenv("YOUTUBE_API_URL")).getPort());
		Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/YouTubeStub.java", port, playlists.toString()).redirectErrorStream(true).start();
		// The stub prints one line once it listens.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		return stub;
	}
}
