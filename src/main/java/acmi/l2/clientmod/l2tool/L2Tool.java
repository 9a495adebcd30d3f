package acmi.l2.clientmod.l2tool;

import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import la2.tools.update.UpdateChecker;

/** Starts the program: loads the view, hands itself to the controller and shows the main window. */
public class L2Tool extends Application {
    private static final Preferences PREFS = Preferences.userNodeForPackage(L2Tool.class);

    private Stage stage;

    public static Preferences getPrefs() {
        return PREFS;
    }

    public Stage getStage() {
        return stage;
    }

    @Override
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        // Controller.initialize runs inside load and restores last session's tabs.
        FXMLLoader loader = new FXMLLoader(L2Tool.class.getResource("l2tool.fxml"));
        Parent root = loader.load();
        Controller controller = loader.getController();
        controller.setApplication(this);

        stage.setTitle("L2Tool");
        stage.getIcons().add(new Image(L2Tool.class.getResourceAsStream("L2Tool.png")));
        // Adding the root to a scene applies the theme and registers the shortcuts (Controller.onSceneChanged).
        stage.setScene(new Scene(root));
        stage.setOnCloseRequest(e -> {
            if (!controller.confirmExit()) e.consume();
        });
        stage.show();

        List<String> args = getParameters().getRaw();
        if (!args.isEmpty()) controller.openPackageFromPath(args.get(0));

        // Null when not run from the jar (no manifest version).
        String version = L2Tool.class.getPackage().getImplementationVersion();
        UpdateChecker.checkAsync("l2tool", "L2Tool", version,
                (name, current, latest, paid, url) -> Platform.runLater(() -> showUpdate(name, current, latest, paid, url)));
    }

    /** Tells about a newer version; the first button opens the download or support page. */
    private void showUpdate(String name, String current, String latest, boolean paid, String url) {
        UpdateChecker.Texts t = UpdateChecker.texts();
        ButtonType open = new ButtonType(paid ? t.btnSupport : t.btnDownload, ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType(t.btnLater, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                (paid ? t.paidBody : t.downloadBody) + "\n" + url, open, later);
        alert.initOwner(stage);
        alert.setTitle(t.title);
        alert.setHeaderText(UpdateChecker.fmt(t.available, name, latest, current));
        if (alert.showAndWait().orElse(later) == open) getHostServices().showDocument(url);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
