/*
 * Shows one string as an inline row of editable text fields and tag chips, followed by a "+"
 * button and a "..." button. setText stores the string and calls rebuild. rebuild splits the
 * string with parseSegments and creates one node per segment. Every edit or tag change rebuilds
 * the string with collectText and reports it to TagBarListener.onTextChanged. The "+" menu inserts
 * a token into the last focused field at caretIndex and then rebuilds. The colours from setColors
 * reach the chips only on the next rebuild, so call setColors before setText.
 */
package app.core.ui;

import java.util.ArrayList;

import app.core.variables.DynamicVariable;
import app.core.variables.StateRegistry;
import app.core.model4.FieldKind;
import app.core.model4.FieldType;
import app.core.model4.FormField;
import app.core.updater.ContextMenuBuilder;
import app.util.Colors;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Editor compatto che mostra segmenti testo/tag in modo inline.
 * 
 * <p>Features supportate:</p>
 * <ul>
 * <li>Rendering inline di segmenti testo e tag</li>
 * <li>Supporto per tag dinamici con controlli JSON selector</li>
 * <li>Tag con controlli dinamici</li>
 * <li>Click-to-focus su segmenti testo</li>
 * <li>Navigazione con tastiera tra segmenti</li>
 * <li>Button per inserimento nuovi tag</li>
 * </ul>
 * 
 * <p>Struttura:</p>
 * <ul>
 * <li>segments - HBox contenente le TextField e i tag</li>
 * <li>addButton - Button per inserire nuovi tag</li>
 * <li>moreButton - Button per azioni aggiuntive</li>
 * </ul>
 * 
 * @see TagBarListener Listener per eventi dell'editor
 * @see FormField Segmento di testo o tag
 */
public class TagBar extends HBox {
	
	/**
	 * Holds the TextFields and chips in the same order as the string. collectText, offsetBefore,
	 * focusNext and focusPrevious all depend on this child order.
	 */
	HBox segments;
	private Button addButton;
	private Button moreButton;
	
	/**
	 * Holds the full string, tag tokens included. rebuild reads it, and every edit or tag callback
	 * overwrites it from the nodes.
	 */
	String text;
	private String borderColor;
	private String backgroundColor;
	/**
	 * Holds the background colour made darker by setColors. rebuild passes it, with borderColor,
	 * to each chip it creates.
	 */
	private String shadeColor;
	/**
	 * Counts caret events at the end or start of a text field, and is reset when the caret leaves
	 * that edge. An arrow key moves to the next field only when its counter is above 1. Reaching
	 * the end sets the counter to 1, the first RIGHT press raises it to 2, and the second RIGHT
	 * press jumps.
	 */
	private int atEndCount;
	private int atStartCount;
	
	/**
	 * Together with caretIndex, this is the insertion point for a token chosen from the "+" menu.
	 */
	private TextField focusedField;
	private int caretIndex;
	/**
	 * Holds the character offset of the last removed TagChip, or -1 for none. rebuild uses it to
	 * pick which text field becomes focusedField.
	 */
	int cursorPos;
	TagBarListener listener;

	/**
	 * listener may be null; every call to it is guarded. moreText becomes the label of the "..."
	 * button.
	 */
	public TagBar(TagBarListener listener, String moreText) {
		segments = new HBox();
		this.text = "";
		borderColor = "";
		backgroundColor = "";
		shadeColor = "";
		atEndCount = 0;
		atStartCount = 0;
		focusedField = null;
		caretIndex = 0;
		cursorPos = -1;
		addButton = new Button("+");
		moreButton = new Button("...");
		this.listener = listener;
		segments.setOnMouseEntered(mouseEvent -> {
			segments.setCursor (Cursor.TEXT);
		});
		segments.setOnMouseExited(mouseEvent -> {
			segments.setCursor (Cursor.DEFAULT);
		});
		// Only clicks on the empty area of the row act here, not clicks on a child. Scanning
		// backwards focuses the last TextField, with the caret at its end.
		segments.setOnMouseClicked(e -> {
			if(e.getTarget() != segments)
				return;
			for(int i = segments.getChildren().size() - 1;i >= 0;i--) {
				if(segments.getChildren().get(i) instanceof TextField) {
					TextField field = (TextField)segments.getChildren().get(i);
					field.requestFocus();
					field.positionCaret(field.getText().length());
					break;
				}
			}
		});
		segments.setMinWidth(50.0);
		this.getChildren().add(segments);
		addButton.setOnAction(e -> openTagDialog());
		this.getChildren().add(addButton);
		moreButton.setText(moreText);
		moreButton.setOnAction(e -> {
			if(listener != null)
				listener.onTagSelected(this);
		});
		this.getChildren().add(moreButton);
		StageControls.setNodeHeight(this, 27);
	}
	
	public void setText(String text) { this.text = text; rebuild(); }

	public String getText() { return text; }
	
	/**
	 * Throws away all nodes and focus state, then creates one node per parsed segment. A null or
	 * blank string becomes "" first.
	 */
	final void rebuild() {
		segments.getChildren().clear();
		focusedField = null;
		if(this.text == null || this.text.isBlank())
			this.text = "";
		// Running total of segment lengths up to and including the current one. Subtracting the
		// field's own length gives the field's start offset.
		int offset = 0;
		ArrayList<FormField> fields = parseSegments();
		int i = 0;
		for (FormField f : fields) {
			// parseSegments yields only the four types handled below, and each adds one node. So
			// index equals the node's child position, which focusNext and focusPrevious rely on.
			final int index = i++;
			offset += f.getText().length();
			switch (f.getType()) {
				case TYPE_TEXT -> {
					TextField field = new TextField();
					field.setFont(new Font("Roboto", 13));
					field.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
					field.setPadding(new Insets(3,0,0,0));
					field.setText(f.getText());
					// Fires on both focus gain and focus loss. It records this field and its
					// caret, even while focus is leaving.
					field.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) -> {
						focusedField = field;
						caretIndex = field.getCaretPosition();
					});
					// Any change rebuilds the whole string from every node and refits this field's
					// width. Tag nodes are not recreated here.
					field.textProperty().addListener((observable, oldValue, newValue) -> {
						if(oldValue == null || !oldValue.equals(newValue)) {
							text = collectText();
							resizeField(field, 5);
							if(listener != null)
								listener.onTextChanged(text);
						}
						if(newValue.contains("$")) {

						}
					});
					field.setOnKeyPressed((event) -> {
						if(event.getCode() == KeyCode.RIGHT) {
							if(atEndCount > 1) {
								focusNext(index);
							} else if(atEndCount > 0)
								atEndCount ++;
						} else if(event.getCode() == KeyCode.LEFT) {
							if(atStartCount > 1) {
								focusPrevious(index);
							} else if(atStartCount > 0)
								atStartCount ++;
						}
					});
					field.setOnMouseClicked((event) -> {
						if(field.getCaretPosition() == field.getText().length())
							atEndCount ++;
						if(field.getCaretPosition() == 0)
							atStartCount ++;
					});
					// Runs on every caret move. The counter grows while the caret stays at the
					// edge and drops to 0 as soon as it leaves.
					field.caretPositionProperty().addListener((observable, oldValue, newValue) -> {
						if(field.getCaretPosition() == field.getText().length())
							atEndCount ++;
						else
							atEndCount = 0;
						if(field.getCaretPosition() == 0)
							atStartCount ++;
						else
							atStartCount = 0;
					});
					resizeField(field, 5);
					segments.getChildren().add(field);
					// With no removal pending, the first text field wins. Otherwise the last field
					// whose start offset is at or before cursorPos wins. For example, with
					// cursorPos 5, fields starting at 0 and 4 qualify and the one at 4 is kept.
					if(cursorPos == -1) {
						if(focusedField == null) {
							focusedField = field;
							caretIndex = focusedField.getText().length();
						}
					} else if((offset - field.getText().length()) <= cursorPos) {
						focusedField = field;
						caretIndex = focusedField.getText().length();
					}
					break;
				}
				case TYPE_TAG -> {
					// The removal is deferred to the FX thread. The chip's offset is recorded
					// before the node is removed, then the string is recomputed, reported and
					// rebuilt.
					TagChip tagChip = new TagChip(f.getText(), 0, (tag) -> {
						Platform.runLater(() -> {
							cursorPos = offsetBefore(tag, null, null);
							segments.getChildren().remove(tag);
							text = collectText();
							if(listener != null)
								listener.onTextChanged(text);
							rebuild();
						});
					}, shadeColor);
					segments.getChildren().add(tagChip);
					break;
				}
				case TYPE_TAG_WITH_CONTROLS -> {
					// A committed value only refreshes the string and notifies the listener. The
					// node stays in place and no rebuild happens.
					DynamicTagField dynamicTag = new DynamicTagField(f, 0, new TagListener() {
						@Override
						public void onValueCommitted(DynamicTagField tag, Object value) {
							text = collectText();
							if(listener != null)
								listener.onTextChanged(text);
						}

						@Override
						public void onRemoveRequested(DynamicTagField tag) {
						}
					}, shadeColor);
					segments.getChildren().add(dynamicTag);
					break;
				}
				case TYPE_TAG_WITH_JSON_SELECTOR -> {
					// A change only refreshes the string and notifies the listener. The chip also
					// receives the segments box.
					TagChip2 tagChip2 = new TagChip2(f, 0, new TagListener2() {
						@Override
						public void onTagChanged(TagChip2 tagField, Object value) {
							text = collectText();
							if(listener != null)
								listener.onTextChanged(text);
						}

						@Override
						public void onTagRemoved(TagChip2 tagField) {
						}
					}, shadeColor, borderColor, segments);
					segments.getChildren().add(tagChip2);
					break;
				}
			}
		}
	}
	
	/**
	 * Adds up the string form of each node, in the same way collectText does, until it reaches the
	 * node equal to the non-null argument. If nothing matches, it returns the total length. For
	 * example, a TextField "ab" followed by the target chip gives 2.
	 */
	private int offsetBefore(TagChip tag, DynamicTagField chip, TagChip2 chip2) {
		int offset = 0;
		for (var n : segments.getChildren()) {
			if (n instanceof TextField tf) {
				offset += tf.getText().length();
			} else if (n instanceof DynamicTagField) {
				var chip1 = (DynamicTagField) n;
				if(chip != null) {
					if(n.equals(chip))
						return offset;
				}
				offset += chip1.getValueText().length();
			} else if (n instanceof TagChip2) {
				var chip3 = (TagChip2) n;
				if(chip2 != null) {
					if(n.equals(chip2))
						return offset;
				}
				offset += chip3.toTagString().length();
			} else if (n instanceof TagChip) {
				var chip1 = (TagChip) n;
				if(tag != null) {
					if(n.equals(tag))
						return offset;
				}
				offset += chip1.getValueText().length();
			}
		}
		return offset;
	}
	
	/**
	 * Concatenates the text of each node in child order. The result is the inverse of
	 * parseSegments when each chip returns its original token.
	 */
	final String collectText() {
		String s = "";
		for (var n : segments.getChildren()) {
			if (n instanceof TextField tf) {
				s += tf.getText();
			} else if (n instanceof TagChip chip) {
				s += chip.getValueText();
			} else if (n instanceof DynamicTagField chip) {
				s += chip.getValueText();
			} else if (n instanceof TagChip2 chip2) {
				s += chip2.toTagString();
			}
		}
		return s;
	}
	
	/**
	 * Finds the nearest TextField with a child position below index. The deferred block focuses
	 * it, puts the caret at its end and raises atEndCount.
	 */
	private void focusPrevious(int index) {
		for(int i = segments.getChildren().size();i >= 0;i--) {
			if(i < index) {
				if(segments.getChildren().get(i) instanceof TextField) {
					var n = segments.getChildren().get(i);
					Platform.runLater(() -> {
						((TextField)n).requestFocus();
						((TextField)n).positionCaret(((TextField)n).getLength());
						atEndCount ++;
					});
					return;
				}
			}
		}
	}
	
	/**
	 * Finds the first TextField after index. The deferred block focuses it, puts the caret at 0
	 * and raises atStartCount.
	 */
	private void focusNext(int index) {
		int idx = 0;
		for(var n : segments.getChildren()) {
			if(idx > index) {
				if(n instanceof TextField) {
					Platform.runLater(() -> {
						((TextField)n).requestFocus();
						((TextField)n).positionCaret(0);
						atStartCount ++;
					});
					return;
				}
			}
			idx ++;
		}
	}

	/**
	 * Shows the menu at the mouse position. It relies on focusedField having been set by rebuild
	 * or by a focus change, since a chosen item inserts its token there.
	 */
	private void openTagDialog() {
		// Crea il menu grafico
		var menu = ContextMenuBuilder.buildContextMenu(
			ThreadUtils.getMenuItems(this), 
			item -> {
				Platform.runLater(() -> {
					focusedField.insertText(caretIndex, item.getToken());
					text = collectText();
					rebuild();
				});
			}, true);
		menu.show(addButton.getScene().getWindow(), MouseUtils.getMouseX(), MouseUtils.getMouseY());
	}
	
	/**
	 * Each loop iteration first emits the text before the next "$" as a text segment, or an empty
	 * text segment when "$" is first. It then cuts the token at the front and removes it from the
	 * working copy. For example, "Hi ${n} ok" gives TEXT "Hi ", TAG "${n}", then trailing TEXT "
	 * ok".
	 */
	private ArrayList<FormField> parseSegments() {
		ArrayList<FormField> fields = new ArrayList();
		String text = this.text;
		int pos = -1;
		boolean atEnd = false;
		while ((pos = text.indexOf("$")) > -1) {
			if(pos > 0) {
				String s = text.substring(0,pos);
				fields.add(new FormField(FieldType.TYPE_TEXT, s));
				text = text.substring(pos);
				pos = 0;
			} else
				fields.add(new FormField(FieldType.TYPE_TEXT, ""));
			if (text.startsWith("$local{")) {
				String s = findTagEnd(text, "$local{","}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("${")) {
				String s = findTagEnd(text, "${", "}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$AudioOutVolume{")) {
				String s = findTagEnd(text, "$AudioOutVolume{","}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$AudioOutMute{")) {
				String s = findTagEnd(text, "$AudioOutMute{", "}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$AudioInVolume{")) {
				String s = findTagEnd(text, "$AudioInVolume{", "}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$AudioInMute{")) {
				String s = findTagEnd(text,"$AudioInMute{", "}");
				fields.add(new FormField(FieldType.TYPE_TAG, s));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$local2{")) {
				// findTagEnd stops after the first "}" of "}}", so one more "}" is appended when
				// text follows. For example, "$local2{a{b}}" is cut to "$local2{a{b}" and
				// completed to the full token. If there is no "}}", the whole remainder is used.
				String s = findTagEnd(text, "$local2{","}}");
				if(s.length() < text.length())
					s += "}";
				fields.add(new FormField(FieldType.TYPE_TAG_WITH_JSON_SELECTOR, s, FieldKind.TYPE_TEXT_FIELD));
				text = text.substring(s.length());
				pos = 0;
			} else if (text.startsWith("$DateTimeCustom{")) {
				String s = findTagEnd(text, "$DateTimeCustom{","}");
				fields.add(new FormField(FieldType.TYPE_TAG_WITH_CONTROLS, s, "$DateTimeCustom{","}", FieldKind.TYPE_TEXT_FIELD));
				text = text.substring(s.length());
				pos = 0;
			} else {
				// The candidate runs from "$" through the next space or "$", end character
				// included. For example, in "$cpu rest" it is "$cpu ". If the registry knows
				// "$cpu", the remainder " rest" keeps its space, because the cut is one character
				// short.
				String t = text;
				t = findTagEnd(t, "$", " ", "$");
				// No space or "$" follows, so the candidate is the whole remainder and the text is
				// emptied on a match.
				if(t.length() == text.length())
					atEnd = true;
				DynamicVariable ds = StateRegistry.getInstance().findState(t.trim());
				if(ds != null) {
					fields.add(new FormField(FieldType.TYPE_TAG, t.trim()));
					if(atEnd) {
						text = "";
						atEnd = false;
					} else 
						text = text.substring(t.length() - 1);
					pos = 0;
				} else {
					// Accorcia il candidato finché non corrisponde a uno stato noto
					while (ds == null) {
						t = t.substring(0, t.length() - 1);
						ds = StateRegistry.getInstance().findState(t.trim());
						if(t.length() < "$xx ".length())
							break;
					}
					if(ds != null) {
						fields.add(new FormField(FieldType.TYPE_TAG, t.trim()));
						if(atEnd) {
							text = "";
							atEnd = false;
						} else
							text = text.substring(t.length());
						pos = 0;
					} else {
						// No state matched, so the "$" is kept as text and the rest is scanned
						// again.
						fields.add(new FormField(FieldType.TYPE_TEXT, "$"));
						text = text.substring(1);
					}
				}
			}
		}
		// Ensures the row starts with a text field, so the caret can be placed before a leading
		// tag.
		if(fields.size() > 0 && fields.get(0).getType() != FieldType.TYPE_TEXT)
			fields.add(0, new FormField(FieldType.TYPE_TEXT, ""));
		// The rest after the last tag, even when empty, is always the last segment. This leaves a
		// trailing field to type into.
		fields.add(new FormField(FieldType.TYPE_TEXT, text));
		return fields;
	}
	
	/**
	 * Searches from index 1, so a "$" at position 0 never counts as an end. It takes the earliest
	 * match among all ends and returns the prefix through that match's first character. If no end
	 * occurs, it returns the whole string.
	 */
	private String findTagEnd(String string, String start, String... ends) {
		int last = 9999999;
		for(String s : ends) {
			int i = string.indexOf(s, 1);
			if(i < last && i > 0) {
				last = i;
			}
		}
		if(last < 0 || last > 9999998)
			return string;
		return string.substring(0, last+1);
	}
	
	/**
	 * Measures the text in the field's own font, then adds the left and right padding plus 1
	 * pixel, with minWidth as a floor. Setting pref, min and max to the same value stops the HBox
	 * from stretching or shrinking the field.
	 */
	public void resizeField(TextField field, int minWidth) {
		Text text = new Text(field.getText());
		text.setFont(field.getFont());
		double w = Math.max(text.getLayoutBounds().getWidth() + field.getPadding().getLeft()
				+ field.getPadding().getRight() + 1d, minWidth);
		field.setPrefWidth(w);
		field.setMinWidth(w);
		field.setMaxWidth(w);
		field.positionCaret(field.getCaretPosition());
	}

	/**
	 * background must be a colour that Color.web accepts, because it is parsed to derive
	 * shadeColor.
	 */
	public void setColors(String background, String border) {
		this.backgroundColor = background;
		borderColor = border;
		shadeColor = Colors.toHexRgba(Color.web(background).darker());
		applyStyles();
	}
	
	/**
	 * Both buttons share one style. Each has a left border in borderColor as a separator. Only
	 * "..." gets rounded right corners, because it is the last element of the bar.
	 */
	private void applyStyles() {
		this.setStyle("-fx-background-color: " + backgroundColor + ";-fx-background-radius: 5px; ");
		this.setPadding(new Insets(0,0,0,8));
		segments.setPadding(new Insets(3, 8,3,0));
		addButton.setStyle("-fx-background-color: " + backgroundColor + ";" +
				"\t-fx-pref-height: 26px;" +
				"\t-fx-min-height: 26px;" +
				"\t-fx-max-height: 26px;" +
				"\t-fx-pref-width: 26px;" +
				"\t-fx-min-width: 26px;" +
				"-fx-font-size: 16;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-border-width: 0px 0px 0px 1px;" +
				"-fx-border-color: white white white " + borderColor + ";" +
				"-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		moreButton.setStyle("-fx-background-color: " + backgroundColor + ";" +
				"\t-fx-pref-height: 26px;" +
				"\t-fx-min-height: 26px;" +
				"\t-fx-max-height: 26px;" +
				"\t-fx-pref-width: 26px;" +
				"\t-fx-min-width: 26px;" +
				"-fx-font-size: 16;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-border-width: 0px 0px 0px 1px;" +
				"-fx-border-color: white white white " + borderColor + ";" +
				"-fx-border-style: hidden hidden hidden solid;" +
				"-fx-background-radius: 0 5 5 0;" +
				"-fx-text-fill: #ffffff;");
	}
	
}
