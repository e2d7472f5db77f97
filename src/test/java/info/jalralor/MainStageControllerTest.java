package info.jalralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.jalralor.controller.DeviceSettings;
import info.jalralor.controller.FlashingTarget;
import info.jalralor.controller.QueueBoardStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as the program joins it, against stand-in boards on loopback.
 */
public class MainStageControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<Process> boards = new ArrayList<>();
	private Parent root;
	private MainStageController controller;

	@BeforeClass
	public static void startToolkit() {
		System.setProperty("broadcastAddress", "127.255.255.255");
		// Starts the FX toolkit without an Application; nothing needs to run at startup.
		Platform.startup(new Runnable() {
			@Override
			public void run() {
			}
		});
		// Keeps the toolkit running when a test's last window closes, because Platform.startup may
		// be called only once per JVM.
		Platform.setImplicitExit(false);
	}

	@After
	public void stopBoards() {
		for (Process board : boards) {
			board.destroy();
		}
	}

	@Test
	public void startOpensWindowAndSearchSelectsFirstBoard() throws Exception {
		startBoard("127.0.0.2", "board1");
		startBoard("127.0.0.3", "board2");
		root = onFx(new Callable<Parent>() {
			@Override
			public Parent call() {
				Stage stage = new Stage();
				new Main().start(stage);
				return stage.getScene().getRoot();
			}
		});
		ComboBox<?> devices = (ComboBox<?>) control("deviceListCombo");
		waitFor(devices.getSelectionModel().selectedIndexProperty(), 0);
		assertEquals(2, devices.getItems().size());
		// The items read as "name (address)", as DeviceSettings formats them.
		assertTrue(devices.getItems().toString().contains("board2 (127.0.0.3)"));
	}

	@Test
	public void startStaysDisabledUntilChosenFileIsValid() throws Exception {
		startBoard("127.0.0.2", "board1");
		open();
		Label label = (Label) control("configNameLabel");
		// A row's open button stays disabled until its checkbox is ticked.
		assertTrue(control("openConfigButton").isDisabled());
		((CheckBox) control("writeConfigCheckbox")).fire();
		assertFalse(control("openConfigButton").isDisabled());
		assertEquals("Файл не выбран", label.getText());
		assertTrue(control("startButton").isDisabled());
		// A folder counts as a wrong file, so the start button stays disabled.
		choose("configFile", folder.getRoot());
		assertEquals("Выбран неправильный файл", label.getText());
		assertTrue(control("startButton").isDisabled());
		// The CONFIG section holds 4096 bytes, so a 4097-byte file is one byte too big.
		choose("configFile", file("big.conf.bin", FlashingTarget.CONFIG.getSectionSize() + 1));
		assertEquals("Файл слишком большой", label.getText());
		assertTrue(control("startButton").isDisabled());
		choose("configFile", file("layout.conf.bin", 10));
		assertFalse(control("startButton").isDisabled());
	}

	@Test
	public void chooserOpensWhenRememberedFolderIsGone() throws Exception {
		startBoard("127.0.0.2", "board1");
		open();
		// Sets the remembered folder to a path that does not exist, as after the folder was
		// deleted.
		Field lastPath = MainStageController.class.getDeclaredField("lastPath");
		lastPath.setAccessible(true);
		lastPath.set(controller, new File(folder.getRoot(), "deleted").getPath());
		((CheckBox) control("writeConfigCheckbox")).fire();
		// Closes the native chooser as the user does, with Escape, once it is shown.
		Process escape = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", "Открыть файл", "windowfocus",
				"--sync", "key", "Escape").start();
		try {
			// The chooser blocks the FX thread until Escape closes it, so this returns only after
			// that or fails after ten seconds.
			onFx(new Callable<Object>() {
				@Override
				public Object call() {
					new Scene(root);
					((Button) control("openConfigButton")).fire();
					return null;
				}
			});
		} finally {
			// Ends xdotool if it is still waiting, for example when no chooser appeared.
			escape.destroy();
		}
		assertEquals("Файл не выбран", ((Label) control("configNameLabel")).getText());
	}

	@Test
	public void startWritesChosenFilesToSelectedBoard() throws Exception {
		startBoard("127.0.0.2", "board1");
		startBoard("127.0.0.3", "board2");
		open();
		@SuppressWarnings("unchecked")
		ComboBox<DeviceSettings> devices = (ComboBox<DeviceSettings>) control("deviceListCombo");
		// The order of search answers is not fixed, so board2 is picked by its name.
		devices.getSelectionModel().select(devices.getItems().get(0).getName().equals("board2") ? 0 : 1);
		// 5000 bytes go out as five pieces (four of 1024 and one of 904), and 1024 bytes go out as
		// exactly one piece.
		File image = file("main.img.bin", 5000);
		File font = file("main.font.bin", 1024);
		tick("writeImageCheckbox", "imageFile", image);
		tick("writeFontCheckbox", "fontFile", font);
		((Button) control("startButton")).fire();
		waitFor(((Label) control("operationResultLabel")).textProperty(), "Все сделано.");
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(folder.getRoot().toPath().resolve("board2.IMAGE.bin")));
		assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(folder.getRoot().toPath().resolve("board2.FONT.bin")));
		// delete returns true only if a log named after the board exists in the working folder,
		// and it also removes the log.
		assertTrue(new File("board2.log").delete());
	}

	@Test
	public void boardThatStopsAnsweringEndsInErrorAndSearchThenEmptiesList() throws Exception {
		startBoard("127.0.0.2", "board1");
		open();
		// The board is killed and waited for, so that no answer can still arrive and each try of
		// the first piece times out.
		boards.get(0).destroy();
		boards.get(0).waitFor();
		tick("writeConfigCheckbox", "configFile", file("layout.conf.bin", 10));
		((Button) control("startButton")).fire();
		// After five unanswered tries of 500 ms each, the client gives up with this message.
		waitFor(((Label) control("operationResultLabel")).textProperty(), "Устройство board1 (127.0.0.2) не отвечает");
		assertTrue(new File("board1.log").delete());
		((Button) control("searchButton")).fire();
		ComboBox<?> devices = (ComboBox<?>) control("deviceListCombo");
		// The new search finds no board, so the selection clears to -1 and the file inputs are
		// disabled.
		waitFor(devices.getSelectionModel().selectedIndexProperty(), -1);
		assertTrue(devices.getItems().isEmpty());
		assertTrue(control("fileInputsPane").isDisabled());
	}

	@Test
	public void fatalErrorShowsMessageAndExitsWithStatusOneAfterOk() throws Exception {
		final IntegerProperty exitStatus = new SimpleIntegerProperty(-1);
		// Every permission is allowed except exit: checkExit records the status and then throws,
		// so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus.set(status);
				throw new SecurityException();
			}
		});
		try {
			// The dialog is opened from a queued task and not through onFx, since the following
			// onFx call runs while that dialog is up.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					FatalErrorDialogController.show("Нет главного окна");
				}
			});
			// Runs inside the dialog's own event loop, so the dialog is the newest window.
			onFx(new Callable<Object>() {
				@Override
				public Object call() {
					Scene dialog = Window.getWindows().get(Window.getWindows().size() - 1).getScene();
					assertEquals("Нет главного окна", ((Label) dialog.lookup("#messageLabel")).getText());
					// The program must not exit before OK is pressed.
					assertEquals(-1, exitStatus.get());
					((Button) dialog.lookup(".button")).fire();
					return null;
				}
			});
			// Pressing OK must lead to exit status 1.
			waitFor(exitStatus, 1);
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void startBoard(String address, String name) throws IOException {
		Process board = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				QueueBoardStandIn.class.getName(), address, name).directory(folder.getRoot()).start();
		boards.add(board);
		// Its first line says that it listens.
		board.getInputStream().read();
	}

	/** Loads the main view as Main does and waits until its first search selects a board. */
	private void open() throws Exception {
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("MainStage.fxml"));
		root = loader.load();
		controller = loader.getController();
		waitFor(((ComboBox<?>) control("deviceListCombo")).getSelectionModel().selectedIndexProperty(), 0);
	}

	private Node control(String id) {
		return root.lookup("#" + id);
	}

	/** Ticks the row and chooses its file. */
	private void tick(String checkbox, String property, File file) throws Exception {
		((CheckBox) control(checkbox)).fire();
		choose(property, file);
	}

	private File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		new java.util.Random(size).nextBytes(data);
		// newFile throws if the name already exists, so each name can be used only once per test.
		return Files.write(folder.newFile(name).toPath(), data).toFile();
	}

	/** Sets the file as the chooser does when the user picks it. */
	@SuppressWarnings("unchecked")
	private void choose(String property, File file) throws Exception {
		// Reaches the controller's private property by its field name, so renaming that field
		// breaks these tests.
		Field field = MainStageController.class.getDeclaredField(property);
		field.setAccessible(true);
		((ObjectProperty<File>) field.get(controller)).set(file);
	}

	/**
	 * Runs the call on the FX thread and waits up to ten seconds. An exception from the call comes
	 * back wrapped in an ExecutionException.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 100 ms up to 300 times, about thirty seconds, then asserts, so a value that is
	 * never reached fails showing the last value seen.
	 */
	private static void waitFor(ObservableValue<?> value, Object expected) throws Exception {
		for (int i = 0; i < 300 && !expected.equals(value.getValue()); ++i) {
			Thread.sleep(100);
		}
		assertEquals(expected, value.getValue());
	}
}
