/*
 * Starts the real window through Main on the JavaFX thread and drives it by setting fields and
 * firing buttons, while Stub.start serves one playlist file from a temporary folder. Every read or
 * change of the stage, its nodes or the window list goes through fx(). Dialogs are found by
 * polling with dialog(). All tests share the one stage, so each closes the dialogs it opens. The
 * error test uses its own controller from a second FXML load.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The window as Main starts it. Needs a display: the README's test command runs under xvfb-run.
 */
class MainTest {
	@TempDir
	static Path playlists;
	private static Process stub;
	private static Stage stage;

	@BeforeAll
	static void startProgram() throws Exception {
		// Written before the stub starts, so the playlist PLfenster exists when the save test asks
		// for it.
		Files.write(playlists.resolve("PLfenster.txt"), List.of("f1\tKanal F\tFensterfilm"));
		stub = Stub.start(playlists);
		// Platform.startup may be called only once per JVM and must come before any Stage; the
		// empty runnable is its required startup action.
		Platform.startup(() -> {});
		stage = fx(() -> {
			Stage s = new Stage();
			new Main().start(s);
			return s;
		});
	}

	@AfterAll
	static void stopStub() {
		// Ends the stub process, which would otherwise keep the port taken for the next test
		// class.
		stub.destroy();
	}

	@Test
	void startsWithControlsBoundAndPathFilled() throws Exception {
		assertTrue(fx(stage::isShowing));
		assertEquals("SaveMyPlaylist", stage.getTitle());
		assertNotNull(fx(() -> ((ImageView) lookup("#imageView")).getImage()));
		assertFalse(fx(() -> lookup("#progressIndicator").isVisible()));
		assertFalse(fx(() -> ((TextField) lookup("#textFieldPath")).getText()).isEmpty());
	}

	@Test
	void saveWithoutIdWarnsAndStartsNoSave() throws Exception {
		fx(() -> { ((TextField) lookup("#textFieldID")).setText(""); return null; });
		// Fired without waiting, because the click may not return while its dialog is open, which
		// would run fx() into its timeout; dialog() polls instead.
		Platform.runLater(() -> ((Button) lookup("#buttonSave")).fire());
		DialogPane warning = dialog("Bitte eine Playlist-ID eingeben!");
		assertFalse(fx(() -> lookup("#buttonSave").isDisabled()));
		assertFalse(fx(() -> lookup("#progressIndicator").isVisible()));
		// Closing the warning keeps later tests, which search every open window, from finding it.
		fx(() -> { ((Button) warning.lookupButton(ButtonType.OK)).fire(); return null; });
	}

	@Test
	void saveWithKnownIdEndsInCompletedDialogAndFileInDefaultFolder() throws Exception {
		File folder = new File(fx(() -> ((TextField) lookup("#textFieldPath")).getText()));
		assertTrue(folder.isAbsolute());
		List<String> before = List.of(folder.list());
		fx(() -> { ((TextField) lookup("#textFieldID")).setText("PLfenster"); return null; });
		Platform.runLater(() -> ((Button) lookup("#buttonSave")).fire());
		DialogPane done = dialog("Playlist erfolgreich gespeichert.");
		assertEquals("Abgeschlossen", ((Stage) done.getScene().getWindow()).getTitle());
		File[] saved = folder.listFiles((dir, name) -> name.startsWith("PLfenster-") && !before.contains(name));
		assertEquals(1, saved.length);
		// This is the real default folder, not a temporary one, so the test removes its own
		// output.
		saved[0].delete();
		fx(() -> { ((Button) done.lookupButton(ButtonType.OK)).fire(); return null; });
	}

	@Test
	void ioErrorShowsOnlyErrorDialogAndGivesButtonsBack(@TempDir Path removed) throws Exception {
		// A second load gives a controller of its own, so disabling its button and the failing
		// save leave the shown window untouched.
		FXMLLoader loader = new FXMLLoader(Main.class.getClassLoader().getResource("application/SaveMyPlayListGUI.fxml"));
		fx(loader::load);
		Controller controller = loader.getController();
		fx(() -> { controller.buttonSave.setDisable(true); return null; });
		// With the folder deleted, the save path points nowhere, so writing the playlist file
		// fails.
		Files.delete(removed);
		PlaylistThread.path = removed + File.separator;
		PlaylistThread.ID = "PLfenster";
		PlaylistThread.controller = controller;
		PlaylistThread.stage = stage;
		PlaylistThread thread = new PlaylistThread();
		thread.start();
		thread.join();

		DialogPane error = dialog("Ein Fehler ist aufgetreten!");
		assertNull(find("Playlist erfolgreich gespeichert."));
		assertFalse(fx(() -> controller.buttonSave.isDisabled()));
		fx(() -> { ((Button) error.lookupButton(ButtonType.OK)).fire(); return null; });
	}

	static Node lookup(String id){
		return stage.getScene().lookup(id);
	}

	/** Runs the call on the FX thread and waits for its result. */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// Times out after 10 seconds and wraps any exception of the call in ExecutionException;
		// calling it on the FX thread would block until the timeout.
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits for an open dialog whose text holds the given text. */
	static DialogPane dialog(String text) throws Exception {
		// 200 tries 50 ms apart give the dialog about 10 seconds to appear.
		for (int i = 0; i < 200; i++) {
			DialogPane pane = find(text);
			if (pane != null){
				return pane;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Kein Dialog mit: " + text);
	}

	/** The open dialog whose text holds the given text, or null. */
	static DialogPane find(String text) throws Exception {
		return fx(() -> Window.getWindows().stream()
				.map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
				.filter(p -> p instanceof DialogPane && ((DialogPane) p).getContentText().contains(text))
				.map(p -> (DialogPane) p).findFirst().orElse(null));
	}
}
