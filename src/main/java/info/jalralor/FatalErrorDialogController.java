/*
 * Shows a modal error dialog loaded from FatalErrorDialog.fxml, which sits beside this class, puts
 * the given message into its label, and ends the JVM with status 1 once the dialog closes. The OK
 * handler only hides the window, which lets showAndWait in show return and reach the exit.
 */
package info.jalralor;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageBuilder;
import javafx.stage.StageStyle;

public class FatalErrorDialogController implements Initializable {

	@FXML
	private Label messageLabel;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}
	
	public static void show(String message) {
		FXMLLoader loader = new FXMLLoader(FatalErrorDialogController.class.getResource("FatalErrorDialog.fxml"));
		try {
			loader.load();
		} catch (IOException e) {
			System.err.println("Failed to load error dialog");
			System.exit(1);
		}
		FatalErrorDialogController controller = loader.<FatalErrorDialogController>getController();
		controller.messageLabel.setText(message);
		final Stage stage = StageBuilder.create()
				.title("Сообщение")
				.scene(new Scene(loader.<Parent>getRoot()))
				.style(StageStyle.UTILITY)
				.build();
		stage.showAndWait();
		System.exit(1);
	}
	
	@FXML
	private void okButtonClicked(ActionEvent event) {
		messageLabel.getScene().getWindow().hide();
	}
}
