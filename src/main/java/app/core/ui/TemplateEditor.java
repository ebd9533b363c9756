/*
 * Edits a template string as a row of inline pieces: plain text runs become borderless,
 * self-sizing text fields, recognised $ tags become chip controls, and a + button inserts a token
 * picked from a menu. setValue stores the string, and rebuild splits it with tokenize,
 * findTagStart and truncateAtDelimiter into alternating text and tag fields, then creates one node
 * per field inside content. On any edit, collectText concatenates the nodes' text in order back
 * into value and passes it to the listener. Focus listeners record the last focused field and its
 * caret, so showPicker can splice a token at that spot. Caret counters let the arrow keys hop
 * between text fields across chips.
 */
package app.core.ui;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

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

/**
 * The outer HBox holds content on the left and the insert button on the right; its look comes from
 * setColors.
 */
public class TemplateEditor extends HBox {

    /**
     * Holds the pieces in template order; collectText, lengthBefore and caretPosition all walk its
     * children left to right, so child order must match string order.
     */
    HBox content = new HBox();
    private Button insertButton;
    /**
     * Current template string; rebuild replaces null with the empty string, and every user edit
     * rewrites it from the nodes.
     */
    String value = "";

    private String borderColor = "";
    private String backgroundColor = "";
    /**
     * A darker shade of the background that is handed to chips only when rebuild creates them, so
     * chips built before setColors keep the empty shade until the next rebuild.
     */
    private String shadeColor = "";
        
    // how often the caret hit the end / start of a field; focus moves on the next arrow key
    private int rightMoves = 0;
    private int leftMoves = 0;
    
    /**
     * Last text field that gained or lost focus, with caretOffset holding its caret at that
     * moment; showPicker uses both to place an inserted token.
     */
    private TextField focusedField = null;
    private int caretOffset = 0;

    ValueListener listener = null;
    /**
     * Character offset in the template where the most recently removed chip began, set by the chip
     * removal handler.
     */
    int selectedIndex = -1;
    
    /**
     * The listener may be null; every notification checks for it first.
     */
    public TemplateEditor(ValueListener listener) {
        
        this.insertButton = new Button("+");
        this.listener = listener;
        
        this.content.setOnMouseEntered(event -> {
            this.content.setCursor(Cursor.TEXT);
        });
        
        this.content.setOnMouseExited(event -> {
            this.content.setCursor(Cursor.DEFAULT);
        });
        
        // Only clicks on the bare area of content are handled here, while clicks on a child field
        // or chip keep their own handling. The backward search makes the last text field win and
        // puts the caret at its end, as if typing were appended.
        this.content.setOnMouseClicked(event -> {
            if (event.getTarget() != this.content) {
                return;
            }
            for (int i = this.content.getChildren().size() - 1; i >= 0; i--) {
                if (this.content.getChildren().get(i) instanceof TextField) {
                    
                    TextField text = (TextField) this.content.getChildren().get(i);
                    text.requestFocus();
                    text.positionCaret(text.getText().length());
                    break;
                }
            }
        });
        
        // Gives the row a clickable width even when every text field sits at its 5 pixel minimum.
        this.content.setMinWidth(50);
        
        this.getChildren().add(this.content);
        
        this.insertButton.setOnAction(event -> {
            showPicker();
        } );
        
        this.getChildren().add(insertButton);
        
        StageControls.setNodeHeight(this, 27);
    }
    
    /**
     * Replaces the whole template and rebuilds every node without notifying the listener, so only
     * user edits produce callbacks.
     */
    public void setValue(String value) {
        this.value = value;
        
        rebuild();
    }
    
    /**
     * Discards all nodes and recreates them from value, so focus, caret and counter state tied to
     * the old fields is lost; focusedField then points at a detached node, which showPicker
     * detects with contains.
     */
    final void rebuild() {
        this.content.getChildren().clear();
        
        if (value == null) {
            value = "";
        }
        
        int totalSkip = 0;
        
        ArrayList<FormField> fields = tokenize();
        
        int minFieldWidth = 5;
        
        int index = 0;
        for (FormField field: fields) {
            
            // Copied into an effectively final local for the key handler. Because tokenize yields
            // only the four handled field types, this equals the node's index in content, which
            // the focus helpers compare against.
            int fieldIndex = index;
            totalSkip+=field.getText().length();
            
            switch (field.getType()) {
                case TYPE_TEXT:
                    TextField text = new TextField();
                    text.setFont(new Font("Roboto", 13));
                    text.setStyle("-fx-text-fill:#ffffff; -fx-background-color:transparent;");
                    text.setPadding(new Insets(3, 0, 0, 0));
                    text.setText(field.getText());

                    // Fires on both gaining and losing focus, so the caret kept is the one the
                    // field had when the user left it, for example by clicking the + button.
                    text.focusedProperty().addListener((observable, oldValue, newValue) -> {
                        this.focusedField = text;
                        this.caretOffset = text.getCaretPosition();
                    });
                    
                    text.textProperty().addListener((observable, oldValue, newValue) -> {
                        // Rebuilds value from every node, not just this field, and resizes this
                        // field to its new text before notifying.
                        if (oldValue == null || !oldValue.equals(newValue)) {
                            this.value = collectText();
                            fitFieldWidth(text, minFieldWidth);
                            if (listener != null) listener.onValueChanged(this.value);

                            newValue.contains("$");
                        }
                    });



                    // Focus leaves only when the matching counter is above 1. That takes the caret
                    // reaching the end (counted by the caret and click handlers) plus at least one
                    // more Right press there, and a press while the counter is 0 does nothing.
                    // Left works the same way with leftMoves at position 0.
                    text.setOnKeyPressed(event -> {
                        
                        if (event.getCode() == KeyCode.RIGHT) {
                            if (rightMoves > 1) {
                                focusNextField(fieldIndex);
                                
                            }
                            else if (rightMoves > 0) {
                                rightMoves++;
                            }
                        }
                        else if (event.getCode() == KeyCode.LEFT) {
                            if (leftMoves > 1) {
                                focusPreviousField(fieldIndex);
                                
                            }
                            else if (leftMoves > 0) {
                                leftMoves++;
                            }
                        }
                    });
                    
                    // Counts a click that lands on an edge, which matters when the caret was
                    // already there and the caret listener does not fire.
                    text.setOnMouseClicked(event -> {
                        if (text.getCaretPosition() == text.getText().length()) {
                            rightMoves++;                           
                        }
                        if (text.getCaretPosition() == 0) {
                            leftMoves++;
                        }
                    });
                    
                    // A caret move away from an edge resets that edge's counter to 0. An empty
                    // field is at both edges at once, so both counters rise together.
                    text.caretPositionProperty().addListener((observable, oldValue, newValue) -> {
                        if (text.getCaretPosition() == text.getText().length()) {
                            rightMoves++;                           
                        }
                        else {
                            rightMoves = 0;
                        }
                        if (text.getCaretPosition() == 0) {
                            leftMoves++;
                        }
                        else {
                            leftMoves = 0;
                        }
                    });
                    
                    // Sizes the field to its text before it is shown, with a 5 pixel floor so an
                    // empty field stays clickable.
                    fitFieldWidth(text, 5);
                    
                    this.content.getChildren().add(text);
                    
                    break;
                case TYPE_TAG:
                    // The removal work is queued with Platform.runLater, so it runs after the
                    // chip's own event handling. Rebuilding after the string is recollected merges
                    // the neighbouring text runs, e.g. "ab", chip, "cd" becomes one field "abcd".
                    final TagChip chip = new TagChip(field.getText(), 0, (removedChip) -> {
                        
                        Platform.runLater(() -> {
                            // Taken before the node is removed, because lengthBefore walks the
                            // current children and stops at this chip.
                            selectedIndex = lengthBefore(removedChip, null, null);
                            this.content.getChildren().remove(removedChip);
                            this.value = collectText();
                            if (listener != null) listener.onValueChanged(this.value);

                            rebuild();
                        });
                        
                        
                    }, shadeColor);                    
                    this.content.getChildren().add(chip);
                    break;
                
                case TYPE_TAG_WITH_CONTROLS:
                    // Built from the whole FormField, which tokenize created with the
                    // $DateTimeCustom{ and } delimiters attached.
                    final DynamicTagField dynamicTag = new DynamicTagField(field, 0, (value) -> {
                                                
                    }, shadeColor);
                    this.content.getChildren().add(dynamicTag);                    
                    break;
                case TYPE_TAG_WITH_JSON_SELECTOR:
                    final TagChip2 newTag = new TagChip2(field, 0, (value) -> {
                               
                    }, shadeColor, borderColor, this.content);
                    
                    this.content.getChildren().add(newTag);
                    break;
                default:
                    break;
            }            
            index++;
        }
    }
    
    /**
     * Sums the template-string length of children up to the given chip. Only a non-null argument
     * is matched, so callers pass null for the other two, and with no match the full string length
     * results. Example: for children "ab", "${x}", "cd", "$y", asking for the last chip gives 2 +
     * 4 + 2 = 8.
     */
    private int lengthBefore(TagChip chip, DynamicTagField dynamicChip, TagChip2 chip2) {
        
        int preLength = 0;

        for (Node node: this.content.getChildren()) {
            if (node instanceof TextField) {
                preLength+=((TextField)node).getText().length();
            }
            else if (node instanceof DynamicTagField) {
                if(dynamicChip != null && node.equals(dynamicChip)) {
                    break;
                }
                preLength+=((DynamicTagField)node).getValueText().length();
            }
            else if (node instanceof TagChip2) {
                if(chip2 != null && node.equals(chip2)) {
                    break;
                }
                preLength+=((TagChip2)node).toTagString().length();
            }                      
            else if (node instanceof TagChip) {
                if(chip != null && node.equals(chip)) {
                    break;
                }
                preLength+=((TagChip)node).getValueText().length();
            }               
            
        }
        
        return preLength;
        
    }
    
    /**
     * Turns the nodes back into the template string; it must cover the same node types that
     * rebuild creates, or their text would drop out of value.
     */
    final String collectText() {
        
        String full = "";
        
        for (Node node: this.content.getChildren()) {
            if (node instanceof TextField) {
                full+=((TextField)node).getText();
            }
            else if (node instanceof TagChip) {
                full+=((TagChip)node).getValueText();
            }
            else if (node instanceof DynamicTagField) {
                full+=((DynamicTagField)node).getValueText();
            }            
            else if (node instanceof TagChip2) {
                full+=((TagChip2)node).toTagString();
            }
        }
        
        return full;
    }
    
    /**
     * Scans from the right for the nearest text field left of currentIndex, then focuses it with
     * the caret at its end, queued so this happens after the current key event. Because
     * currentIndex is always below the child count, the i < currentIndex check keeps get from
     * being called at i = size. Raising rightMoves lets a Right press at that end lead back.
     */
    private void focusPreviousField(int currentIndex) {
                
        for (int i = this.content.getChildren().size(); i >= 0; i--){
            
            if (i < currentIndex) {
                Node item = this.content.getChildren().get(i);
                if (item instanceof TextField) {
                    
                    Platform.runLater(() -> {
                        ((TextField)item).requestFocus();
                        ((TextField)item).positionCaret(((TextField)item).getLength());
                        rightMoves++;
                    });
                    
                    break;
                }
            }
        }
        
    }
    
    /**
     * The first text field after currentIndex gets focus with the caret at 0, and leftMoves is
     * raised so a Left press there can return. With alternating text and tags, this is usually two
     * children on.
     */
    private void focusNextField(int currentIndex) {
        
        int index = 0;
        for (Node item: this.content.getChildren()) {
            if (index > currentIndex && item instanceof TextField) {
                
                Platform.runLater(() -> {
                    ((TextField)item).requestFocus();
                    ((TextField)item).positionCaret(0);
                    leftMoves++;

                });
                
                break;
            }
            index++;
        }
    }
    
    /**
     * Opens the token menu at the mouse position. The chosen token is spliced into the full string
     * rather than into one field, and the row is rebuilt so the token becomes a chip.
     */
    private void showPicker() {
        ContextMenuBuilder.buildContextMenu(ThreadUtils.getMenuItems(this), (option) -> {            
            Platform.runLater(() -> {
                String text = collectText();
                // Offset is the length of everything before the last focused field plus the caret
                // inside it. E.g. children "ab", "${x}", "cd" with caret 1 in "cd" give 2 + 4 + 1
                // = 7, between c and d. If that field left content through a rebuild, the token
                // goes at the end.
                int insertAt = this.content.getChildren().contains(focusedField) ? caretPosition() + caretOffset : text.length();
                String first = text.substring(0, insertAt);
                String last = text.substring(insertAt);
                this.value = first + option.getToken()  + last;
                // Reset because the recorded caret belongs to a field that rebuild is about to
                // discard.
                this.caretOffset = 0;

                this.rebuild();
                // Recollected from the new nodes, since tokenize can drop a $ it could not match;
                // this way the listener sees what is actually shown.
                this.value = collectText();                
                if (listener != null) listener.onValueChanged(this.value);
            });
        },true).show(insertButton.getScene().getWindow(), MouseUtils.getMouseX(), MouseUtils.getMouseY());        
    }
   
    /**
     * Length of template text in front of the focused text field, or in front of the last field
     * that had focus, with chips counted by their full tag text. With no such field in content,
     * the whole string length is returned.
     */
    private int caretPosition() {
        
        int caretPosition = 0;
        
        for (Node node: this.content.getChildren()) {
                        
            if (node instanceof TextField) {
                if (((TextField)node).isFocused() || focusedField == ((TextField)node)) {
                    break;
                }
                else {
                    caretPosition+=((TextField)node).getLength();
                }
            }
            else if (node instanceof TagChip) {
                caretPosition+=((TagChip)node).getValueText().length();
            }
            else if (node instanceof DynamicTagField) {
                caretPosition+=((DynamicTagField)node).getValueText().length();
            }            
            else if (node instanceof TagChip2) {
                caretPosition+=((TagChip2)node).toTagString().length();
            }
          
        }
        
        
        return caretPosition;
    }
    
    // index of the earliest tag in the text, -1 if there is none
    private int findTagStart(String text) {
        // Start value for the search; each tag found earlier lowers it, and if none is found it
        // stays above 99999998 and -1 is returned.
        int index = 99999999;
        
        int localIndex = text.indexOf("$local{");
        if (localIndex > -1) {
            
            if (localIndex < index) index = localIndex;
        }
        
        int local2Index = text.indexOf("$local2{");
        if (local2Index > -1) {
            
            if (local2Index < index) index = local2Index;
        }
        
        int gIndex = text.indexOf("${");
        if (gIndex > -1) {
            
            if (gIndex < index) index = gIndex;
        }
        
        int gAoVIndex = text.indexOf("$AudioOutVolume{");
        if (gAoVIndex > -1) {
            
            if (gAoVIndex < index) index = gAoVIndex;
        }        
        int gAoMIndex = text.indexOf("$AudioOutMute{");
        if (gAoMIndex > -1) {
            
            if (gAoMIndex < index) index = gAoMIndex;
        }        
        int gAiVIndex = text.indexOf("$AudioInVolume{");
        if (gAiVIndex > -1) {
            
            if (gAiVIndex < index) index = gAiVIndex;
        }        
        int gAiMIndex = text.indexOf("$AudioInMute{");
        if (gAiMIndex > -1) {
            
            if (gAiMIndex < index) index = gAiMIndex;
        }                
        
        int gDTCIndex = text.indexOf("$DateTimeCustom{");
        if (gDTCIndex > -1) {
            
            if (gDTCIndex < index) index = gDTCIndex;
        }
        
        // A bare $name counts only if it lies before every prefixed tag and resolves in
        // StateRegistry. The name runs from the first $ to the next space, and an unknown name is
        // shortened one character at a time, stopping after a lookup below 4 characters. Example:
        // "$cpux load" tries "$cpux" and then "$cpu", and if "$cpu" is registered, the $ position
        // is returned.
        int gVindex = text.indexOf("$");
        if (gVindex > -1) {
            if (gVindex < index) {
                String end = " ";
     
                // index of the first $
                int start = text.indexOf("$");
    
                // only if $ is found in the text
                if (start != -1) {
    
                    // find the index of end
                    int endIndex = text.indexOf(end, start);
    
                    // if end cannot be found, use the end of the text
                    if (endIndex == -1) {
                        endIndex = text.length();
                    }
    
                    // success get the $value
                    if (endIndex > start) {
                        String var = text.substring(start, endIndex);

                        DynamicVariable state = StateRegistry.getInstance().findState(var.trim());

                        if (state == null) {
                            String candidate = var;

                            while (state == null) {
                                candidate = candidate.substring(0, candidate.length() - 1);
                                state = StateRegistry.getInstance().findState(candidate.trim());

                                if (candidate.length() < 4) break;
                            }   

                            if (state != null) {
                                index = text.indexOf("$");
                            }
                        }
                        else {
                            index = text.indexOf("$");
                        }                
                    }
                }
            }
        }        
        
                   
        if (index > 99999998) return -1;
        else return index;
    }
    
    /**
     * Each loop pass emits the text before the earliest tag, or an empty text run if the tag
     * starts the input, then the tag itself, and cuts both off input. The result alternates text
     * and tag and ends with the leftover text, so every chip has a text field on each side for the
     * caret. With no $ the loop is skipped and the whole string becomes one text field.
     */
    private ArrayList<FormField> tokenize() {
        String input = this.value;        

        // search for the next occurrence of the start delimiter
        int nextStart = 0;
        int searchIndex = 0;
        ArrayList<FormField> resultList = new ArrayList<>();
        // searchIndex is never advanced, so the loop keeps going while input still contains a $.
        while ((nextStart = input.indexOf("$", searchIndex)) > -1){            
            
            int startIndex = findTagStart(input);

            // if starting $ was not found
            if (startIndex == -1) {

                // No recognisable tag is left, so the rest, $ signs included, becomes one text run
                // and input is emptied to end the loop.
                resultList.add(new FormField(FieldType.TYPE_TEXT, input));

                input = "";
                startIndex = 0;
            }
            else {
            
            // add the text before the tag to the result
            
                if (startIndex > 0) {
                    String q = input.substring(0, startIndex);
                                
                    resultList.add(new FormField(FieldType.TYPE_TEXT, q));
                    input = input.substring(startIndex); 
                }
                else {
                    // An empty text run in front of a tag at position 0 keeps the alternation,
                    // giving a caret spot between two adjacent chips.
                    resultList.add(new FormField(FieldType.TYPE_TEXT, ""));
                }
            
            if (input.startsWith("$local{")) {
                // truncateAtDelimiter keeps everything through the first }, e.g. "${cpu} x" gives
                // the tag "${cpu}" and leaves " x" in input.
                String newString = truncateAtDelimiter(input, "$local{", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("${")) {
                String newString = truncateAtDelimiter(input, "${", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("$AudioOutVolume{")) {
                String newString = truncateAtDelimiter(input, "$AudioOutVolume{", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("$AudioOutMute{")) {
                String newString = truncateAtDelimiter(input, "$AudioOutMute{", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("$AudioInVolume{")) {
                String newString = truncateAtDelimiter(input, "$AudioInVolume{", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("$AudioInMute{")) {
                String newString = truncateAtDelimiter(input, "$AudioInMute{", "}");
                resultList.add(new FormField(FieldType.TYPE_TAG, newString));
                
                input = input.substring(newString.length());
            }                        
            else if (input.startsWith("$local2{")) {
                // A $local2 tag ends at }}, but truncateAtDelimiter keeps only the first } of that
                // pair, so the second is appended when more input follows. Example:
                // "$local2{a{b}}x" is cut to "$local2{a{b}", extended to "$local2{a{b}}", and "x"
                // is left.
                String newString = truncateAtDelimiter(input, "$local2{", "}}");
                if (newString.length() < input.length()) newString += "}";
                resultList.add(new FormField(FieldType.TYPE_TAG_WITH_JSON_SELECTOR, newString, FieldKind.TYPE_TEXT_FIELD));
                
                input = input.substring(newString.length());
            }
            else if (input.startsWith("$DateTimeCustom{")) {
                String newString = truncateAtDelimiter(input, "$DateTimeCustom{", "}");
                // Stored with its begin and end delimiters and a text-field kind; rebuild turns
                // this type into a DynamicTagField.
                resultList.add(new FormField(FieldType.TYPE_TAG_WITH_CONTROLS, newString, "$DateTimeCustom{", "}", FieldKind.TYPE_TEXT_FIELD));
                
                input = input.substring(newString.length());
            }
            else {
                
                // cut at the next space or $
                String newValue = truncateAtDelimiter(input, "$", " ", "$");
                // Becomes true when neither a space nor a $ followed, meaning the name runs to the
                // end of input.
                boolean lastTag = false;

                if (newValue.length() == input.length()) {
                    lastTag = true;
                }

                DynamicVariable state = StateRegistry.getInstance().findState(newValue.trim());
                if (state != null) {

                    // next tag
                    resultList.add(new FormField(FieldType.TYPE_TAG, newValue.trim()));

                    if (lastTag) {
                        input = "";
                        lastTag = false;
                    }
                    else {
                        // newValue includes the delimiter it stopped at, so stepping back one
                        // character leaves that space or $ in input; a $ kept this way can start
                        // the next tag.
                        input = input.substring(newValue.length() - 1);
                    }                    

                }
                else {
                    // shorten the name until a known state matches
                    String candidate = newValue;

                    // Same shortening as in findTagStart: one trailing character is dropped per
                    // lookup, stopping after a lookup below 4 characters. On a match the unmatched
                    // tail stays as text, e.g. "$cpux rest" yields the tag "$cpu" and leaves "x
                    // rest".
                    while (state == null) {
                        candidate = candidate.substring(0, candidate.length() - 1);
                        state = StateRegistry.getInstance().findState(candidate.trim());
                        
                        if (candidate.length() < 4) break;
                    }

                    if (state != null) {

                         // next tag
                         resultList.add(new FormField(FieldType.TYPE_TAG, candidate.trim()));
                         
                         if (lastTag) {
                            input = "";
                            lastTag = false;
                         }
                         else {
                            
                            input = input.substring(candidate.length());
                                       
                         }                        
                        
                    }
                    else {
                         // Nothing matched, so only the leading $ is removed and scanning
                         // continues on the rest.
                         input = input.substring(1);
                    }

                } 
            }
            
        }
            
        }
        
        // Ensures the row starts with a text field even if the list begins with a tag.
        if (resultList.size() > 0) {
            if (resultList.get(0).getType() != FieldType.TYPE_TEXT) {
                resultList.add(0, new FormField(FieldType.TYPE_TEXT, ""));
            }
        }
        
        // The leftover after the last tag, possibly empty, becomes the trailing text field; it is
        // the only field when value holds no $.
        resultList.add(new FormField(FieldType.TYPE_TEXT, input));
        
        return resultList;
    }
    
    
    
    /**
     * Returns input through the first character of the earliest end delimiter found at index 1 or
     * later, or the whole input when none is found. Starting at 1 skips the leading $ itself,
     * which matters when $ is an end delimiter. Example: ("$cpu load", "$", " ", "$") finds the
     * space at 4 and returns "$cpu ".
     */
    private String truncateAtDelimiter(String input, String beginDelimiter, String... endDelimiters) {
        int endIndex = 9999999;
        // find the smallest index of end delimiters
        for (String endDelimiter : endDelimiters) {
            int index = input.indexOf(endDelimiter, 1);
            if (index < endIndex && index > 0) {
                endIndex = index;
            }
        }
    
        // return truncated input
        if (endIndex >= 0 && endIndex <= 9999998) {
            return input.substring(0, endIndex + 1);
        } else {
            return input;
        }
    }

    /**
     * Locks the field to its text width so the row reads like continuous text. The string is
     * measured with an unattached Text node in the field's font, and horizontal padding plus 1
     * pixel is added. That result, floored at defaultWidth, becomes pref, min and max width.
     */
    public void fitFieldWidth(TextField textField, int defaultWidth) {
        // Create a temporary text element with the same text
        Text tempText = new Text(textField.getText());
        
        // Set the font to match the TextField's font
        tempText.setFont(textField.getFont());        
        
        // Calculate the width of the text
        double textWidth = tempText.getLayoutBounds().getWidth();
        
        // Add the field's padding
        double padding = textField.getPadding().getLeft() + textField.getPadding().getRight() + 1;
        
        // Set the TextField's pref, min and max width
        textField.setPrefWidth(Math.max(textWidth + padding, defaultWidth));
        textField.setMinWidth(Math.max(textWidth + padding, defaultWidth));
        textField.setMaxWidth(Math.max(textWidth + padding, defaultWidth));

        textField.positionCaret(textField.getCaretPosition());
    }
    
    /**
     * Color.web throws IllegalArgumentException for a background string it cannot parse; the
     * derived shadeColor reaches chips only on the next rebuild.
     */
    public void setColors(String backgroundColor, String borderColor) {
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.shadeColor = Colors.toHexRgba(Color.web(this.backgroundColor).darker());
        
        applyStyles();
    }
    
    /**
     * The button's rounded right corners and left border line make it read as the end segment of
     * the same rounded box.
     */
    private void applyStyles() {
        this.setStyle("-fx-background-color: " + this.backgroundColor + ";-fx-background-radius: 5px; ");
        this.setPadding(new Insets(0, 0, 0, 8));
        this.content.setPadding(new Insets(3, 8, 3, 0));
        this.insertButton.setStyle("-fx-background-color: " + this.backgroundColor + ";"
                + "\t-fx-pref-height: 26px;"
                + "\t-fx-min-height: 26px;"
                + "\t-fx-max-height: 26px;"
                + "\t-fx-pref-width: 26px;"
                + "\t-fx-min-width: 26px;"
                + "-fx-font-size: 16;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-border-width: 0px 0px 0px 1px;"
                + "-fx-border-color: white white white " + this.borderColor + ";"
                + "-fx-border-style: hidden hidden hidden solid;"
                + "-fx-background-radius: 0 5 5 0;"
                + "-fx-text-fill: #ffffff;");
    }    

    /**
     * Returns the string as last stored or collected; it is not recomputed from the nodes here.
     */
    public String getValue() {
        return this.value;
    }
    
}
