/*
 * Starts the JavaFX program: start puts the view loaded from MainStage.fxml into the stage, gives
 * it a title and shows it.
 */
package info.jalralor;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

	@Override
	public void start(Stage stage) {
		try {
			stage.setScene(new Scene(FXMLLoader.<Parent>load(Main.class.getResource("MainStage.fxml"))));
		} catch (IOException | RuntimeException exception) {
			// If loading fails with an IOException or a runtime exception, the fatal-error dialog
			// shows the exception's message. The stage is still titled and shown after that.
			FatalErrorDialogController.show("Не удалось открыть главное окно: " + exception.getMessage());
		}
		stage.setTitle("Запись табло");
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
