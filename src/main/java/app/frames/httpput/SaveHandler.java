/*
 * On the add button, reads all three field texts and then acts in one of two modes. In edit mode
 * it writes them into the loaded action, calls clearNodes, and then calls undo or refresh
 * depending on the parent's type. Otherwise it creates a new HttpGetAction and passes it to
 * handleAction with the stored index, or to addAction.
 */
package app.frames.httpput;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.http.action.HttpGetAction;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class SaveHandler implements EventHandler<ActionEvent> {
   final AddHttpGetStage owner;

	
      private final Stage stage;


      SaveHandler(AddHttpGetStage owner, Stage stage) {
         this.owner = owner;

         
    this.stage = stage;
}

      public void save(ActionEvent event) {
			
		   String urlText = this.owner.urlField.getText();
		   String authHeaderText = this.owner.authHeaderField.getText();
		   String contentTypeText = this.owner.contentTypeField.getText();

		   // Edit mode relies on loadAction having stored an HttpGetAction. Any other type makes
		   // these casts throw.
		   if (this.owner.editing) {
				((HttpGetAction) this.owner.action).setUrl(urlText);
				((HttpGetAction) this.owner.action).setContentType(contentTypeText);
				((HttpGetAction) this.owner.action).setAuthHeader(authHeaderText);
				((HttpGetAction) this.owner.action).clearNodes();

				// A parent that is neither a ButtonEditorFrame nor a FlowEditorStage gets no
				// callback in either branch.
				if(stage instanceof ButtonEditorFrame){
					((ButtonEditorFrame) stage).undo();
				}else if(stage instanceof FlowEditorStage){
					((FlowEditorStage) stage).refresh();
				}
		   }else{
			   HttpGetAction action = new HttpGetAction();
			 
			   action.setUrl(urlText);
			   action.setContentType(contentTypeText);
				action.setAuthHeader(authHeaderText);

				if(this.stage instanceof ButtonEditorFrame){
					((ButtonEditorFrame) this.stage).handleAction(action, this.owner.actionIndex);
				}else if(this.stage instanceof FlowEditorStage){
						((FlowEditorStage) this.stage).addAction(action);
				}
		   }

		   // Runs in both branches, so the dialog closes even when the parent received nothing.
		   this.owner.self.hide();
		 }

      @Override public void handle(ActionEvent event) {
			save(event);
		}

	}
