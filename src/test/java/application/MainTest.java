package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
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
	private static Stage stage;

	@BeforeAll
	static void startProgram() throws Exception {
		Platform.startup(() -> {});
		stage = fx(() -> {
			Stage s = new Stage();
			new Main().start(s);
			return s;
		});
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
		Platform.runLater(() -> ((Button) lookup("#buttonSave")).fire());
		DialogPane warning = dialog("Bitte eine Playlist-ID eingeben!");
		assertFalse(fx(() -> lookup("#buttonSave").isDisabled()));
		assertFalse(fx(() -> lookup("#progressIndicator").isVisible()));
		fx(() -> { ((Button) warning.lookupButton(ButtonType.OK)).fire(); return null; });
	}

	static Node lookup(String id){
		return stage.getScene().lookup(id);
	}

	/** Runs the call on the FX thread and waits for its result. */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits for an open dialog whose text holds the given text. */
	static DialogPane dialog(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			DialogPane pane = fx(() -> Window.getWindows().stream()
					.map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
					.filter(p -> p instanceof DialogPane && ((DialogPane) p).getContentText().contains(text))
					.map(p -> (DialogPane) p).findFirst().orElse(null));
			if (pane != null){
				return pane;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Kein Dialog mit: " + text);
	}
}
