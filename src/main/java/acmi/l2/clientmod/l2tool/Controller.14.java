package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class Controller implements Initializable {
	private L2Tool application;

	private final StringProperty pkgPathProperty = new SimpleStringProperty();
	private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
	@FXML private TilePane texturesGrid;
	@FXML private TextField filterField;
	@FXML private TableView<MipMapInfo> texturesTable;
	private ContextMenu tileContextMenu;
	/**
	 * Context menu for the empty browser background; tiles and rows show
	 * tileContextMenu instead. Paste is disabled when nothing can be pasted.
	 */
	private ContextMenu pasteMenu;
	private MenuItem pasteItem;
	/**
	 * The last item for which the context menu was requested.
	 */
	private MipMapInfo contextMenuTarget;
	/**
	 * Multi-selection of textures, in selection order.
	 */
	private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();

	private static final PseudoClass BADSIZE_PC = PseudoClass.getPseudoClass("badsize");

	@FXML private TabPane packageTabs;

	private PackageTab currentTab;
	private Map<Integer, Image> thumbCache = new HashMap<>();

	private static class PackageTab {
		String path;
		/** Working file of the tab. */
		File workFile;
		Tab uiTab;
		boolean dirty;

		boolean tampered;

		boolean hadDeletions;
		/** Crypt version of the original file. */
		int cryptVer;
		/** Whether the file is to be saved encrypted. */
		boolean saveEncrypted;

		/** Undo/redo snapshot files. */
		final List<File> undoFiles = new ArrayList<>();
		final List<File> redoFiles = new ArrayList<>();
		int snapshotSeq;

		final List<MipMapInfo> textures = new ArrayList<>();
		/** Thumbnail cache of this tab. */
		final Map<Integer, Image> thumbs = new HashMap<>();
		boolean loaded; String group; boolean allGroups; String filter; String selectedName;

		PackageTab(String path) { this.path = path; }
	}

	private void onTileDragDetected(MipMapInfo info, VBox tile, MouseEvent e) {
		// Only the primary button starts a drag. The event is consumed even when there are no
		// files to drag.
		if (e.getButton() != MouseButton.PRIMARY) return;
		List<File> files = dragExportFiles(info);
		if (!files.isEmpty()) {
			Dragboard db = tile.startDragAndDrop(TransferMode.COPY);
			ClipboardContent cc = new ClipboardContent();
			cc.putFiles(files);
			db.setContent(cc);

			Image dragImg = thumbCache.get(info.exportIndex);
			// Without a cached thumbnail the platform's default drag image is used.
			if (dragImg != null) db.setDragView(dragImg);
		}
		e.consume();
	}

	private void onTileContextMenu(MipMapInfo info, VBox tile, ContextMenuEvent e) {
		// Right-clicking an unselected tile replaces the selection with it. Right-clicking a tile
		// that is already selected keeps the multi-selection and only moves the current texture to
		// it.
		if (!selectedTextures.contains(info)) selectTexture(info); else textureInfoProperty.set(info);
		contextMenuTarget = info;
		prepareContextMenu();
		tileContextMenu.show(tile, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onTileMouseClicked(MipMapInfo info, MouseEvent e) {
		if (e.getButton() == MouseButton.PRIMARY) {
			// Ctrl toggles one tile and Shift selects a range. Only a plain click replaces the
			// selection, and only a plain double-click opens properties, never for GFX.
			if (e.isControlDown()) toggleSelectTexture(info);
			else if (e.isShiftDown()) rangeSelectTexture(info);
			else {
				selectTexture(info);
				if (e.getClickCount() == 2 && info.format != Resource.Format.GFX) showPropertiesDialog(info);
			}
		}
	}

	private void onTableContextMenu(ContextMenuEvent e) {
		// With no package open, no menu is shown.
		if (pkgPathProperty.get() == null) return;
		pasteItem.setDisable(!canPaste());
		pasteMenu.show(texturesTable, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private TableRow createTableRow(TableView tv) {
		TableRow<MipMapInfo> row = new TableRow<>();
		row.itemProperty().addListener((obs, old, s) -> updateRowState(row, obs, old, s));
		row.setOnMouseClicked(e -> onRowMouseClicked(row, e));
		row.setOnContextMenuRequested(e -> onRowContextMenu(row, e));
		row.setOnDragDetected(e -> onRowDragDetected(row, e));
		return row;
	}

	private void onRowDragDetected(TableRow row, MouseEvent e) {
		if (row.isEmpty() || e.getButton() != MouseButton.PRIMARY) return;
		List<File> files = dragExportFiles((MipMapInfo) row.getItem());
		if (!files.isEmpty()) {
			Dragboard db = row.startDragAndDrop(TransferMode.COPY);
			ClipboardContent cc = new ClipboardContent();
			cc.putFiles(files);
			db.setContent(cc);
		}
		e.consume();
	}

	/**
	 * Right-click on a row: keeps the selection if the row is already selected,
	 * otherwise selects only this row, then shows the texture menu.
	 */
	private void onRowContextMenu(TableRow row, ContextMenuEvent e) {
		if (row.isEmpty()) return;
		if (!texturesTable.getSelectionModel().getSelectedItems().contains(row.getItem())) {
			texturesTable.getSelectionModel().clearSelection();
			texturesTable.getSelectionModel().select((MipMapInfo) row.getItem());
		}
		contextMenuTarget = (MipMapInfo) row.getItem();
		prepareContextMenu();
		tileContextMenu.show(row, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onRowMouseClicked(TableRow row, MouseEvent e) {
		if (!row.isEmpty() && e.getClickCount() == 2
				&& ((MipMapInfo) row.getItem()).format != Resource.Format.GFX) {
			showPropertiesDialog((MipMapInfo) row.getItem());
		}
	}

	/**
	 * Marks rows of textures with a bad size and gives them a tooltip with
	 * the texture name, format, dimensions and a warning.
	 */
	private static void updateRowState(TableRow row, ObservableValue obs, MipMapInfo old, MipMapInfo item) {
		// Rows are reused for other items, so the pseudo-class and tooltip are set or cleared on
		// every item change. An empty row counts as not bad.
		boolean bad = item != null && isBadSize(item);
		row.pseudoClassStateChanged(BADSIZE_PC, bad);
		if (bad) {
			// Only the part after the last dot is shown; "Pkg.Group.Tex" gives "Tex", and a name
			// with no dot is shown whole.
			Tooltip t = tip(item.name.substring(item.name.lastIndexOf('.') + 1)
					+ " [" + formatDisplay(item.format) + "] " + item.width + "x" + item.height);
			Label warn = new Label(trf("msg.badSize", item.width + "x" + item.height));
			warn.setStyle("-fx-text-fill: #ff6b6b; -fx-font-weight: bold;");
			warn.setWrapText(true);
			t.setGraphic(warn);
			t.setContentDisplay(ContentDisplay.BOTTOM);
			row.setTooltip(t);
		} else {
			row.setTooltip(null);
		}
	}

	private static ObservableValue offsetsCellValue(TableColumn.CellDataFeatures param) {
		// Shows the number of offsets, or "-" when there are none.
		return new ReadOnlyStringWrapper(((MipMapInfo) param.getValue()).offsets == null ? "-" : String.valueOf(((MipMapInfo) param.getValue()).offsets.length));
	}

	private static ObservableValue sizeCellValue(TableColumn.CellDataFeatures param) {
		// GFX entries show "-" instead of dimensions.
		return new ReadOnlyStringWrapper(((MipMapInfo) param.getValue()).format == Resource.Format.GFX ? "-" : ((MipMapInfo) param.getValue()).width + "x" + ((MipMapInfo) param.getValue()).height);
	}

	private static ObservableValue extCellValue(TableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(extFor(((MipMapInfo) param.getValue())).toUpperCase());
	}

	private static ObservableValue formatCellValue(TableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(String.valueOf(((MipMapInfo) param.getValue()).format).toUpperCase());
	}

	private static ObservableValue groupCellValue(TableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(groupOf(((MipMapInfo) param.getValue())));
	}

	private static ObservableValue nameCellValue(TableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((MipMapInfo) param.getValue()).name.substring(((MipMapInfo) param.getValue()).name.lastIndexOf('.') + 1));
	}

	private TableCell createPreviewCell(TableColumn col) {
		return new TableCell<MipMapInfo, MipMapInfo>() {
			@Override
			protected void updateItem(MipMapInfo item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused, so an empty cell must drop the graphic left from its previous
				// item.
				if (empty || item == null) {
					setGraphic(null);
					return;
				}
				// GFX entries get a fixed 48x48 text placeholder instead of a thumbnail.
				if (item.format == Resource.Format.GFX) {
					Label gfx = new Label("GFX");
					gfx.setStyle("-fx-text-fill: #808080; -fx-font-weight: bold;");
					StackPane pane = new StackPane(gfx);
					pane.setPrefSize(48, 48);
					setGraphic(pane);
					return;
				}
				ImageView iv = new ImageView();
				// The image is bound rather than set, so the cell follows later changes of this
				// texture's thumbnail property.
				iv.imageProperty().bind(thumbProperty(item.exportIndex));
				iv.setFitWidth(48);
				iv.setFitHeight(48);
				iv.setPreserveRatio(true);
				iv.setSmooth(true);
				// Overlay from split9Overlay, drawn over the thumbnail if present.
				StackPane pane = new StackPane(iv);
				pane.setPrefSize(48, 48);
				Node grid = split9Overlay(item, 48);
				if (grid != null) pane.getChildren().add(grid);
				setGraphic(pane);
			}
		};
	}

	private static ObservableValue objectCellValue(TableColumn.CellDataFeatures param) {
		return new ReadOnlyObjectWrapper<>((MipMapInfo) param.getValue());
	}

	/** Gives a dialog's window the application icon if it has none. */
	private static void applyAppIcon(Dialog dialog, DialogEvent evt) {
		javafx.scene.Scene scene = dialog.getDialogPane().getScene();
		// The scene is null until the dialog pane has been placed in a window.
		Window w = scene != null ? scene.getWindow() : null;
		// An icon that is already present is kept.
		if (w instanceof Stage && ((Stage) w).getIcons().isEmpty()) {
			((Stage) w).getIcons().add(APP_ICON);
		}
	}

	/** Application icon for windows and dialogs. */
	private static final Image APP_ICON = loadAppIcon();

	/** Opens the project site in the system browser. */
	private void openProjectSite(ActionEvent e) {
		try {
			application.getHostServices().showDocument("https://texture-tools.example/");
		} catch (Exception ignored) {}
	}

	/** Lets the user pick a directory for the path field, starting at its current value. */
	private static void chooseDirectory(TextField pathField, Dialog dialog, ActionEvent e) {
		DirectoryChooser chooser = new DirectoryChooser();
		File initial = new File(pathField.getText().trim());
		// A path that is not an existing directory leaves the chooser at its default start.
		// Cancelling leaves the field unchanged.
		if (initial.isDirectory()) chooser.setInitialDirectory(initial);
		File dir = chooser.showDialog(dialog.getDialogPane().getScene().getWindow());
		if (dir != null) pathField.setText(dir.getAbsolutePath());
	}

	/** Applies the theme and tooltips to a new scene and registers its shortcuts. */
	private void onSceneChanged(ObservableValue observable, javafx.scene.Scene oldValue, javafx.scene.Scene newValue) {
		// The scene is null while the node is detached from any scene.
		if (newValue == null) return;
		applyThemeToScene(newValue);
		tuneTooltips(newValue.getRoot());
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN), this::selectPackage);
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN), this::createPackage);
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN), this::savePackage);

		// An event filter runs before the focused control's own handlers, so these keys are caught
		// first.
		newValue.addEventFilter(KeyEvent.KEY_PRESSED, e -> onSceneKeyPressed(newValue, e));
	}

	private void onSceneKeyPressed(javafx.scene.Scene newValue, KeyEvent e) {
		if (e.getCode() == KeyCode.F1) {
			showAboutDialog();
			e.consume();
		} else if (e.getCode() == KeyCode.F2 && !(newValue.getFocusOwner() instanceof TextInputControl)) {
			MipMapInfo sel = textureInfoProperty.get();
			// The key is consumed only when a texture is selected; otherwise it passes on to other
			// handlers.
			if (sel != null) { renameTexture(sel); e.consume(); }
		} else if (e.getCode() == KeyCode.F5) {

			reloadFromDisk();
			e.consume();
		} else if (e.getCode() == KeyCode.DELETE && !(newValue.getFocusOwner() instanceof TextInputControl)) {

			deleteTexture();
			e.consume();
		} else if (e.getCode() == KeyCode.ENTER && !(newValue.getFocusOwner() instanceof TextInputControl)) {
			MipMapInfo sel = textureInfoProperty.get();
			// GFX entries have no properties dialog, so Enter passes on for them.
			if (sel != null && sel.format != Resource.Format.GFX) {
				showPropertiesDialog(sel);
				e.consume();
			}
		} else if (e.isShortcutDown() && !(newValue.getFocusOwner() instanceof TextInputControl)) {
			if (e.getCode() == KeyCode.C) {
				if (e.isShiftDown()) copyTextureParams(); else copySelectedTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.V) {
				if (e.isShiftDown()) pasteTextureParams();   // Ctrl+Shift+V вставить параметры
				else pasteTexture();
				e.consume();
			} else if (e.getCode() == KeyCode.X) {
				cutSelectedTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.Z) {
				// Shortcut+Shift+Z is redo and Shortcut+Z is undo.
				if (e.isShiftDown()) redo(); else undo();
				e.consume();
			} else if (e.getCode() == KeyCode.D) {
				deleteTexture();
				e.consume();
			} else if (e.getCode() == KeyCode.A) {
				selectAllTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.W) {
				// Shortcut+W closes only the current tab.
				if (currentTab != null && currentTab.uiTab != null) closeTabs(Collections.singletonList(currentTab.uiTab));
				e.consume();
			}
		}
	}

	/**
	 * Animation step for a table cell: shows the next frame's cached thumbnail.
	 */
	private void advanceTableFrame(List chain, int[] index, SimpleObjectProperty prop, ActionEvent e) {
		MipMapInfo frame = (MipMapInfo) chain.get(index[0]);
		// The frame is read before the index moves on, and the index wraps with the modulo: with
		// three frames it runs 0, 1, 2, 0. The chain must not be empty. The index is a one-element
		// array so the caller's timeline keeps the same counter between calls.
		index[0] = (index[0] + 1) % chain.size();
		Image image = thumbCache.get(frame.exportIndex);
		// A frame with no cached thumbnail leaves the previous image showing rather than blanking
		// the cell.
		if (image != null) prop.set(image);
	}

	/** Animation step for a grid tile: shows the next frame's cached thumbnail. */
	private void advanceTileFrame(List chain, int[] index, ImageView iv, ActionEvent e) {
		MipMapInfo frame = (MipMapInfo) chain.get(index[0]);
		// Same wrap as the table step: with three frames it runs 0, 1, 2, 0. The chain must not be
		// empty.
		index[0] = (index[0] + 1) % chain.size();
		Image image = thumbCache.get(frame.exportIndex);
		if (image != null) iv.setImage(image);
	}

	/** Updating the ContextMenu state of the tab — each time when opening. */
	private void updateTabMenuState(Tab tab, MenuItem closeOthers, MenuItem closeRight, MenuItem closeLeft, MenuItem closeUnchanged, MenuItem save, MenuItem repair, WindowEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		int n = packageTabs.getTabs().size();
		closeOthers.setDisable(n <= 1);
		// Close-right is disabled on the last tab and close-left on the first tab.
		closeRight.setDisable(i >= n - 1);
		closeLeft.setDisable(i <= 0);
		boolean anyUnchanged = false;
		for (Tab t : packageTabs.getTabs()) {
			// Every tab's user data must be a PackageTab. The loop stops at the first clean tab.
			if (!((PackageTab) t.getUserData()).dirty) {
				anyUnchanged = true;
				break;
			}
		}
		closeUnchanged.setDisable(!anyUnchanged);
		PackageTab pt = (PackageTab) tab.getUserData();
		// Save stays enabled for a clean tab when saveEncrypted no longer matches whether cryptVer
		// is 121, so a change of encryption alone can still be saved.
		save.setDisable(!pt.dirty && (pt.cryptVer == 121) == pt.saveEncrypted);
		repair.setVisible(pt.tampered);
	}

	private void repairFromTabMenu(Tab tab, ActionEvent e) {
		// The tab is selected first because repairPackage takes no tab and works on the current
		// one. Settings and save-as select it the same way, while plain save passes its PackageTab
		// directly.
		packageTabs.getSelectionModel().select(tab);
		repairPackage();
	}

	private static void openTabLocation(Tab tab, ActionEvent e) {
		File f = new File(((PackageTab) tab.getUserData()).path);
		try {
			// This "explorer.exe /select," call opens a folder window with the file highlighted.
			// If the file is missing, its parent folder is opened instead. If neither exists,
			// nothing happens.
			if (f.exists()) new ProcessBuilder("explorer.exe", "/select,", f.getAbsolutePath()).start();
			else if (f.getParentFile() != null && f.getParentFile().exists()) Desktop.getDesktop().open(f.getParentFile());
		} catch (Exception ex) { showError(ex); }
	}

	private static void copyTabPath(Tab tab, ActionEvent e) {
		ClipboardContent content = new ClipboardContent();
		content.putString(((PackageTab) tab.getUserData()).path);
		javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
	}

	private void showTabSettings(Tab tab, ActionEvent e) {
		packageTabs.getSelectionModel().select(tab);
		showPackageSettings();
	}

	private void saveTabAs(Tab tab, ActionEvent e) {
		packageTabs.getSelectionModel().select(tab);
		saveAsPackage((PackageTab) tab.getUserData());
	}

	private void saveTab(Tab tab, ActionEvent e) {
		savePackage((PackageTab) tab.getUserData());
	}

	private void closeUnchangedTabs(ActionEvent e) {
		List<Tab> unchanged = new ArrayList<>();
		for (Tab t : packageTabs.getTabs()) {
			if (!((PackageTab) t.getUserData()).dirty) unchanged.add(t);
		}
		closeTabs(unchanged);
	}

	private void closeTabsLeft(Tab tab, ActionEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		// The subList view is copied, so the list passed to closeTabs stays valid even if the tab
		// list changes while tabs are closing.
		closeTabs(new ArrayList<>(packageTabs.getTabs().subList(0, i)));
	}

	private void closeTabsRight(Tab tab, ActionEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		// For the last tab this range is empty, so nothing is closed.
		closeTabs(new ArrayList<>(packageTabs.getTabs().subList(i + 1, packageTabs.getTabs().size())));
	}

	private void closeOtherTabs(Tab tab, ActionEvent e) {
		// A copy of all tabs minus this one; the live tab list itself is not edited here.
		List<Tab> others = new ArrayList<>(packageTabs.getTabs());
		others.remove(tab);
		closeTabs(others);
	}

	private void closeAllTabs(ActionEvent e) {
		closeTabs(new ArrayList<>(packageTabs.getTabs()));
	}

	private void closeTab(Tab tab, ActionEvent e) {
		closeTabs(Collections.singletonList(tab));
	}

	private void onTabSelectionChanged(ObservableValue observable, final Tab oldTab, final Tab newTab) {
		// Browser state is stored only when currentTab still belongs to the tab being left, so one
		// tab's filter and selection are never written into another tab.
		if (oldTab != null && currentTab != null && currentTab == oldTab.getUserData()) {
			saveTabState(currentTab);
		}
		PackageTab tab = newTab == null ? null : (PackageTab) newTab.getUserData();
		currentTab = tab;
		// Every selected tab is expected to have a workFile; a null selection clears the path.
		pkgPathProperty.setValue(tab == null ? null : tab.workFile.getAbsolutePath());
		updateSaveButton();
		// The browser is cleared before the new tab fills it, so items from the previous tab never
		// stay visible. A tab that is already loaded is restored from its saved state instead of
		// being scanned again.
		clearBrowserUI();
		if (tab != null) {
			if (tab.loaded) {
				applyTabToUI(tab);
			} else {
				scanPackage(tab);
			}
		}
	}

	/**
	 * Once the TabPane skin exists, hides its control buttons.
	 */
	private void onSkinChanged(ObservableValue observable, Skin oldSkin, Skin newSkin) {
		// Deferred with runLater, so the buttons are hidden after the current skin change has
		// finished.
		if (newSkin != null) Platform.runLater(this::hideTabControlButtons);
	}

	private static void saveExportDirPref(ObservableValue observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put("export_initial_directory", newValue);
	}

	private static void saveUtxDirPref(ObservableValue observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put("utx_initial_directory", newValue);
	}

	private static void saveImageDirPref(ObservableValue observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put("image_initial_directory", newValue);
	}

	/** Right-click on the grid background shows the paste menu. */
	private void onGridContextMenu(ContextMenuEvent e) {
		if (pkgPathProperty.get() == null) return;
		pasteItem.setDisable(!canPaste());
		pasteMenu.show(texturesGrid, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onSelectedTextureChanged(ObservableValue observable, final MipMapInfo oldValue, final MipMapInfo newValue) {
		updateTileSelection();
	}

	private void clearFilter(MouseEvent e) {
		filterField.clear();
		filterField.requestFocus();
	}
}
