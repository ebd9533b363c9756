/*
 * When a variable is chosen from the authorization-header menu, its token is appended to the end
 * of the stage's authHeaderField text.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class AuthHeaderOptionListener implements OptionClickListener {
   final AuthHeaderOptionsHandler owner;

   AuthHeaderOptionListener(AuthHeaderOptionsHandler owner) {
      this.owner = owner;
   }

   @Override public void onClickedOption(DynamicVariable variable) {
      String cur = this.owner.owner.authHeaderField.getText();

      this.owner.owner.authHeaderField.setText(cur + variable.getToken());
	}


	}
