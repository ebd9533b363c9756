package app.frames.httpput;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.http.action.HttpPutAction;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

/**
 * Handles the add/save button. It copies every field into an action and then hides the popup.
 */
class PutSaveHandler implements EventHandler<ActionEvent> {
    final HttpPutActionStage owner;

    private final Stage stage;

    PutSaveHandler(HttpPutActionStage thePopup, Stage stage) {
        owner = thePopup;
        this.stage = stage;
    }

    public void save(ActionEvent event) {
    	String url = owner.urlField.getText();
    	String authorization = owner.authorizationField.getText();
    	String contentType = owner.contentTypeField.getText();
    	String data = owner.dataField.getText();
    	String optionalKey1 = owner.optionalKey1.getText();
    	String optionalKey2 = owner.optionalKey2.getText();
    	String optionalKey3 = owner.optionalKey3.getText();
    	String optionalValue1 = owner.optionalValue1.getText();
    	String optionalValue2 = owner.optionalValue2.getText();
    	String optionalValue3 = owner.optionalValue3.getText();
    	
    	
    	// Existing action: update it in place, call clearNodes, then have the parent editor update
    	// its view.
    	if (owner.loaded) {
    		((HttpPutAction) owner.action).setUrl(url);
    		((HttpPutAction) owner.action).setData(data);
    		((HttpPutAction) owner.action).setContentType(contentType);
    		((HttpPutAction) owner.action).setAuthHeader(authorization);
    		((HttpPutAction) owner.action).setCustomHeaderDesc1(optionalKey1);
    		((HttpPutAction) owner.action).setCustomHeaderDesc2(optionalKey2);
    		((HttpPutAction) owner.action).setCustomHeaderDesc3(optionalKey3);
    		((HttpPutAction) owner.action).setCustomHeaderValue1(optionalValue1);
    		((HttpPutAction) owner.action).setCustomHeaderValue2(optionalValue2);
    		((HttpPutAction) owner.action).setCustomHeaderValue3(optionalValue3);
    		((HttpPutAction) owner.action).clearNodes();
    		// A parent that is neither a ButtonEditorFrame nor a FlowEditorStage gets no callback.
    		if (stage instanceof ButtonEditorFrame) {
    			((ButtonEditorFrame) stage).undo();
    		} else if (stage instanceof FlowEditorStage) {
    			((FlowEditorStage) stage).refresh();
    		}
    	} else {
    		// New action: insertIndex is passed only to ButtonEditorFrame. It is -1 when the
    		// payload gave no position.
    		HttpPutAction newAction = new HttpPutAction();          		
    		newAction.setUrl(url);
    		newAction.setData(data);
    		newAction.setContentType(contentType);
    		newAction.setAuthHeader(authorization);
    		newAction.setCustomHeaderDesc1(optionalKey1);
    		newAction.setCustomHeaderDesc2(optionalKey2);
    		newAction.setCustomHeaderDesc3(optionalKey3);
    		newAction.setCustomHeaderValue1(optionalValue1);
    		newAction.setCustomHeaderValue2(optionalValue2);
    		newAction.setCustomHeaderValue3(optionalValue3);        		    		
                		
    		if (stage instanceof ButtonEditorFrame) {
    			((ButtonEditorFrame) stage).handleAction(newAction, owner.insertIndex);
    		} else if (stage instanceof FlowEditorStage) {
    			((FlowEditorStage) stage).addAction(newAction);
    		}
    	}
    	
    	// Hides the window whether an action was edited, added or neither.
    	owner.self.hide();		
    }

    @Override
    public void handle(ActionEvent event) {
        save(event);
    }
}
