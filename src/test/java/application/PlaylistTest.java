/*
 * Calls Playlist.savePlaylist directly against the stub server and checks the file it writes into
 * a per-test output folder; the stub's playlists are text files written into a shared temporary
 * folder. The helper save() first sets Controller.files to the folder listing, as the Controller
 * would, then returns the lines of the one new file. The checks fix the layout: four head lines,
 * then one numbered line per video, and after a second save a list of missing videos.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The save job as PlaylistThread runs it, against the stand-in for the YouTube servers.
 */
class PlaylistTest {
	@TempDir
	static Path playlists;
	private static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		stub = Stub.start(playlists);
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	@Test
	void savesAllPagesNumberedWithChannelAndTitle(@TempDir Path out) throws Exception {
		List<String> videos = new ArrayList<>();
		// 55 videos span more than one page for any page size below 55, so every page must be
		// followed.
		for (int i = 1; i <= 55; i++){
			videos.add("v" + i + "\tKanal " + i + "\tTitel " + i);
		}
		Files.write(playlists.resolve("PLgross.txt"), videos);

		List<String> lines = save(out, "PLgross");

		assertEquals(1, out.toFile().list().length);
		assertTrue(out.toFile().list()[0].matches("PLgross-\\d\\d\\.\\d\\d\\.\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.txt"));
		assertEquals("Playlist-ID = PLgross", lines.get(0));
		assertTrue(lines.get(2).matches("Nummer +Kanal +Video"));
		// Four head lines come before the videos, so video i sits at index 3 + i: video 1 at index
		// 4, video 55 at index 58.
		assertEquals(4 + 55, lines.size());
		for (int i = 1; i <= 55; i++){
			assertTrue(lines.get(3 + i).matches(i + " +Kanal " + i + " +Titel " + i), lines.get(3 + i));
		}
		// A first save into an empty folder has no earlier file to compare with.
		assertFalse(Playlist.getCompared());
	}

	@Test
	void secondSaveListsRemovedVideoAsMissing(@TempDir Path out) throws Exception {
		Files.write(playlists.resolve("PLklein.txt"), List.of("a1\tKanal A\tErstes", "b2\tKanal B\tZweites", "c3\tKanal C\tDrittes"));
		save(out, "PLklein");
		Thread.sleep(1100); // the file name has the time to the second
		Files.write(playlists.resolve("PLklein.txt"), List.of("a1\tKanal A\tErstes", "c3\tKanal C\tDrittes"));

		List<String> lines = save(out, "PLklein");

		assertEquals(2, out.toFile().list().length);
		int heading = lines.indexOf("Fehlende Videos:");
		// The four head lines and the two remaining videos take indices 0 to 5, and one more line
		// follows, so the heading sits at 7.
		assertEquals(4 + 2 + 1, heading);
		// The removed video keeps its number 2 from the first save and sits two lines below the
		// heading.
		assertTrue(lines.get(heading + 2).matches("2 +Kanal B +Zweites"));
		// Nothing follows the single missing video.
		assertEquals(heading + 3, lines.size());
		assertTrue(Playlist.getCompared());
		assertEquals(1, Playlist.getMissing());
	}

	@Test
	void unknownPlaylistIsRejectedAndWritesNoFile(@TempDir Path out) {
		Controller.files = out.toFile().listFiles();
		assertThrows(IllegalArgumentException.class, () -> Playlist.savePlaylist(out + File.separator, "PLunbekannt"));
		assertEquals(0, out.toFile().list().length);
	}

	@Test
	void shortFileWithTheIdIsNoObstacle(@TempDir Path out) throws Exception {
		Files.write(playlists.resolve("PLkurz.txt"), List.of("k1\tKanal K\tKurz"));
		// This name starts with the ID but holds no date and time, yet the save must still succeed
		// with nothing counted missing.
		Files.write(out.resolve("PLkurz-notiz.txt"), List.of("Notiz"));

		List<String> lines = save(out, "PLkurz");

		assertEquals(4 + 1, lines.size());
		assertEquals(0, Playlist.getMissing());
	}

	@Test
	void newestEarlierFileOfHyphenatedIdIsCompared(@TempDir Path out) throws Exception {
		File older = out.resolve("PLab-cd-01.12.2026_10-00-00.txt").toFile();
		File newer = out.resolve("PLab-cd-02.12.2026_09-00-00.txt").toFile();
		older.createNewFile();
		newer.createNewFile();
		// Both names contain the hyphenated ID; the second file's day is later though its clock
		// time is earlier, so it is returned.
		assertEquals(newer, Playlist.checkForPreviousLogs(new File[]{older, newer}, "PLab-cd"));
	}

	/** Saves as PlaylistThread does, with the folder listed as the Controller lists it, and reads the new file. */
	static List<String> save(Path out, String id) throws Exception {
		List<String> before = List.of(out.toFile().list());
		Controller.files = out.toFile().listFiles();
		Playlist.savePlaylist(out + File.separator, id);
		// Returns the first name absent from the snapshot; if savePlaylist wrote none, the
		// AssertionError follows.
		for (String name : out.toFile().list()){
			if (!before.contains(name)){
				return Files.readAllLines(out.resolve(name));
			}
		}
		throw new AssertionError("Keine neue Datei");
	}
}
