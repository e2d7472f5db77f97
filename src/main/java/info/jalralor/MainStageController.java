/*
 * Drives the main window: it searches for devices of type QUEUE_BOARD through UDPClient, lets the
 * user tick and pick up to three files (image, config, font), and writes each ticked one to the
 * selected device with UDPClient.flashDevice. Searching and flashing run on new background
 * threads, and those threads hand every UI change back through Platform.runLater. Bindings on the
 * progress indicator's visibility lock the controls while either job runs. The start button is
 * enabled only when a device is chosen and every ticked file is valid. The folder of the last
 * chosen file is kept in a local file between runs.
 */
package info.jalralor;

import com.google.common.io.ByteStreams;

import info.jalralor.controller.DeviceSettings;
import info.jalralor.controller.DeviceType;
import info.jalralor.controller.Exceptions;
import info.jalralor.controller.FlashingProgressCallback;
import info.jalralor.controller.FlashingTarget;
import info.jalralor.controller.UDPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

public class MainStageController implements Initializable {
	
	@FXML
	private Button startButton;
	@FXML
	private Button openImageButton;
	@FXML
	private Button openConfigButton;
	@FXML
	private Button openFontButton;
	@FXML
	private Button searchButton;
	@FXML
	private Label imageNameLabel;
	@FXML
	private Label configNameLabel;
	@FXML
	private Label fontNameLabel;
	@FXML
	private Label operationResultLabel;
	@FXML
	private CheckBox writeImageCheckbox;
	@FXML
	private CheckBox writeConfigCheckbox;
	@FXML
	private CheckBox writeFontCheckbox;
	@FXML
	private ComboBox<DeviceSettings> deviceListCombo;
	@FXML
	private ProgressIndicator progressIndicator;
	@FXML
	private Pane fileInputsPane;
	
	/**
	 * Folder of the most recently chosen file. It is null until it is loaded or a file is picked,
	 * and it only sets where the FileChooser starts.
	 */
	private String lastPath;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Each group's label checks its file against the section size of its own FlashingTarget,
		// the same limit FileGroupValidator uses below.
		initializeFileInputGroup(openImageButton, writeImageCheckbox, imageNameLabel, imageFile, FlashingTarget.IMAGE.getSectionSize());
		initializeFileInputGroup(openConfigButton, writeConfigCheckbox, configNameLabel, configFile, FlashingTarget.CONFIG.getSectionSize());
		initializeFileInputGroup(openFontButton, writeFontCheckbox, fontNameLabel, fontFile, FlashingTarget.FONT.getSectionSize());
		
		BooleanBinding isDeviceNotSelected = deviceListCombo.getSelectionModel().selectedItemProperty().isNull();
		// Start is disabled if the validator is false, no device is selected, or a job is running.
		// Example: device selected, idle, only config ticked with a valid file; the validator
		// gives true, not() gives false, both or-terms are false, so the button is enabled.
		startButton.disableProperty().bind(new FileGroupValidator(new BooleanProperty[] {
				writeImageCheckbox.selectedProperty(), writeConfigCheckbox.selectedProperty(), writeFontCheckbox.selectedProperty()
				}, new ObjectProperty[] {
				imageFile, configFile, fontFile
				}, new int[] {
				FlashingTarget.IMAGE.getSectionSize(), FlashingTarget.CONFIG.getSectionSize(), FlashingTarget.FONT.getSectionSize()
				}).not().or(isDeviceNotSelected).or(progressIndicator.visibleProperty()));
		
		fileInputsPane.disableProperty().bind(isDeviceNotSelected.or(progressIndicator.visibleProperty()));
		// This comes after the bindings above, so every control that depends on this visibility is
		// enabled as soon as this line runs.
		progressIndicator.setVisible(false);
		deviceListCombo.disableProperty().bind(progressIndicator.visibleProperty());
		searchButton.disableProperty().bind(progressIndicator.visibleProperty());
		
		loadLastPath();
		searchForDevices();
	}
	
	private void searchForDevices() {
		// Each search gets its own new thread, so the lookup does not block the FX thread.
		new Thread(new SearchTask()).start();
	}
	
	/**
	 * Its value is true only when at least one checkbox is ticked and every ticked entry has a
	 * valid file. The three arrays are parallel, so index i refers to the same target in each.
	 */
	private static class FileGroupValidator extends BooleanBinding {
		
		private ObjectProperty<File>[] files;
		private BooleanProperty[] isUsed;
		private int[] maxSizes;

		public FileGroupValidator(BooleanProperty[] isUsed, ObjectProperty<File>[] files, int[] maxSizes) {
			// Binding to every file and checkbox property makes any change invalidate the cached
			// value, so computeValue runs again.
			for (ObjectProperty<File> file : files) {
				bind(file);
			}
			for (BooleanProperty bp : isUsed) {
				bind(bp);
			}
			
			this.files = files;
			this.maxSizes = maxSizes;
			this.isUsed = isUsed;
		}

		@Override
		protected boolean computeValue() {
			boolean atLeastOneFileSelected = false;
			for (BooleanProperty isUsedProperty : isUsed) {
				atLeastOneFileSelected = atLeastOneFileSelected || isUsedProperty.get();
			}
			if (!atLeastOneFileSelected) {
				return false;
			}
						
			// Unticked entries are skipped even when their file is null. Example: image ticked
			// with a valid file and font unticked with no file still gives true.
			for (int i = 0; i < files.length; ++i) {
				if (isUsed[i].get() && !isValidFile(files[i].get(), maxSizes[i])) {
					return false;
				}
			}
			return true;
		}
		
		private static boolean isValidFile(File f, int maxSize) {
			// The limit is inclusive, so a file of exactly maxSize bytes passes.
			return f != null && f.exists() && f.isFile() && f.length() <= maxSize;
		}
	}

	/**
	 * Label text for one file input. It runs the same checks as isValidFile, in the same order,
	 * and yields a message naming the first one that fails, or the file name if all pass.
	 */
	private static class InputFileState extends StringBinding {
		private ObjectProperty<File> file;
		private int maxSize;
		public InputFileState(ObjectProperty<File> file, int maxSize) { 
			bind(file);
			this.file = file;
			this.maxSize = maxSize;
		}
		@Override
		protected String computeValue() {
			File inputFile = file.get();
			if (inputFile == null) {
				return "Файл не выбран";
			}
			if (!inputFile.exists() || !inputFile.isFile()) {
				return "Выбран неправильный файл";
			}
			if (inputFile.length() > maxSize) {
				return "Файл слишком большой";
			}
			return inputFile.getName();
		}		
	}
		
	private static void initializeFileInputGroup(Button openButton, CheckBox writeCheckbox, Label fileNameLabel, ObjectProperty<File> boundFile, int maxFileSize) {
		// With the checkbox cleared, the open button is disabled and the label hidden, but the
		// chosen file stays in its property.
		openButton.disableProperty().bind(writeCheckbox.selectedProperty().not());
		fileNameLabel.visibleProperty().bind(writeCheckbox.selectedProperty());
		fileNameLabel.textProperty().bind(new InputFileState(boundFile, maxFileSize));
	}
	
	private void selectFile(ObjectProperty<File> file, String fileType, String extension) {
		FileChooser chooser = new FileChooser();
		// A stored folder that no longer exists is ignored, and the chooser then opens at its
		// default location.
		if (lastPath != null && new File(lastPath).isDirectory()) {
			chooser.setInitialDirectory(new File(lastPath));
		}
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileType, extension));
		chooser.setTitle("Открыть файл");
		File chosenFile = chooser.showOpenDialog(progressIndicator.getScene().getWindow());
		if (chosenFile != null) {
			// The folder is stored and saved before the property is set. A cancelled dialog
			// returns null, which leaves both the folder and the file unchanged.
			lastPath = chosenFile.getParent();
			saveLastPath();
			file.set(chosenFile);
		}
	}
	
	private void loadLastPath() {
		// readUTF matches writeUTF in saveLastPath. On the first run the file is missing, so
		// lastPath stays null. The relative name resolves against the working directory.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(LAST_PATH_STORAGE))){
			lastPath = in.readUTF();
		} catch (IOException exception) {
			// doesn't matter, lastPath is optional
		}
	}
	
	private void saveLastPath() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(LAST_PATH_STORAGE))) {
			out.writeUTF(lastPath);
		} catch (IOException exception) {
			// write errors are ignored, the last path is only a convenience
		}
	}
	
	private class SearchTask implements Runnable {
		@Override
		public void run() {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// A negative progress value makes the indicator indeterminate. Showing it
					// locks the controls through the bindings set in initialize.
					progressIndicator.setProgress(-1);
					progressIndicator.setVisible(true);
				}
			});
			final ObservableList<DeviceSettings> result = FXCollections.observableArrayList();
			try {
				// If the search fails, the list stays empty, so the combo below is cleared and
				// nothing is selected.
				result.addAll(UDPClient.getClient().searchForDevices(DeviceType.QUEUE_BOARD));
			} catch (Exceptions.OperationFailed exception) {
				// ok, result list was already declared as empty
			}
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					progressIndicator.setVisible(false);
					deviceListCombo.setItems(FXCollections.observableList(result));
					if (!result.isEmpty()) {
						// Selecting the first device enables the file inputs, which are bound to
						// the selection being non-null.
						deviceListCombo.getSelectionModel().select(0);
					}
				}
			});
		}
	}
	
	@FXML
	private void openImageFileButtonClicked(ActionEvent event) {
		selectFile(imageFile, "Файл с программой", "*.img.bin");
	}
	
	@FXML
	private void openConfigFileButtonClicked(ActionEvent event) {
		selectFile(configFile, "Файл с расположением полей", "*.conf.bin");
	}
	
	@FXML
	private void openFontFileButtonClicked(ActionEvent event) {
		selectFile(fontFile, "Файл со шрифтами", "*.font.bin");
	}
	
	@FXML
	private void searchButtonClicked(ActionEvent event) {
		searchForDevices();
	}
	
	@FXML
	private void startButtonClicked(ActionEvent event) {
		// The indicator is shown here on the FX thread, so the controls lock before the worker
		// thread starts.
		progressIndicator.setProgress(-1);
		progressIndicator.setVisible(true);
		List<FlashingTarget> targets = new LinkedList<>();
		List<File> files = new LinkedList<>();
		// Targets and files are added in the same fixed order (image, config, font), so targets[i]
		// always belongs to files[i].
		if (writeImageCheckbox.isSelected()) {
			targets.add(FlashingTarget.IMAGE);
			files.add(imageFile.get());
		}
		if (writeConfigCheckbox.isSelected()) {
			targets.add(FlashingTarget.CONFIG);
			files.add(configFile.get());
		}
		if (writeFontCheckbox.isSelected()) {
			targets.add(FlashingTarget.FONT);
			files.add(fontFile.get());

		}
		new Thread(new FlashTask(deviceListCombo.getValue(), targets.toArray(new FlashingTarget[targets.size()]),
				files.toArray(new File[files.size()]))).start();
	}

	private class FlashTask implements Runnable {
		private final DeviceSettings device;
		private final FlashingTarget[] targets;
		private final File[] files;

		public FlashTask(DeviceSettings device, FlashingTarget[] targets, File[] files) {
			this.device = device;
			this.targets = targets;
			this.files = files;
		}

		@Override
		public void run() {
			try {
				// Logging is started before any write and stopped in finally, whether the writes
				// succeed or fail.
				UDPClient.getClient().startLogging(device, true);
				for (int i = 0; i < files.length; ++i) {
					setOperationResult("Записываем " + targetDescr.get(targets[i]));
					// The buffer is sized from the file's length when flashing starts. readFully
					// throws EOFException if the file then yields fewer bytes.
					byte[] data = new byte[(int) files[i].length()];
					try (FileInputStream fis = new FileInputStream(files[i])) {
						ByteStreams.readFully(fis, data);
					}
					// Progress reports from the client are passed on to the FX thread through
					// publishProgress.
					UDPClient.getClient().flashDevice(device, targets[i], data, new FlashingProgressCallback() {
						@Override
						public void updateProgress(double progress) {
							publishProgress(progress);
						}
					}, true);
					// The indicator returns to indeterminate between targets.
					publishProgress(-1);
					// The pause runs only between targets. With three targets it runs after the
					// first and second, not after the last.
					if (i < files.length - 1) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException interrupted) {
							// ok
						}
					}
				}
				setOperationResult("Все сделано.");
			} catch (Exceptions.OperationFailed | IOException exception) {
				// The first failure skips any targets still left and shows the exception message
				// in place of the status.
				setOperationResult(exception.getMessage());
			} finally {
				UDPClient.getClient().stopLogging();
			}
			// Hiding the indicator after the finally block unlocks the controls through their
			// bindings.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					progressIndicator.setVisible(false);
				}
			});
		}

		/**
		 * Both helpers can be called from this worker thread, because they post the label or
		 * progress change to the FX thread instead of touching the control directly.
		 */
		private void setOperationResult(final String result) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					operationResultLabel.setText(result);
				}
			});

		}

		private void publishProgress(final double progress) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					progressIndicator.setProgress(progress);
				}
			});
		}
	}

	private ObjectProperty<File> imageFile  = new SimpleObjectProperty<>();
	private ObjectProperty<File> configFile = new SimpleObjectProperty<>();
	private ObjectProperty<File> fontFile = new SimpleObjectProperty<>();
	
	/**
	 * Status text for each target, used in the message shown while that target is being written.
	 */
	private static final Map<FlashingTarget, String> targetDescr = new HashMap<>();
	static {
		targetDescr.put(FlashingTarget.IMAGE, "программу");
		targetDescr.put(FlashingTarget.CONFIG, "расположение полей");
		targetDescr.put(FlashingTarget.FONT, "шрифты");
	}
	/**
	 * Relative file name, so it resolves against the working directory when both loading and
	 * saving.
	 */
	private static final String LAST_PATH_STORAGE = "lastDirectory.object";
}
