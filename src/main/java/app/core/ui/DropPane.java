package app.core.ui;

import app.core.model4.ButtonConfig;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * A base class for panes in the content preview region that allows to drop files to them.
 */
public abstract class DropPane extends StackPane implements DropTargetListener {
	
	/**
	 * Package-visible; the drop handler uses it without a null check, so it must be set before a
	 * JavaFX drop happens.
	 */
	DropListener dropListener;
	private boolean acceptingDrops = false;
	
	/**
	 * -1 means no grid position has been set yet.
	 */
	protected int row = -1;
	protected int column = -1;
	
	public boolean active = true;
	
	/**
	 * Bind the preview to a custom button configuration.
	 * @param bc ButtonConfig
	 * @param btnWidth int
	 * @param btnHeight int
	 * @param column int
	 * @param row int
	 * @param hoverable boolean
	 * @param scale double
	 * @param controlWidth int
	 * @param spacing float
	 */
	public abstract void bind(ButtonConfig bc, int btnWidth, int btnHeight, int column, int row, boolean hoverable, double scale, int controlWidth, float spacing);
	
	/**
	 * Whether users can drop elements onto the preview cell.
	 * @return boolean
	 */
	public abstract boolean isAvailable();
	
	/**
	 * The preff width of the content box.
	 * @return double
	 */
	public abstract double getSize();
	
	/**
	 * The topleft offset of the content button for this preview pane.
	 * @return double
	 */
	public abstract double getOffset();
	
	/**
	 * Refresh the preview from new data.
	 */
	public abstract void refresh();
	
	/**
	 * Registers JavaFX drag handlers; the AWT drop listener methods below are a separate path
	 * gated by enableDrops.
	 */
	public DropPane() {
		super();
		
		// This is called continually when the user moves the drag (mouse) into the component
        setOnDragOver(new EventHandler <DragEvent> () {

            public void handle(DragEvent event) {
                // accept files, or text starting with "pmc-"
                if (event.getGestureSource() != this &&
                        event.getDragboard().hasFiles()) {
                    // allow for both copying and moving, whatever user chooses
                    event.acceptTransferModes(TransferMode.ANY);
                } else if (event.getGestureSource() != this &&
                        event.getDragboard().hasString() && event.getDragboard().getContent(DataFormat.PLAIN_TEXT).toString().startsWith("pmc-")) {
                    // allow for both copying and moving, whatever user chooses
                    event.acceptTransferModes(TransferMode.ANY);
                }
                // Consumed even when not accepted, so parent nodes do not handle the drag.
                event.consume();
            }
            
        });
        
        // This is called when the user releases the drag over the component
        setOnDragDropped(new EventHandler <DragEvent> () {

            public void handle(DragEvent event) {
                // Data dropped: pass a file path or "pmc-" text on to the listener
                boolean success = false;
                
                Dragboard db = event.getDragboard();
                if (db.hasFiles()) {
                	// Only the first of several dropped files is passed on.
                	String path = db.getFiles().get(0).getAbsolutePath();
                	dropListener.onFileDropped(path);
                	success = true;
                }
                // Not else-if: a dragboard with both files and "pmc-" text triggers both
                // callbacks.
                if (db.hasString() && db.getContent(DataFormat.PLAIN_TEXT).toString().startsWith("pmc-")) {
                	// replace removes every occurrence of "pmc-", not only the prefix.
                	String path = db.getContent(DataFormat.PLAIN_TEXT).toString().replace("pmc-", "");
                	dropListener.onTextDropped(path);
                	success = true;
                }
                // let the source know whether the data was successfully 
                // transferred and used 
                event.setDropCompleted(success);
                
                event.consume();
            }
        });
	}
	
	/**
     * Releases the drop listener and the drag handlers.
     */
    public void detach() {
    	// Call it after drops end; a JavaFX drop still in progress would fail on the null
    	// listener.
    	dropListener = null;
    	setOnDragOver(null);
        setOnDragDropped(null);
    }
    
    /**
     * Returns the pane row position (index).
     * @return int
     */
	public int getRow() {
		return row;
	}
	
	/**
     * Returns the pane column position (index).
     * @return int
     */
	public int getColumn() {
		return column;
	}
	
	/**
     * Sets the pane position in the pane grid.
     * @param row int
     * @param column int
     */
	public void setPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}
    
    /**
     * Is ignored.
     */
    public void dragEnter(DropTargetDragEvent e) {
    }

    /**
     * Is ignored.
     */
    public void dragExit(DropTargetEvent e) {
    }

    /**
     * Is ignored.
     */
    public void dragOver(DropTargetDragEvent e) {
    }

    /**
     * Receives the dropped file and calls the dropped listener supplied with this pane.
     */
    public void drop(DropTargetDropEvent e) {
    	// AWT drops are ignored until enableDrops is called; in that case the drop is neither
    	// accepted nor rejected.
    	if (!acceptingDrops) return;
    	
        try {
            Transferable tr = e.getTransferable();
            DataFlavor[] flavors = tr.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                // Accepts only file lists and takes their first entry; any other flavor rejects
                // the drop.
                if (flavors[i].isFlavorJavaFileListType()) {
                    // Anzeigen, dass wir den Drop annehmen
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    
                    // Den Dateinamen rauskriegen
                    String filename = ((List<File>) tr.getTransferData(flavors[i])).get(0).getPath();

                    // Bestätigen, dass wir die Operation erfolgreich ausgeführt haben
                    e.dropComplete(true);
                    if(dropListener != null) {
                    	dropListener.onFileDropped(filename);
                    }
                    return;
                }
            }
            // Wenn wir das erreichen, ist irgendwas schief gelaufen
            System.out.println("Drop failed: " + e);
            e.rejectDrop();
        } catch (Exception ex) {
        	ex.printStackTrace();
            e.rejectDrop();
        }
    }

    /**
     * Is ignored.
     */
    public void dropActionChanged(DropTargetDragEvent e) {
    }
    
    /**
     * Enables handling of dropped files in {@link #drop(DropTargetDropEvent)}.
     */
    public void enableDrops() {
    	acceptingDrops = true;
    }
    
    /**
     * Sets the dropped listener which gets called once a drop completed.
     * @param dropListener DropListener
     */
    public void setDropListener(DropListener dropListener) {
    	this.dropListener = dropListener;
    }
    
    public void animateTo(int targetX, int targetY) {
    	TranslateTransition fade = new TranslateTransition();
    	fade.setNode(this);
    	// The translation is relative to the layout position, so the node ends up at (targetX,
    	// targetY); the target is truncated to int.
    	fade.setToX((int)(targetX-this.getLayoutX()));
    	fade.setToY((int)(targetY-this.getLayoutY()));
    	fade.setDuration(new Duration(250)); // Dauer in Millisekunden
    	fade.setInterpolator(Interpolator.EASE_BOTH);
    	fade.playFromStart();
    }
    
    /**
     * Clears the translation set by animateTo and returns the node to its layout position.
     */
    public void animateBack() {
    	TranslateTransition fade = new TranslateTransition();
    	fade.setNode(this);
    	fade.setToX(0);
    	fade.setToY(0);
    	fade.setDuration(new Duration(250)); // Dauer in Millisekunden
    	fade.setInterpolator(Interpolator.EASE_BOTH);
    	fade.playFromStart();
    }

}
