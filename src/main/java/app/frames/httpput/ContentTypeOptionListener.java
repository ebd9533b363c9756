/*
 * When a variable is chosen from the content-type menu, its token is appended to the end of the
 * stage's contentTypeField text.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class ContentTypeOptionListener implements OptionClickListener {
   final ContentTypeOptionsHandler owner;

   ContentTypeOptionListener(ContentTypeOptionsHandler owner) {
      this.owner = owner;
   }

   @Override public void onClickedOption(DynamicVariable variable) {
      String cur = this.owner.owner.contentTypeField.getText();

      this.owner.owner.contentTypeField.setText(cur + variable.getToken());
	}


	}
