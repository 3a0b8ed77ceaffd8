/*
 * Starts the JavaFX application: loads the window layout into a fixed 600 by 290 scene and gives
 * the controller the stage so its dialogs can be owned by it. It also stops a running save thread
 * when the window is closed.
 */
package application;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application{

	 @Override
	public void start(Stage stage) {
		try {
			FXMLLoader loader = new FXMLLoader(
					getClass().getClassLoader().getResource("application/SaveMyPlayListGUI.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root, 600, 290);
			
			stage.setResizable(false);

			Controller controller = loader.getController();
			controller.setStage(stage);
			stage.getIcons().add(new Image("/application/list.png"));

			 Platform.runLater(() -> {
				 stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
					 @Override
					 public void handle(WindowEvent we) {
						 // running is true only from buttonSave starting the thread until the
						 // thread restores the controls, so thread has been set whenever it is
						 // read here.
						 if (controller.running){
							 controller.thread.stop();
						 }
					 }
				 });
			 });

			stage.setTitle("SaveMyPlaylist");
			stage.setScene(scene);
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}
}
