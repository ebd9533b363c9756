/*
 * Listens to a task's status message and prints every new value to standard output.
 */
package app.core.updater2;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

 //Status message.
 class MessageListener implements ChangeListener<String>{

	private UpdateWindow owner;

	MessageListener( UpdateWindow w){
		owner = w;
	}
	public void onMessageChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// Only the new value is printed; the observable and old value are ignored.
		System.out.println(newValue);
	}
	@Override
	public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		onMessageChanged(observable, oldValue, newValue);		
	}
 }
