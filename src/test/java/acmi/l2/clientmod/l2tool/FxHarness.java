package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the main view as {@link L2Tool#start} joins it (view, controller, application, scene) on a
 * fresh stage for each test, and drives the controller's own handlers on the FX thread.
 */
public abstract class FxHarness {
    static {
        try {
            // Keeps the tests' preferences (open tabs, folders) out of the user's own.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("l2tool-prefs").toString());
            Platform.startup(() -> { });
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        Platform.setImplicitExit(false);
    }

    @TempDir
    protected Path dir;
    protected Controller ctl;
    protected Stage stage;

    @BeforeEach
    void openView() throws Exception {
        L2Tool.getPrefs().remove("open_tabs");
        onFx(() -> {
            L2Tool app = new L2Tool();
            stage = new Stage();
            set(app, "stage", stage);
            FXMLLoader loader = new FXMLLoader(L2Tool.class.getResource("l2tool.fxml"));
            Parent root = loader.load();
            ctl = loader.getController();
            ctl.setApplication(app);
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
            return null;
        });
    }

    @AfterEach
    void closeView() throws Exception {
        settle();
        for (Window w : onFx(() -> List.copyOf(Window.getWindows()))) Platform.runLater(w::hide);
        settle();
    }

    /** Runs {@code task} on the FX thread and returns its result. */
    protected static <T> T onFx(java.util.concurrent.Callable<T> task) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(task.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Calls a controller method (by name and argument count) on the FX thread and waits for all it started. */
    protected Object call(String name, Object... args) throws Exception {
        Object r = onFx(() -> method(name, args.length).invoke(ctl, args));
        settle();
        return r;
    }

    /** Starts a controller method that opens a dialog; answer it with {@link #dialog()} and {@link #press}. */
    protected void start(String name, Object... args) {
        Platform.runLater(() -> {
            try {
                method(name, args.length).invoke(ctl, args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The dialog pane that is showing now, waiting for one to open. */
    protected DialogPane dialog() throws Exception {
        for (int i = 0; i < 300; i++) {
            DialogPane pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene() == null ? null : w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r)
                    .reduce((a, b) -> b).orElse(null));
            if (pane != null) return pane;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    /** Presses {@code button} of the showing dialog and waits for what it starts. */
    protected void press(ButtonType button) throws Exception {
        DialogPane pane = dialog();
        Platform.runLater(() -> ((Button) pane.lookupButton(button)).fire());
        settle();
    }

    /** Waits until the background pool and the FX queue are idle. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
            onFx(() -> null);
            Thread.sleep(30);
        }
    }

    /** Creates a package with the program's own new-package code and opens it in a tab. */
    protected File openNew(String name, int version, int license, boolean encrypt) throws Exception {
        File f = dir.resolve(name).toFile();
        acmi.l2.clientmod.l2tool.pkg.PackageEditor.createNew(f, version, license, encrypt);
        call("openPackageFromPath", f.getAbsolutePath());
        return f;
    }

    /** The textures the current tab lists. */
    @SuppressWarnings("unchecked")
    protected List<MipMapInfo> textures() throws Exception {
        return onFx(() -> List.copyOf((List<MipMapInfo>) get(get(ctl, "currentTab"), "textures")));
    }

    /** The current tab's working copy. */
    protected File workFile() throws Exception {
        return onFx(() -> (File) get(get(ctl, "currentTab"), "workFile"));
    }

    protected MipMapInfo texture(String name) throws Exception {
        return textures().stream().filter(t -> t.name.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not listed"));
    }

    private Method method(String name, int argc) {
        for (Class<?> c = ctl.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argc) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new IllegalArgumentException(name + "/" + argc);
    }

    protected static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
