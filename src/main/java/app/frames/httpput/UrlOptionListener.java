/*
 * When a variable is chosen from the URL menu, its token is appended to the end of the stage's
 * urlField text.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class UrlOptionListener implements OptionClickListener {
   final UrlOptionsHandler owner;

   UrlOptionListener(UrlOptionsHandler owner) {
      this.owner = owner;
   }

   @Override public void onClickedOption(DynamicVariable variable) {
      String cur = this.owner.owner.urlField.getText();

      this.owner.owner.urlField.setText(cur + variable.getToken());
	}


	}
