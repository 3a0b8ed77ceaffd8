/*
 * Runs one playlist save away from the JavaFX thread and reports the outcome in dialogs. Its
 * inputs arrive through static fields that Controller sets before start. Every change to controls
 * and every dialog is posted with Platform.runLater, since JavaFX controls must be touched on the
 * application thread. The controls are restored after success, after an I/O error and after an
 * unknown playlist ID.
 */
package application;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Stage;

public class PlaylistThread extends Thread{
	public static boolean running;
	public static String path;
	public static String ID;
	public static Controller controller;
	public static Stage stage;
	
	@Override
	public void run() {
		try {
			boolean saved=false;
			try{
				Playlist.savePlaylist(path,ID);
				// Refreshing before reporting lets the next save in this session find the file
				// just written as its previous log.
				controller.refreshFiles();
				saved=true;
			} catch (IOException e) {
				Platform.runLater(() ->{
					Alert alert = new Alert(AlertType.WARNING);
					alert.setTitle("Fehler");
					alert.setHeaderText("");
					alert.getDialogPane().setPrefSize(350, 120);
					alert.setContentText("Ein Fehler ist aufgetreten!");
					alert.initOwner(stage);
					alert.showAndWait();
				});
			}
			// This is reached after success and after an I/O error, so the controls are restored
			// in both cases. The success dialog is shown only after success.
			Platform.runLater(()->{
				controller.progressIndicator.setVisible(false);
				controller.buttonPath.setDisable(false);
				controller.buttonSave.setDisable(false);
				controller.running = false;
			});
			if (!saved){
				return;
			}
			// getCompared and getMissing hold the results of the comparison made inside
			// savePlaylist; compared is false when no earlier log of this playlist was found or
			// could be read.
			if (Playlist.getCompared()){
				Platform.runLater(() -> {
					Alert alert = new Alert(AlertType.INFORMATION);
					alert.setTitle("Abgeschlossen");
					alert.setHeaderText("");
					alert.getDialogPane().setPrefSize(350, 145);
					alert.setContentText("Playlist erfolgreich gespeichert. \n\nFehlende Videos:   "+Playlist.getMissing()+"\n"
							+ "Für weitere Informationen siehe Textdatei.");
					alert.initOwner(stage);
					alert.showAndWait();
				});
			}else{
				Platform.runLater(() -> {
					Alert alert = new Alert(AlertType.INFORMATION);
					alert.setTitle("Abgeschlossen");
					alert.setHeaderText("");
					alert.getDialogPane().setPrefSize(350, 120);
					alert.setContentText("Playlist erfolgreich gespeichert. \n\nKeine Datei zum Vergleich gefunden.");
					alert.initOwner(stage);
					alert.showAndWait();
				});
			}
		} catch (IllegalArgumentException ex){
			Platform.runLater(() -> {
				controller.progressIndicator.setVisible(false);
				controller.buttonPath.setDisable(false);
				controller.buttonSave.setDisable(false);
				controller.running = false;
			});
			
			Platform.runLater(() -> {
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle("Fehler");
				alert.setHeaderText("");
				alert.getDialogPane().setPrefSize(350, 120);
				alert.setContentText("Keine Playlist zur eingegebenen ID gefunden!");
				alert.initOwner(stage);
				alert.showAndWait();
			});
		}
		
	}
	
}
