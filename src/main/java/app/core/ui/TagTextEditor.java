/*
 * Edits a multi-line string in which `$`-prefixed tokens appear as chips between editable text
 * fields, and reports every change to a TextListener. The string in `text` is the model. rebuild()
 * throws away all rows and builds one HBox per line, using parseSegments to split each line into
 * text and tag segments. Edit handlers write back by joining the row contents with joinRowTexts,
 * pass getValue() to the listener, and often call rebuild() again. Caret travel between fields and
 * lines uses focusedField, caretOffset and two press counters, so that arrow, Backspace and Delete
 * keys cross a field edge only after the caret has rested there. A Tab key press is stored as four
 * non-breaking spaces, which getValue() turns back into a tab.
 */
package app.core.ui;

import app.core.model4.FieldKind;
import app.core.model4.FieldType;
import app.core.model4.FormField;
import app.core.updater.ContextMenuBuilder;
import app.core.variables.DynamicVariable;
import app.core.variables.StateRegistry;
import app.frames.Messages;
import app.util.Colors;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.NodeUtils;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Its children are placed side by side: the rows column first, then the add, clear and copy
 * buttons. Only the rows column's content is replaced by rebuild(); the buttons are added once in
 * the constructor and kept.
 */
public class TagTextEditor extends HBox {

    /**
     * Column of row HBoxes, one per line of text. rebuild() clears and refills it. textOfRow and
     * focusPosition number its children from 1, and the captured currentLine values in the key
     * handlers match that numbering.
     */
    private  VBox lines = new VBox();

    private  Button addButton = new Button("+");
    private  Button clearButton = new Button("clear");

    private  Button copyButton = new Button("");

    /**
     * The editor's whole value. Lines are joined by System.lineSeparator(), and tabs from the Tab
     * key are held as four non-breaking spaces. It is package-private and is reassigned by nearly
     * every handler below.
     */
    String text = "";

    private String borderColor = "", backgroundColor = "", darkColor = "";

    /**
     * Counters of how often the caret has been seen at the end (right) or start (left) of a field.
     * The caret listener raises a counter while the caret sits at that edge and resets it to 0
     * when the caret moves away. Once a counter is above 1, the next arrow, Delete or Backspace
     * press crosses into the neighbouring field or row instead of staying put.
     */
    private int rightPressCount = 0, leftPressCount = 0;
    /**
     * The field that last changed focus, gained or lost, because the focus listener records it on
     * both. rebuild() clears it because the old fields are discarded. Paste and value insertion
     * act on it and do their own thing when it is null.
     */
    private TextField focusedField = null;
    /**
     * Caret index inside focusedField. It is refreshed on focus changes, clicks, horizontal arrows
     * and programmatic focusing, but not by the caret listener. globalCaretPosition() and
     * openValuePicker() read it.
     */
    private int caretOffset = 0;
    /**
     * Read only when rebuild() creates text fields, so a change takes effect at the next rebuild.
     */
    private boolean monospace = false;

    /**
     * Receives getValue() after each edit. It may be null, and every notifying call site checks
     * for that first.
     */
    TextListener listener = null;

    /**
     * Creates the fixed children and wires the three buttons and the paste filter. No rows exist
     * until setText() or a button action calls rebuild(). Each tooltip is given a one-millisecond
     * show delay.
     */
    public TagTextEditor(TextListener listener) {

        this.listener = listener;
        getChildren().add(lines);

        addButton.setOnAction((ActionEvent event) -> {
            openValuePicker();
        });

        getChildren().add(addButton);
        Tooltip tt = new Tooltip(Messages.getMessage("TextEditor.tooltip.add_values_and_states"));
        tt.setShowDelay(Duration.millis(1.0));
        tt.setStyle("-fx-font-size: 12px;");
        addButton.setTooltip(tt);

        // Clearing empties the model and rebuilds it. An empty string splits into one empty line,
        // and parseSegments("") yields a single empty text segment, so exactly one row with one
        // blank field remains.
        clearButton.setOnAction((ActionEvent event) -> {
            text = "";
            rebuild();
            if (listener != null) {
                listener.onValue(getValue());
            }
        });

        clearButton.setGraphic(new ImageView(ImageCache.getInstance().getImage("ic_clear_text_16.png")));
        getChildren().add(clearButton);
        tt = new Tooltip(Messages.getMessage("TextEditor.tooltip.clear_text"));

        tt.setShowDelay(Duration.millis(1.0));
        tt.setStyle("-fx-font-size: 12px;");
        clearButton.setTooltip(tt);
        // Copies the raw `text`, so tabs entered with the Tab key go to the clipboard as four
        // non-breaking spaces, not as the tab that getValue() reports.
        copyButton.setOnAction((ActionEvent event) -> {
            Platform.runLater(() -> {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(text);
                clipboard.setContent(content);
            });
        });


        copyButton.setGraphic(new ImageView(ImageCache.getInstance().getImage("ic_copy_16.png")));
        tt = new Tooltip(Messages.getMessage("TextEditor.tooltip.copy_all"));
        tt.setShowDelay(Duration.millis(1.0));
        tt.setStyle("-fx-font-size: 12px;");
        copyButton.setTooltip(tt);
        getChildren().add(copyButton);

        // Registered as a filter on the whole editor, so it runs during capture, before the
        // focused TextField handles the key. With focusedField null the event is left alone and
        // the field does its own paste. Otherwise the event is consumed even when the clipboard
        // holds no string.
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isControlDown() && event.getCode() == KeyCode.V) {
                if (focusedField != null) {
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    if (clipboard.hasString()) {
                        String pastedText = clipboard.getString();
                        System.out.println("Pasted text: " + pastedText);
                        // Example: rows "ab" and "cd", caret 1 in the second row's field,
                        // separator "\n". The first row contributes 2 + 1, then the caretOffset of
                        // 1 is added, giving 4. The pasted text then lands between "c" and "d" of
                        // "ab\ncd".
                        int caret = globalCaretPosition();
                        // The paste edits the model string rather than the field, so pasted line
                        // breaks become separate rows once rebuild() splits the text.
                        text = text.substring(0, caret) + pastedText + text.substring(caret);

                        rebuild();
                        if (listener != null) {
                            listener.onValue(getValue());
                        }
                    }
                    event.consume();
                }

            }
        });


    }


    /**
     * Does not notify the listener. A null argument is replaced by "" inside rebuild().
     */
    public void setText(String text) {
        this.text = text;
        rebuild();
    }

    /**
     * Rebuilds every row from `text`. The line is split, each line is parsed into segments, and
     * each segment gets one node: a TextField for text, or TagChip, DynamicTagField or TagChip2
     * for the tag kinds. Handlers attached to the new nodes capture their row number and segment
     * index. Those captures stay valid only until the next rebuild, which replaces every handler.
     */
    final void rebuild() {
        // Clear the rows
        lines.getChildren().clear();
        focusedField = null;
        if(text == null){
            text = "";
        }
        int globalOffset = 0;
        // parse into lines
        int lineNum = 0;
        String[] linesStr;

        // String.split drops trailing empty strings, so text ending in a separator would lose its
        // last empty line. A space is appended first so the split yields a final piece, which is
        // then blanked. Example: "a\n" becomes "a\n ", splits to ["a", " "], and ends as ["a",
        // ""].
        boolean trailingNewLine = false;
        if (text.endsWith(System.lineSeparator())) {
            trailingNewLine = true;
            text += " ";
        }
        linesStr = text.split(System.lineSeparator());

        if (trailingNewLine) {
            String lastLine = linesStr[linesStr.length - 1];
            if (lastLine.isBlank()) {
                lastLine = "";
            }
            linesStr[linesStr.length - 1] = lastLine;

        }
        // If splitting on a bare \n gives more pieces, as happens when the text holds \n but the
        // platform separator is \r\n, those pieces are used instead. That way, lines entered with
        // \n alone still become separate rows.
        if (text.split("\n").length > linesStr.length) {
            linesStr = text.split("\n");
        }
        // Removes the temporary space again, so `text` matches the value it held before rebuild().
        if (trailingNewLine) {
            text = text.substring(0, text.length() - 1);
        }


        for (String line : linesStr) {
            lineNum++;
            // 1-based row number, copied into an effectively final local so the lambdas below can
            // capture it.
            int currentLine = lineNum;
            // split into segments
            HBox lineComposer = new HBox();
            lineComposer.setPadding(new Insets(0, 0, 0, 0));
            // Clicking empty space in a row puts the caret at the end of the row's last node. Rows
            // built here always end with a text field, because parseSegments closes every list
            // with a text segment.
            lineComposer.setOnMouseClicked((event) -> {
                // if last node is a textField - set focus into it:
                Node lastNode = lineComposer.getChildren().get(lineComposer.getChildren().size() - 1);
                if (lastNode instanceof TextField) {
                    ((TextField) lastNode).requestFocus();
                    ((TextField) lastNode).positionCaret(((TextField) lastNode).getLength());
                }

            });

            // Row height matches the 26px height that applyStyles() gives the buttons.
            StageControls.setNodeHeight(lineComposer, 26);
            ArrayList<FormField> segments = parseSegments(line);
            int segNum = 0;
            for (FormField segment : segments) {
                // Index of both the segment and its node within the row. Each segment kind
                // produced by parseSegments adds exactly one node, and focusNextField and
                // focusPreviousField rely on that match.
                int segmentPosition = segNum;
                globalOffset += segment.getText().length();
                switch (segment.getType()) {
                    case TYPE_TEXT:
                        TextField textField = new TextField();
                        if (monospace) {
                            textField.setFont(new Font("Monospaced", 13.0));
                        } else {

                            textField.setFont(new Font("Roboto Regular", 13.0));
                        }
                        textField.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
                        textField.setPadding(new Insets(3, 0, 0, 0));
                        textField.setText(segment.getText());
                        // The Tab key inserts four non-breaking spaces at the caret instead of
                        // moving focus. Consuming the event stops focus traversal. getValue()
                        // later turns the four characters back into one tab.
                        textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                            if (event.getCode() == KeyCode.TAB) {
                                int caretPosition = textField.getCaretPosition();
                                String textFull = textField.getText();

                                String beforeCursor = textFull.substring(0, caretPosition);
                                String afterCursor = textFull.substring(caretPosition);
                                String newText = beforeCursor + "\u00a0\u00a0\u00a0\u00a0" + afterCursor;

                                textField.setText(newText);
                                textField.positionCaret(caretPosition + 4);
                                text = joinRowTexts();
                                fitWidth(textField, 5);
                                if (listener != null) {
                                    listener.onValue(getValue());
                                }
                                event.consume();
                                return;
                            }

                        });
                        // Fires on both gaining and losing focus, so whichever field changes last
                        // becomes focusedField.
                        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                            focusedField = textField;
                            caretOffset = textField.getCaretPosition();
                        });

                        // Any typed change rebuilds `text` from all rows without calling
                        // rebuild(), so the field and its caret survive. A tab character reaching
                        // the field is swapped for one non-breaking space. That setText re-enters
                        // this listener with the cleaned value, after which the outer call joins
                        // the same rows again, so the listener is notified twice.
                        textField.textProperty().addListener((observable, oldValue, newValue) -> {
                            if (oldValue != null && oldValue.equals(newValue)) {
                                return;
                            }
                            if (newValue.contains("\t")) {
                                textField.setText(newValue.replace("\t", "\u00a0"));
                            }
                            text = joinRowTexts();
                            fitWidth(textField, 5);
                            if (listener != null) {
                                listener.onValue(getValue());
                            }
                            if (newValue.contains("$")) {
                                int i = 0;
                            }
                        });

                        textField.setOnKeyPressed(event -> {
                            // Jumping to the next text field in the row skips any chips between
                            // them. If no later field exists, the caret goes to column 0 of the
                            // next row, and leftPressCount is set to 2 so that one LEFT press
                            // returns at once. With a counter of 0 the press only records
                            // caretOffset.
                            if (event.getCode() == KeyCode.RIGHT) {
                                if (rightPressCount > 1) {
                                    boolean isNextField = focusNextField(lineComposer, segmentPosition);
                                    if (!isNextField) {
                                        // focusPosition does nothing when no such row exists, so
                                        // RIGHT at the end of the last row stays in place.
                                        focusPosition(currentLine + 1, 0);
                                        leftPressCount = 2;
                                    }
                                } else if (rightPressCount > 0) {
                                    rightPressCount++;
                                }
                                caretOffset = textField.getCaretPosition();
                            } else if (event.getCode() == KeyCode.LEFT) {
                                if (leftPressCount > 1) {
                                    boolean isPreviousField = focusPreviousField(lineComposer, segmentPosition);
                                    if (!isPreviousField) {
                                        // Column -1 tells focusPosition to use the end of that
                                        // row's last text field.
                                        focusPosition(currentLine - 1, -1);
                                        rightPressCount = 2;
                                    }
                                } else if (leftPressCount > 0) {
                                    leftPressCount++;
                                }
                                caretOffset = textField.getCaretPosition();
                            } else if (event.getCode() == KeyCode.DOWN) {
                                // The column is the caret's offset within the whole row, counting
                                // text fields and chip values before this field. focusPosition
                                // reuses that column on the adjacent row and falls back to the end
                                // of its last text field when that row is shorter. Example: caret
                                // 3 in a row "hello", next row "hi": 3 exceeds 2, so the caret
                                // goes to the end of "hi".
                                int caretPositionInLine = caretOffsetIn(lineComposer, textField, caretOffset);
                                focusPosition(currentLine + 1, caretPositionInLine);
                            } else if (event.getCode() == KeyCode.UP) {
                                int caretPositionInLine = caretOffsetIn(lineComposer, textField, caretOffset);
                                focusPosition(currentLine - 1, caretPositionInLine);
                            } else if (event.getCode() == KeyCode.ENTER) {
                                // add a line break to text at cursor position.
                                Platform.runLater(() -> {
                                    int caretPosition = textField.getCaretPosition();
                                    if (caretPosition == 0) {
                                        textField.setText("&&tpNewLine&&" + textField.getText());
                                    } else {
                                        String afterText = textField.getText().substring(caretPosition);
                                        // Blank text after the caret is dropped, so trailing
                                        // spaces do not move onto the new row.
                                        if (afterText.isBlank()) {
                                            afterText = "";
                                        }
                                        textField.setText(textField.getText().substring(0, caretPosition) + "&&tpNewLine&&" + afterText);
                                    }
                                    text = joinRowTexts();

                                    // replace the new-line marker with a line separator
                                    text = text.replace("&&tpNewLine&&", System.lineSeparator());
                                    if (listener != null) {
                                        listener.onValue(getValue());
                                    }
                                    rebuild();
                                    focusPosition(currentLine + 1, 0);
                                    leftPressCount = 2;
                                });


                                event.consume();

                            } else if (event.getCode() == KeyCode.BACK_SPACE && textField.getCaretPosition() == 0) {
                                if (leftPressCount > 1) {
                                    // check for text in previous line and this line
                                    String previousLine = textOfRow(currentLine - 1);
                                    if (previousLine != null) {
                                        String currentLineText = textOfRow(currentLine);
                                        if (previousLine.isBlank() || currentLineText.isBlank()) {
                                            // join
                                            textField.setText("&&tpNewLine&&" + textField.getText());
                                            text = joinRowTexts();
                                            // Removing the separator together with the marker
                                            // merges this row into the previous one. The joined
                                            // text holds only one marker, so only that separator
                                            // goes.
                                            text = text.replace(System.lineSeparator() + "&&tpNewLine&&", "");
                                            if (listener != null) {
                                                listener.onValue(getValue());
                                            }
                                            rebuild();
                                            // focus at the end of previous line
                                            Platform.runLater(() -> {
                                                // Example: previous row "ab", current row blank. The
                                                // rows merge and the caret lands at column 2 of the
                                                // previous row, where the old row's text now begins.
                                                focusPosition(currentLine - 1, previousLine.length());
                                            });

                                        } else {
                                            // insert DELETE HERE to the begin
                                            boolean delete = false;
                                            String backspaceToken = "(--DELETE HERE--)";
                                            String oText = textField.getText();
                                            textField.setText(backspaceToken + textField.getText());
                                            text = joinRowTexts();
                                            // A brace-ended tag directly before this field is
                                            // deleted. The cut runs from the last '$' before the
                                            // token up to the token. Example: "a${x}" + token +
                                            // "b" cuts from index 1, leaving "a" + token + "b",
                                            // and "ab" once the token is removed.
                                            if (text.contains("}" + backspaceToken)) {
                                                // search backwards for the start of the tag
                                                int markerPos = text.indexOf(backspaceToken);
                                                if (markerPos != -1) {
                                                    int dollarPos = text.lastIndexOf('$', markerPos);
                                                    if (dollarPos != -1) {
                                                        text = text.substring(0, dollarPos) + text.substring(markerPos);
                                                    }
                                                }
                                            } else if (text.contains(System.lineSeparator() + backspaceToken)) {
                                                // remove break
                                                text = text.replace(System.lineSeparator() + backspaceToken + oText, oText);
                                                delete = true;

                                            }
                                            // Removes the token in every branch, including when
                                            // neither case matched and the text is otherwise
                                            // unchanged.
                                            text = text.replace(backspaceToken, "");
                                            if (listener != null) {
                                                listener.onValue(getValue());
                                            }
                                            rebuild();
                                            if (delete) {
                                                Platform.runLater(() -> {
                                                    // set caret at the end of previous line
                                                    int finalCaret = previousLine.length();
                                                    focusPosition(currentLine - 1, finalCaret);

                                                });

                                            }
                                        }

                                    }

                                } else if (leftPressCount > 0) {
                                    leftPressCount++;
                                } else {
                                    leftPressCount = 2;
                                }


                            } else if (event.getCode() == KeyCode.DELETE && textField.getCaretPosition() == textField.getLength() && isLastField(lineComposer, textField)) {
                                if (rightPressCount > 1) {
                                    // check for text in the next line
                                    String nextLine = textOfRow(currentLine + 1);
                                    if (nextLine != null) {
                                        // Taken before the rows are joined and rebuilt, so it is
                                        // the column at which the two rows meet.
                                        int focusPos = this.caretOffsetIn(lineComposer, textField, caretOffset);
                                        String replaceString = System.lineSeparator() + nextLine;
                                        String replaceWith = nextLine;
                                        text = joinRowTexts();
                                        // Replaces the separator that ends the current line, found
                                        // by adding up the lengths of the rows up to it.
                                        int joinPos = -System.lineSeparator().length();
                                        for (int r = 1; r <= currentLine; r++) {
                                            // Example: rows "ab" and "cd", current row 1,
                                            // separator "\n". joinPos = -1 + 2 + 1 = 2, so "ab" +
                                            // "cd" + text from 2 + 3 gives "abcd".
                                            joinPos += textOfRow(r).length() + System.lineSeparator().length();
                                        }
                                        text = text.substring(0, joinPos) + replaceWith + text.substring(joinPos + replaceString.length());
                                        if (listener != null) {
                                            listener.onValue(getValue());
                                        }
                                        rebuild();
                                        // restore the caret in the current line
                                        Platform.runLater(() -> {
                                            focusPosition(currentLine, focusPos);

                                        });
                                    }


                                } else if (rightPressCount > 0) {
                                    rightPressCount++;
                                } else {
                                    rightPressCount = 2;
                                }


                            }

                        });
                        // Clicking at an edge raises the matching counter. Consuming the click
                        // keeps the row's own click handler from moving the caret to the row's
                        // last field.
                        textField.setOnMouseClicked((event) -> {

                            if (textField.getCaretPosition() == textField.getText().length()) {
                                rightPressCount++;
                            }
                            if (textField.getCaretPosition() == 0) {
                                leftPressCount++;
                            }
                            caretOffset = textField.getCaretPosition();
                            event.consume();
                        });
                        // Counters grow while the caret stays at an edge and drop to 0 once it
                        // leaves. An empty field has caret 0 equal to its length, so both counters
                        // rise together there.
                        textField.caretPositionProperty().addListener((observable, oldValue, newValue) -> {
                            if (textField.getCaretPosition() == textField.getText().length()) {
                                rightPressCount++;
                            } else {
                                rightPressCount = 0;
                            }

                            if (textField.getCaretPosition() == 0) {
                                leftPressCount++;
                            } else {
                                leftPressCount = 0;
                            }


                        });
                        // Sizes the new field to its text right away, since the listeners above
                        // only refit after edits.
                        fitWidth(textField, 5);
                        lineComposer.getChildren().add(textField);
                        break;
                    case TYPE_TAG:
                        // The chip's callback removes the chip node, then joins the remaining
                        // rows, so the tag disappears from `text` before the rebuild.
                        TagChip tag = new TagChip(segment.getText(), 0, (node) -> {
                            Platform.runLater(() -> {
                                lineComposer.getChildren().remove(node);
                                this.text = joinRowTexts();
                                if (listener != null) {
                                    listener.onValue(getValue());
                                }
                                rebuild();
                            });
                        }, darkColor);
                        lineComposer.getChildren().add(tag);
                        break;
                    case TYPE_TAG_WITH_CONTROLS:
                        // The field already shows the edited value, so text is rebuilt from all
                        // rows.
                        DynamicTagField dTag = new DynamicTagField(segment, 0, (segmentFieldString) -> {
                            Platform.runLater(() -> {
                                text = joinRowTexts();
                                if (listener != null) {
                                    listener.onValue(getValue());
                                }
                                rebuild();
                            });
                        }, darkColor);

                        lineComposer.getChildren().add(dTag);
                        break;
                    case TYPE_TAG_WITH_JSON_SELECTOR:
                        // This chip also receives the rows column. Its row text comes from
                        // toTagString() in nodeText rather than from getValueText().
                        TagChip2 tag2 = new TagChip2(segment, 0, (sg) -> {
                            Platform.runLater(() -> {
                                text = joinRowTexts();
                                if (listener != null) {
                                    listener.onValue(getValue());
                                }
                                rebuild();
                            });
                        }, darkColor, borderColor, lines);
                        lineComposer.getChildren().add(tag2);
                        break;

                }
                segNum++;
            }

            // Empty lines still get a row, so the row count matches the line count from the split.
            lines.getChildren().add(lineComposer);
        }

    }

    /**
     * Compares by identity with the row's last child. Rows from rebuild() end with a text field,
     * so only that field passes.
     */
    private boolean isLastField(HBox row, TextField field) {
        if (row.getChildren().get(row.getChildren().size() - 1) == field) {
            return true;
        }
        return false;
    }

    /**
     * Sums text-field lengths and the value text of TagChip and DynamicTagField nodes until it
     * meets a field whose text equals the given field's, ignoring case. The first equal field in
     * the row is therefore the one counted to. It returns 0 when no field matches.
     */
    private int caretOffsetIn(HBox row, TextField field, int offset) {
        int totalOffset = 0;
        if (row instanceof HBox) {
            for (Node node : row.getChildren()) {
                if (node instanceof TextField) {
                    if (((TextField) node).getText().equalsIgnoreCase(field.getText())) {
                        return totalOffset + offset;
                    } else {
                        totalOffset += ((TextField) node).getText().length();
                    }

                } else if (node instanceof TagChip) {
                    totalOffset += ((TagChip) node).getValueText().length();
                } else if (node instanceof DynamicTagField) {
                    totalOffset += ((DynamicTagField) node).getValueText().length();
                }
            }
        }
        return 0;
    }

    /**
     * Rows are numbered from 1. It returns null for 0, negative numbers and numbers past the last
     * row, and callers treat null as "no adjacent row".
     */
    private String textOfRow(int row) {

        if (lines.getChildren().size() < row || row <= 0) {
            return null;
        }
        return nodeText(lines.getChildren().get(row - 1));
    }

    /**
     * Focuses row `line` (1-based) at a column counted across text fields and TagChip or
     * DynamicTagField values. A column on a boundary goes to the earlier field because of the <=
     * test. Example: fields "ab" and "cd" around a chip of value length L. Column 2 gives caret 2
     * in "ab"; column 2+L+1 gives caret 1 in "cd". A column past every field lands at the end of
     * the last field. A missing row changes nothing.
     */
    private void focusPosition(int line, int caretPosition) {
        int lineNum = 0;
        for (Node row : lines.getChildren()) {
            if (row instanceof HBox) {
                lineNum++;
                if (lineNum == line) {
                    // Uses the end of the last text field; rows from rebuild() always have one.
                    if (caretPosition == -1) {

                        TextField textField = lastTextField((HBox) row);
                        textField.requestFocus();
                        textField.positionCaret(textField.getText().length());
                        caretOffset = textField.getCaretPosition();
                        return;
                    }
                    int globalPos = 0;
                    TextField lastTf = null;
                    for (Node node : ((HBox) row).getChildren()) {
                        if (node instanceof TextField) {
                            int length = ((TextField) node).getText().length();
                            if (caretPosition <= globalPos + length) {
                                ((TextField) node).requestFocus();
                                ((TextField) node).positionCaret(caretPosition - globalPos);
                                caretOffset = ((TextField) node).getCaretPosition();
                                return;
                            } else {
                                globalPos += length;
                                lastTf = (TextField) node;
                            }
                        } else if (node instanceof TagChip) {
                            globalPos += ((TagChip) node).getValueText().length();
                        } else if (node instanceof DynamicTagField) {
                            globalPos += ((DynamicTagField) node).getValueText().length();
                        }


                    }
                    if (lastTf != null) {
                        lastTf.requestFocus();
                        lastTf.positionCaret(lastTf.getLength());
                        caretOffset = lastTf.getCaretPosition();
                    }


                }

            }
        }
    }

    /**
     * Returns null for a row with no text field.
     */
    private TextField lastTextField(HBox box) {
        TextField lastTf = null;
        for (Node node : box.getChildren()) {
            if (node instanceof TextField) {
                lastTf = (TextField) node;
            }
        }
        return lastTf;

    }

    /**
     * Offset of the focused field's caret within the whole text. Each row adds the length of the
     * line separator for its line break after its nodes have been counted.
     */
    private int globalCaretPosition() {
        int totalCaret = 0;
        for (Node node : lines.getChildren()) {
            if (node instanceof HBox) {
                for (Node n : ((HBox) node).getChildren()) {
                    if (n instanceof TextField) {
                        if (n == focusedField) {
                            return totalCaret + caretOffset;
                        }
                        totalCaret += ((TextField) n).getText().length();
                    } else if (n instanceof DynamicTagField) {
                        totalCaret += ((DynamicTagField) n).getValueText().length();
                    } else if (n instanceof TagChip) {
                        totalCaret += ((TagChip) n).getValueText().length();
                    }
                }
            }
            // Added after every row, including the last, so it matches the separators joinRowTexts
            // puts between rows only for rows before the focused one.
            totalCaret += System.lineSeparator().length();
        }

        return totalCaret;
    }


    /**
     * `i` marks the first row, so the separator goes only between rows: N rows give N-1 separators
     * and no rows give "". Example: rows "ab" and "" give "ab" + separator, which rebuild()'s
     * trailing-line step turns back into two rows.
     */
    final String joinRowTexts() {
        String text = "";
        int i = 1;
        for (Node node : lines.getChildren()) {
            if (i == 0) {
                text += System.lineSeparator();
            }
            if (i != 0) {
                i = 0;
            }
            text += nodeText(node);
        }
        return text;
    }


    /**
     * Concatenates each node's text by its kind. Nodes of other kinds, and anything that is not an
     * HBox, contribute nothing.
     */
    private String nodeText(Node node) {
        String currentLine = "";

        if (node instanceof HBox) {
            HBox box = (HBox) node;
            for (Node n : box.getChildren()) {
                if (n instanceof TextField) {
                    currentLine += ((TextField) n).getText();

                } else if (n instanceof TagChip) {
                    currentLine += ((TagChip) n).getValueText();
                } else if (n instanceof DynamicTagField) {
                    currentLine += ((DynamicTagField) n).getValueText();
                } else if (n instanceof TagChip2) {
                    currentLine += ((TagChip2) n).toTagString();
                }
            }
        }
        return currentLine;
    }

    /**
     * Walks backwards and picks the nearest text field before segmentPosition. The caret goes to
     * its end, and rightPressCount is raised so a RIGHT press can come straight back. It returns
     * true as soon as a field is found, before the deferred focus has run.
     */
    private boolean focusPreviousField(HBox box, int segmentPosition) {
        for (int i = box.getChildren().size(); i >= 0; i--) {
            if (i < segmentPosition) {
                Node node = box.getChildren().get(i);
                if (node instanceof TextField) {
                    Platform.runLater(() -> {
                        ((TextField) node).requestFocus();
                        ((TextField) node).positionCaret(((TextField) node).getLength());
                        rightPressCount++;

                    });

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Focuses the first TextField after segmentPosition with the caret at 0 and raises
     * leftPressCount, so a later LEFT press can return at once.
     */
    private boolean focusNextField(HBox box, int segmentPosition) {
        int i = 0;
        for (Node node : box.getChildren()) {
            if (i > segmentPosition && node instanceof TextField) {
                Platform.runLater(() -> {
                    ((TextField) node).requestFocus();
                    ((TextField) node).positionCaret(0);
                    leftPressCount++;
                });

                // Returns before the deferred focus runs, so callers learn only that a target
                // exists.
                return true;
            }
            i++;

        }
        return false;
    }


    /**
     * Opens a menu of values and states at the mouse position. A chosen token is appended to the
     * end of `text` when no field has been focused, replaces a blank focused field, or otherwise
     * goes in at caretOffset through a marker that is replaced in the joined string. Then the
     * listener is notified, the rows are rebuilt and caretOffset resets to 0.
     */
    private void openValuePicker() {
        ContextMenuBuilder.buildContextMenu(NodeUtils.getMenuItems(this), (selected) -> {
            Platform.runLater(() -> {
                if (focusedField == null) {
                    text += selected.getToken();

                } else {
                    String fullFocusText = focusedField.getText() != null ? focusedField.getText() : "";
                    if (fullFocusText == null || fullFocusText.isBlank()) {
                        focusedField.setText(selected.getToken());
                        text = joinRowTexts();
                    } else {
                        focusedField.insertText(caretOffset, "(--INSERT HERE--)");
                        text = joinRowTexts().replace("(--INSERT HERE--)", selected.getToken());
                    }
                }
                if (listener != null) {
                    listener.onValue(getValue());
                }
                rebuild();
                caretOffset = 0;
            });


        }, true).show(addButton.getScene().getWindow(), MouseUtils.getMouseX(), MouseUtils.getMouseY());
    }


    /**
     * Splits one line into segments at each '$', adding the text before it as a text segment, or
     * an empty one when '$' comes first. Between adjacent tags this leaves empty text fields where
     * the caret can sit. Example: "${a}${b}" gives text "", tag "${a}", text "", tag "${b}", text
     * "". The remainder after the last tag always becomes a final text segment.
     */
    private ArrayList<FormField> parseSegments(String line) {
        ArrayList<FormField> segments = new ArrayList<FormField>();

        String string = line;
        int dollarPos = -1;
        boolean end = false;
        while ((dollarPos = string.indexOf("$")) > -1) {
            if (dollarPos > 0) {
                segments.add(new FormField(FieldType.TYPE_TEXT, string.substring(0, dollarPos)));
                string = string.substring(dollarPos);
            } else {
                segments.add(new FormField(FieldType.TYPE_TEXT, ""));
            }

            // Each brace-form prefix ends at the first "}" after its '$'. Without a closing brace
            // the tag runs to the end of the line.
            if (string.startsWith("$local{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$local{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("${")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "${", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("$AudioOutVolume{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$AudioOutVolume{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("$AudioOutMute{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$AudioOutMute{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("$AudioInVolume{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$AudioInVolume{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("$AudioInMute{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$AudioInMute{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG, substr));
                string = string.substring(substr.length());
            } else if (string.startsWith("$local2{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$local2{", "}}");
                // findTagEnd stops at the first '}' of "}}", so one more '}' is added unless the
                // tag already reached the end of the line. Example: "$local2{a{b}}x" yields
                // "$local2{a{b}}".
                if (substr.length() < string.length()) {
                    substr += "}";
                }
                segments.add(new FormField(FieldType.TYPE_TAG_WITH_JSON_SELECTOR, substr, FieldKind.TYPE_TEXT_FIELD));
                string = string.substring(substr.length());
            } else if (string.startsWith("$DateTimeCustom{")) {
                // find '{' and '}'
                String substr = findTagEnd(string, "$DateTimeCustom{", "}");
                segments.add(new FormField(FieldType.TYPE_TAG_WITH_CONTROLS, substr, "$DateTimeCustom{", "}", FieldKind.TYPE_TEXT_FIELD));
                string = string.substring(substr.length());

            } else {
                // A bare name ends at the next space or '$', and that character is included in
                // `field`. The name is then looked up trimmed, with its '$'. Example: "$foo bar"
                // gives the field "$foo ". If "$foo" is known, the tag is "$foo", and
                // substring(field.length()-1) keeps " bar" for the next step.
                String field = findTagEnd(string, "$", " ", "$");

                if (field.length() == string.length()) {
                    end = true;
                }

                DynamicVariable var = StateRegistry.getInstance().findState(field.trim());

                if (var != null) {
                    segments.add(new FormField(FieldType.TYPE_TAG, field.trim()));
                    if (end) {
                        string = "";
                        end = false;
                    } else {
                        string = string.substring(field.length()-1);
                    }

                } else {
                    String trimmed = field;
                    // Cuts characters off the end until a lookup succeeds or the name is shorter
                    // than 4 characters. Example: "$cpux y" with only "$cpu" known: "$cpux" fails
                    // and "$cpu" matches, so the tag is "$cpu" and "x y" stays as text.
                    while (var == null) {
                        // cut last letter
                        trimmed = trimmed.substring(0, trimmed.length() - 1);
                        var = StateRegistry.getInstance().findState(trimmed.trim());
                        if (trimmed.length() < 4) {
                            break;
                        }
                    }
                    if (var != null) {
                        segments.add(new FormField(FieldType.TYPE_TAG, trimmed.trim()));
                        if (end) {
                            string = "";
                            end = false;
                        } else {
                            string = string.substring(trimmed.length());
                        }
                    } else {
                        // No state matched, so the '$' is kept as text. The characters after it
                        // are then read as ordinary text on a later pass or in the final segment.
                        segments.add(new FormField(FieldType.TYPE_TEXT, "$"));
                        string = string.substring(1);

                    }

                }


            }
        }
        if (segments.size() > 0) {
            if (segments.get(0).getType() != FieldType.TYPE_TEXT) {
                segments.add(0, new FormField(FieldType.TYPE_TEXT, ""));
            }
        }
        segments.add(new FormField(FieldType.TYPE_TEXT, string));

        return segments;

    }

    /**
     * Searches each end string from index 1, skipping the leading '$', and keeps the earliest hit.
     * The result runs through the first character of that end. When nothing is found, min keeps
     * its large initial value and the whole text is returned.
     */
    private String findTagEnd(String text, String start, String... ends) {
        int min = 9999999;
        for (String end : ends) {
            int f = text.indexOf(end, 1);
            if (f < min && f > 0) {
                min = f;
            }
        }
        if(min>=0 && min<=9999998) {
            return text.substring(0, min + 1);
        }

        return text;

    }

    /**
     * Measures the text with a Text node in the field's font, then adds the left and right padding
     * plus one pixel, with a floor of minSize. Example: text 40px wide with zero padding gives 41.
     * Setting pref, min and max to the same width keeps the row from stretching or squeezing the
     * field.
     */
    public void fitWidth(TextField field, int minSize) {
        // measure string width for textField:

        Text text = new Text(field.getText());
        text.setFont(field.getFont());
        double newPref = text.getLayoutBounds().getWidth();
        newPref = Math.max(newPref + field.getPadding().getLeft() + field.getPadding().getRight() + 1.0, minSize);
        field.setPrefWidth(newPref);
        field.setMinWidth(newPref);
        field.setMaxWidth(newPref);

        // need to trigger new caret position after the width change
        field.positionCaret(field.getCaretPosition());
    }

    /**
     * The darker shade is passed only to chips created later, so existing chips change colour at
     * the next rebuild(). Color.web rejects a colour string it cannot parse with an
     * IllegalArgumentException.
     */
    public void setColors(String background, String border) {
        this.backgroundColor = background;
        this.borderColor = border;
        darkColor = Colors.toHexRgba(Color.web(background).darker());
        applyStyles();
    }

    /**
     * The three buttons share one style: a 26px square, a left border line in borderColor, and
     * right-rounded corners.
     */
    private void applyStyles() {
        setStyle("-fx-background-color: " + backgroundColor + ";" + "-fx-background-radius: 5px; ");
        setPadding(new Insets(0, 0, 0, 8));
        lines.setPadding(new Insets(3, 8, 3, 0));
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
                "-fx-background-radius: 0 5 5 0;" +
                "-fx-text-fill: #ffffff;");
        clearButton.setStyle("-fx-background-color: " + backgroundColor + ";" +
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
        copyButton.setStyle("-fx-background-color: " + backgroundColor + ";" +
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

    /**
     * Each run of four non-breaking spaces becomes one tab. Example: "a" + four of them + "b"
     * becomes "a\tb". Single non-breaking spaces left by the text listener stay as they are.
     */
    public String getValue() {
        return text.replace("\u00a0\u00a0\u00a0\u00a0", "\t");
    }

    /**
     * Affects only fields built by later rebuilds, and there is no call to switch it back.
     */
    public void setMonospace() {
        monospace = true;
    }


}
