package app.core.actions;

import app.core.log.Logger;
import app.core.model4.ObservableItem;
import app.core.utilities.Pref;
import app.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * Tree node for a group of actions with nested subcategories; id defaults to -1 and sort order to
 * 99.
 */
public class CategoryNode {
   private int id = -1;
   private int sortOrder = 99;
   private String name = "Unknown Category";
   private String iconName = "";
   private String iconPath = "";
   private boolean plugin = false;
   private boolean expanded = false;
   private ArrayList<CategoryNode> subcategories = new ArrayList<>();
   private ArrayList<Action> actions = new ArrayList<>();
   private ArrayList<Action> pluginActions = new ArrayList<>();
   private ArrayList<Action> eventActions = new ArrayList<>();

   public void setSortIndex(int id) {
      this.id = id;
   }

   public void setPriority(int sortOrder) {
      this.sortOrder = sortOrder;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void addAction(Action action) {
      actions.add(action);
   }

   public void addExtraAction(Action action) {
      pluginActions.add(action);
   }

   public void addHiddenAction(Action action) {
      eventActions.add(action);
   }

   public void addChild(CategoryNode category) {
      subcategories.add(category);
   }

   public boolean isPlugin() {
      return plugin;
   }

   public void setPlugin(boolean plugin) {
      this.plugin = plugin;
   }

   // A category without a matching setting counts as visible
   private boolean isVisible(ArrayList<ObservableItem> settings) {
      for (ObservableItem setting : settings) {
         if (setting.getName().equalsIgnoreCase(name)) {
            return setting.isEnabled();
         }
      }
      return true;
   }

   private boolean isHidden(ArrayList<ObservableItem> settings) {
      return !isVisible(settings);
   }

   /**
    * Falls back to the default plugin icon when no icon name is set or loading fails.
    */
   private ImageView loadIcon() {
      try {
         if (iconName == null || iconName.isBlank()) {
            return new ImageView(ImageLoader.getInstance().getImage("cat_plugin.png"));
         }
         return new ImageView(ImageLoader.getInstance().getImage(iconName));
      } catch (Exception e) {
         Logger.getInstance().logError("System", "Could not load plug-in icon, seems set incorrect. Error: " + e.getMessage());
         Logger.getInstance().logError("System",
               "Could not load plug-in icon, seems set incorrect. Trying to force load default icon instead.");
         return new ImageView(ImageLoader.getInstance().getImage("cat_plugin.png"));
      }
   }

   /**
    * Adds this category to the parent only when something inside it passes the filter and mode.
    * Hidden categories return null, and the built item is returned even when it was not attached.
    */
   public TreeItem<Action> buildTree(TreeView<Action> view, TreeItem<Action> parent, String filter, int mode,
         ArrayList<ObservableItem> settings, TreeItem<Action> favoritesItem, boolean forceMatch) {
      if (isHidden(settings)) {
         return null;
      }
      ImageView icon;
      // A custom icon path is used only for an existing png file, scaled to 24 by 24.
      if (getIconPath() != null && !getIconPath().isBlank()) {
         File file = new File(getIconPath());
         if (file.exists() && getIconPath().trim().toLowerCase().endsWith(".png")) {
            icon = new ImageView(ImageLoader.getInstance().loadScaledImage(file, 24, 24, Color.WHITE));
         } else {
            icon = loadIcon();
         }
      } else {
         icon = loadIcon();
      }
      TreeItem<Action> categoryItem = new TreeItem<>();
      // A sort order of -1 is passed to the tree entry as its flag.
      categoryItem.setValue(new Action(name, id, icon, sortOrder == -1));
      // A category whose name matches the filter shows all of its actions
      if (!forceMatch && name.toLowerCase().contains(filter.toLowerCase())) {
         forceMatch = true;
      }
      // Subcategories attach themselves to this item, so they count toward whether this item is
      // shown.
      if (subcategories != null && subcategories.size() > 0) {
         for (CategoryNode subcategory : subcategories) {
            subcategory.buildTree(view, categoryItem, filter, mode, settings, favoritesItem, forceMatch);
         }
      }
      // Mode 6 uses its own action list instead of the regular ones
      if (mode != 6 && actions.size() > 0) {
         for (Action action : actions) {
            if ((forceMatch || filter.isBlank() || action.getName().toLowerCase().contains(filter.toLowerCase())) && action.isAllowedIn(mode)) {
               categoryItem.getChildren().add(new TreeItem<>(action));
            }
            // Favorites are collected no matter what the filter says, but still only for the
            // current mode.
            if (favoritesItem != null && Pref.getInstance().isFavorite(action.getName()) && action.isAllowedIn(mode)) {
               favoritesItem.getChildren().add(new TreeItem<>(action));
            }
         }
      }
      if (mode != 6 && pluginActions.size() > 0) {
         for (Action action : pluginActions) {
            if ((forceMatch || filter.isBlank() || action.getName().toLowerCase().contains(filter.toLowerCase())) && action.isAllowedIn(mode)) {
               categoryItem.getChildren().add(new TreeItem<>(action));
            }
            if (favoritesItem != null && Pref.getInstance().isFavorite(action.getName()) && action.isAllowedIn(mode)) {
               favoritesItem.getChildren().add(new TreeItem<>(action));
            }
         }
      }
      if (mode == 6 && eventActions.size() > 0) {
         for (Action action : eventActions) {
            if ((forceMatch || filter.isBlank() || action.getName().toLowerCase().contains(filter.toLowerCase())) && action.isAllowedIn(mode)) {
               categoryItem.getChildren().add(new TreeItem<>(action));
            }
            if (favoritesItem != null && Pref.getInstance().isFavorite(action.getName()) && action.isAllowedIn(mode)) {
               favoritesItem.getChildren().add(new TreeItem<>(action));
            }
         }
      }
      // The saved expanded state is only applied to categories that are actually shown.
      if (categoryItem.getChildren().size() > 0) {
         parent.getChildren().add(categoryItem);
         categoryItem.setExpanded(Pref.getInstance().hasControlFlag(mode, name));
      }
      // The expansion listener is attached even when the item is not shown.
      categoryItem.expandedProperty().addListener(new ExpandScrollListener(this, categoryItem, view));
      return categoryItem;
   }

   /**
    * Returns the tree item of the first visible cell, or null if the tree has no virtual flow yet
    * or no cells.
    */
   TreeItem<Action> getFirstVisibleItem(TreeView<Action> view) {
      VirtualFlow flow = findVirtualFlow(view);
      if (flow != null) {
         TreeCell firstVisibleCell = (TreeCell) flow.getFirstVisibleCell();
         if (firstVisibleCell != null) {
            return firstVisibleCell.getTreeItem();
         }
      }
      return null;
   }

   private VirtualFlow<?> findVirtualFlow(TreeView<?> view) {
      for (Node node : view.lookupAll(".virtual-flow")) {
         if (node instanceof VirtualFlow) {
            return (VirtualFlow<?>) node;
         }
      }
      return null;
   }

   public void setIconName(String iconName) {
      this.iconName = iconName;
   }

   public void setIconPath(String iconPath) {
      this.iconPath = iconPath;
   }

   public String getIconPath() {
      return iconPath;
   }

   /**
    * Sorts only the regular actions by their natural order; plugin and event lists keep their
    * insertion order.
    */
   public void sortActions() {
      Collections.sort(actions);
   }

   public boolean isExpanded() {
      return expanded;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   public String getName() {
      return name;
   }

   public ArrayList<Action> getActions() {
      return actions;
   }

   public ArrayList<CategoryNode> getChildren() {
      return subcategories;
   }

   /**
    * Adds to result every action of this node and its subcategories that buildTree would show for
    * the filter and mode.
    */
   public void collectActions(ArrayList<Action> result, String filter, int mode) {
      boolean forceMatch = name.toLowerCase().contains(filter.toLowerCase());
      for (CategoryNode subcategory : subcategories) {
         subcategory.collectActions(result, forceMatch ? "" : filter, mode);
      }
      ArrayList<Action> shown = new ArrayList<>();
      if (mode != 6) {
         shown.addAll(actions);
         shown.addAll(pluginActions);
      } else {
         shown.addAll(eventActions);
      }
      for (Action action : shown) {
         if ((forceMatch || filter.isBlank() || action.getName().toLowerCase().contains(filter.toLowerCase())) && action.isAllowedIn(mode)) {
            result.add(action);
         }
      }
   }

   /**
    * Keeps the row that was on top of the tree in view when a category is opened or closed.
    */
   static class ExpandScrollListener implements ChangeListener<Boolean> {

      final CategoryNode node;
      final TreeItem<Action> item;
      final TreeView<Action> view;

      ExpandScrollListener(CategoryNode node, TreeItem<Action> item, TreeView<Action> view) {
         this.node = node;
         this.item = item;
         this.view = view;
      }

      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
         TreeItem<Action> first = node.getFirstVisibleItem(view);
         if (first != null) {
            Platform.runLater(() -> view.scrollTo(view.getRow(first)));
         }
      }
   }
}
