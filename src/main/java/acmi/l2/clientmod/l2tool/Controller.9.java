package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

public class Controller implements Initializable {
	private L2Tool application;

	private final StringProperty resInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("image_initial_directory", (String) null));
	private final StringProperty pkgInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("utx_initial_directory", (String) null));
	private final StringProperty pkgPathProperty = new SimpleStringProperty();
	private PackageTab currentTab;

	private static class PackageTab {
		String path;
		File workFile;
		Tab uiTab;
		boolean dirty, tampered, hadDeletions;
		int cryptVer;
		boolean saveEncrypted;
		final List<File> undoFiles = new ArrayList<>();
		final List<File> redoFiles = new ArrayList<>();
		int snapshotSeq;
		final List<MipMapInfo> textures = new ArrayList<>();
		final Map<Integer, Image> thumbs = new HashMap<>();
		boolean loaded;
		String group;
		boolean allGroups;
		String filter;
		String selectedName;

		PackageTab(String path) {
			this.path = path;
		}
	}

	private ComboBox<String> groupCombo(String current) {
		ComboBox<String> combo = new ComboBox<>();
		combo.setEditable(true);
		combo.getItems().addAll(availableGroups());
		combo.setPrefWidth(240);
		combo.setMaxWidth(Double.MAX_VALUE);
		combo.getEditor().setText(current == null ? "" : current);
		return combo;
	}

	private String groupComboValue(ComboBox<String> combo) {
		String v = combo.getEditor().getText();
		if (v == null) v = "";
		v = v.trim();
		if ("(no group)".equals(v)) v = "";
		return v;
	}

	// Shows a Group + Name dialog (pre-filled), returns {group, name} or empty on cancel.
	// Group is an editable dropdown (pick existing or type new).
	private Optional<String[]> showGroupNameDialog(String title, String group, String name) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle(title);

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(10));

		ComboBox<String> groupField = groupCombo(group);
		TextField nameField = new TextField(name);
		nameField.setPrefColumnCount(25);

		grid.add(new Label(tr("label.group")), 0, 0);
		grid.add(groupField, 1, 0);
		grid.add(new Label(tr("label.name")), 0, 1);
		grid.add(nameField, 1, 1);

		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		styleDialog(dialog);

		Platform.runLater(nameField::requestFocus);

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			return Optional.of(new String[] {groupComboValue(groupField), nameField.getText().trim()});
		}
		return Optional.empty();
	}

	/**
	 * Tab state is saved first, while textures and thumbs still hold the old contents; the lists
	 * are then emptied so scanPackage fills them from the current work file.
	 */
	private void reloadPackage() {
		PackageTab tab = currentTab;
		if (tab != null) {
			saveTabState(tab);
			tab.loaded = false;
			tab.textures.clear();
			tab.thumbs.clear();
			clearBrowserUI();
			scanPackage(tab);
		}
	}

	private void reloadFromDisk() {
		PackageTab tab = currentTab;
		if (tab == null) return;
		if (tab.dirty) {
			Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
					trf("msg.reloadUnsaved", new File(tab.path).getName()),
					ButtonType.YES, ButtonType.NO);
			confirm.setTitle(tr("title.reload"));
			confirm.setHeaderText(null);
			styleDialog(confirm);
			Optional<ButtonType> answer = confirm.showAndWait();
			if (!answer.isPresent() || answer.get() != ButtonType.YES) return;
		}
		File original = new File(tab.path);
		if (!original.exists()) {
			show(Alert.AlertType.WARNING, tr("title.reload"), null, tab.path);
			return;
		}
		try {
			// The copy runs before the undo and redo files are deleted, so a failed copy lands in
			// the catch with the history intact.
			Files.copy(original.toPath(), tab.workFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The original on disk may use a different encryption than the work file had, so the
			// version is read again; only version 121 keeps saving encrypted.
			tab.cryptVer = PackageEditor.cryptVersion(tab.workFile);
			tab.saveEncrypted = tab.cryptVer == 121;
			// Snapshots describe edits to the discarded work file and would restore stale data, so
			// they are deleted along with their lists.
			for (File f : tab.undoFiles) f.delete();
			for (File f : tab.redoFiles) f.delete();
			tab.undoFiles.clear();
			tab.redoFiles.clear();
			tab.dirty = false;
			updateTabStatus(tab);
			updateSaveButton();
			// Runs last so the rescan reads the freshly copied work file.
			reloadPackage();
		} catch (Exception e) {
			showError(e);
		}
	}

	@FXML
	private void createPackage() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(tr("title.newPkg"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(tr("filter.utxPkg"), "*.utx"));

		if (pkgInitialDirectory.get() != null) {
			File dir = new File(pkgInitialDirectory.get());
			if (dir.exists() && dir.isDirectory()) {
				fileChooser.setInitialDirectory(dir);
			}
		}

		File file = fileChooser.showSaveDialog(application.getStage());
		if (file != null) {
			String path = file.getAbsolutePath();
			// The extension check ignores case, so "Foo.UTX" is kept as is and "Foo" becomes
			// "Foo.utx".
			if (!path.toLowerCase().endsWith(".utx")) {
				path += ".utx";
			}
			File pkgFile = new File(path);

			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle(tr("title.newPkg"));
			dialog.setHeaderText(pkgFile.getName());

			GridPane grid = new GridPane();
			grid.setHgap(5);
			grid.setVgap(5);
			grid.setPadding(new Insets(10));

			// Defaults to the old format; the new one is preselected only when the open package
			// has a license above 10. A package that fails to open leaves the default.
			int defFormat = 0;
			String currentPkg = pkgPathProperty.get();
			if (currentPkg != null) {
				try (UnrealPackage up = new UnrealPackage(new File(currentPkg), true)) {
					defFormat = up.getLicense() > 10 ? 1 : 0;
				} catch (Exception ignored) {
				}
			}

			ComboBox<String> formatCombo = new ComboBox<>(FXCollections.observableArrayList(
					tr("format.old"),
					tr("format.new")));
			formatCombo.getSelectionModel().select(defFormat);
			formatCombo.setMaxWidth(Double.MAX_VALUE);

			grid.add(new Label(tr("label.format")), 0, 0);
			grid.add(formatCombo, 1, 0);

			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			styleDialog(dialog);

			Optional<ButtonType> result = dialog.showAndWait();
			if (result.isPresent() && result.get() == ButtonType.OK) {
				try {
					boolean newFormat = formatCombo.getSelectionModel().getSelectedIndex() == 1;
					// New format means version 133 with license 40, old means version 118 with
					// license 0; the last argument is true only for the old format.
					PackageEditor.createNew(pkgFile,
							newFormat ? 133 : 118,
							newFormat ? 40 : 0, !newFormat);
					pkgInitialDirectory.set(pkgFile.getParent());
					openPackageTab(pkgFile.getAbsolutePath());
				} catch (Exception e) {
					showError(e);
				}
			}
		}
	}

	/**
	 * Index follows the order of the conversion choices. Index 0 and any out-of-range index fall
	 * back to RGBA8.
	 */
	private static Resource.Format convertTarget(int index) {
		switch (index) {
			case 1: return Resource.Format.DXT1;
			case 2: return Resource.Format.DXT3;
			case 3: return Resource.Format.DXT5;
			case 4: return Resource.Format.P8;
			default: return Resource.Format.RGBA8;
		}
	}

	/**
	 * Inverse of convertTarget for the DXT formats only; every other format, P8 included, maps to
	 * index 0, so the two switches must change together.
	 */
	private static int nativeTargetIdx(Resource.Format fmt) {
		switch (fmt) {
			case DXT1: return 1;
			case DXT3: return 2;
			case DXT5: return 3;
			default: return 0;
		}
	}

	// Bit depth of a BMP source from its DIB header, -1 if unknown.
	private static int bmpBitCount(File file) {
		// 30 bytes reach the 16-bit bit count at offset 28, the furthest one read.
		byte[] h = new byte[30];
		try (InputStream in = new FileInputStream(file)) {
			int n = in.read(h);
			// A short first read counts as unknown, as does a file not starting with "BM".
			if (n < h.length || h[0] != 'B' || h[1] != 'M') return -1;
		} catch (IOException e) {
			return -1;
		}
		// Little-endian DIB header size stored right after the 14-byte file header.
		int headerSize = (h[14] & 0xFF) | (h[15] & 0xFF) << 8 | (h[16] & 0xFF) << 16 | (h[17] & 0xFF) << 24;
		// A 12-byte core header has 16-bit width and height, so the bit count sits at 14+10=24; a
		// 40-byte info header has 32-bit ones, giving 14+14=28.
		int off = headerSize < 40 ? 24 : 28; // OS/2 core header vs Windows info header
		return (h[off] & 0xFF) | (h[off + 1] & 0xFF) << 8;
	}

	@FXML
	private void importTexture() {
		String pkgPath = pkgPathProperty.get();
		if (pkgPath == null) return;

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(tr("chooser.importTitle"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(tr("filter.allSupported"), "*.dds", "*.tga", "*.bmp", "*.gfx", "*.png", "*.jpg", "*.jpeg", "*.gif"),
			new FileChooser.ExtensionFilter(tr("filter.native"), "*.dds", "*.tga", "*.bmp", "*.gfx"),
			new FileChooser.ExtensionFilter(tr("filter.convertible"), "*.png", "*.jpg", "*.jpeg", "*.gif")
		);
		if (resInitialDirectory.get() != null) {
			File dir = new File(resInitialDirectory.get());
			if (dir.exists() && dir.isDirectory()) {
				fileChooser.setInitialDirectory(dir);
			}
		}

		List<File> files = fileChooser.showOpenMultipleDialog(application.getStage());
		if (files == null || files.isEmpty()) return;

		// Only the first file's folder is remembered for the next chooser.
		resInitialDirectory.set(files.get(0).getParent());
		importFiles(files);
	}

	// returns error message, null if valid
	private String validateImportName(String fullName, String pkgName) {
		String fn = fullName == null ? "" : fullName.trim();
		if (fn.isEmpty()) return tr("msg.nameEmpty");
		// A leading dot is rejected here, so the dot search below never finds index 0.
		if (fn.startsWith(".") || fn.endsWith(".") || fn.contains("..")) return tr("msg.nameBadChars");
		for (int i = 0; i < fn.length(); i++) {
			char c = fn.charAt(i);
			// Control characters and characters reserved in Windows file names.
			if (c < 32 || c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
				return tr("msg.nameBadChars");
			}
		}
		if (pkgName != null && !pkgName.isEmpty()) {
			int dot = fn.indexOf('.');
			// Only the first dot-separated segment is compared, ignoring case: with package
			// "MyPkg", "mypkg.Tex" is rejected but "Tex.MyPkg" passes.
			String first = dot > 0 ? fn.substring(0, dot) : fn;
			if (first.equalsIgnoreCase(pkgName)) return trf("msg.namePkgPrefix", pkgName);
		}
		return null;
	}
}
