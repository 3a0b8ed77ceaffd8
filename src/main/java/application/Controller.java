/*
 * Drives the save window: the user picks an output directory and enters a playlist ID, and the
 * save runs on a PlaylistThread. initialize presets the directory to the folder holding the
 * running code, so a save can start without choosing one. buttonSave hands the path, the ID, this
 * controller and the stage to the thread through its static fields, then starts it. It also
 * disables the controls, and the thread re-enables them when it finishes. The static files array
 * lists the output directory so that Playlist can find an earlier log of the same playlist.
 */
package application;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class Controller implements Initializable{
	@FXML
	private TextField textFieldPath;
	@FXML
	private TextField textFieldID;
	@FXML
	public Button buttonPath;
	@FXML
	public Button buttonSave;
	@FXML
	private ImageView imageView;
	@FXML
	public ProgressIndicator progressIndicator;
	
	public Stage stage;
	
	private boolean pathSelected;
	private String path;
	
	public boolean running;
	public PlaylistThread thread;
	
	/**
	 * Listing of the output directory, read by Playlist.writeToFile to look for an earlier log of
	 * the playlist; it is replaced whenever a directory is chosen or a save finishes.
	 */
	public static File[] files;
	
	public void setStage(Stage s){
		stage = s;
	}
	
	/**
	 * Öffnet DirectoryChooser und setzt ausgewählten Pfad als textfield-Text
	 * 
	 * @param e
	 */
	@FXML
	public void buttonPath(ActionEvent e){
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Speicherort auswählen");
		
		File file = chooser.showDialog(stage);
		if (file != null){
			// The platform's separator is appended because Playlist builds the output file name by
			// concatenating it directly onto this path.
			path = file.getPath()+File.separator;
			textFieldPath.setText(path);
			pathSelected = true;

			files=file.listFiles();
		}
	}
	
	/**
	 * Startet Speichervorgang in neuem Thread
	 * 
	 * @param e
	 */
	@FXML
	public void buttonSave(ActionEvent e){
		if (pathSelected){
			String ID = textFieldID.getText();
			if (ID.equals("")){
				Alert alert = new Alert(AlertType.WARNING);
				alert.setTitle("Achtung");
				alert.setHeaderText("");
				alert.getDialogPane().setPrefSize(350, 120);
				alert.setContentText("Bitte eine Playlist-ID eingeben!");
				alert.initOwner(stage);
				alert.showAndWait();
			}else{
				progressIndicator.setVisible(true);
				buttonPath.setDisable(true);
				buttonSave.setDisable(true);
				imageView.requestFocus();//refocus
				
				// Read by Main's close handler to decide whether a save thread must be stopped;
				// PlaylistThread clears it when it finishes.
				running = true;
				
				thread = new PlaylistThread();
				// The thread reads these static fields in run, so they must all be set before
				// start.
				PlaylistThread.path = path;
				PlaylistThread.ID = ID;
				PlaylistThread.controller = this;
				PlaylistThread.stage = stage;
				thread.start();
			}
		}else{
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle("Achtung");
			alert.setHeaderText("");
			alert.getDialogPane().setPrefSize(350, 120);
			alert.setContentText("Bitte einen Speicherort auswählen!");
			alert.initOwner(stage);
			alert.showAndWait();
		}
	}
	
	/**
	 * Initialisierung
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		pathSelected = false;
		
		Image icon = new Image("/application/list.png");
		imageView.setImage(icon);
		
		progressIndicator.setVisible(false);
		
		running = false;
		
		try {
			// URL path of the jar or classes directory this class was loaded from; it is
			// percent-encoded, so a space arrives as %20 and is decoded next.
			String path = Controller.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			
			String decodedPath = URLDecoder.decode(path, "UTF-8");
			// On Windows the leading slash is dropped, and the path is cut after its last slash. For
			// example, "/C:/apps/tool.jar" becomes "C:/apps/", the directory holding the jar.
			if (File.separatorChar=='\\'){
				decodedPath=decodedPath.substring(1,decodedPath.length());
			}
			int start=decodedPath.lastIndexOf("/");
			decodedPath=decodedPath.substring(0,start+1);
			
			textFieldPath.setText(decodedPath);
			this.path=decodedPath;
			pathSelected=true;
			
			refreshFiles();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Lässt Controller erneut array mit Verzeichnisdateien erstellen
	 */
	public void refreshFiles(){
		// Called by PlaylistThread after a save, so the newly written file is in the listing when
		// the next save compares against it.
		File newFile = new File(path);
		files=newFile.listFiles();
	}
}
