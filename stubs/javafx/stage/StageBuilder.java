/*
 * Stand-in for javafx.stage.StageBuilder, which JavaFX dropped after version 8: only the members
 * that FatalErrorDialogController calls, building a real Stage.
 */
package javafx.stage;

import javafx.scene.Scene;

public class StageBuilder {

	private final Stage stage = new Stage();

	public static StageBuilder create() {
		return new StageBuilder();
	}

	public StageBuilder title(String title) {
		stage.setTitle(title);
		return this;
	}

	public StageBuilder scene(Scene scene) {
		stage.setScene(scene);
		return this;
	}

	public StageBuilder style(StageStyle style) {
		stage.initStyle(style);
		return this;
	}

	/**
	 * Every call returns the same Stage, made in create(), unlike the JavaFX builder, which makes
	 * a new one per build().
	 */
	public Stage build() {
		return stage;
	}
}
