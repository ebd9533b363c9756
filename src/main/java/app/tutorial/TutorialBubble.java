/*
 * Draws one tutorial step as a rounded speech bubble holding a title, a wrapped description, a
 * skip link and a confirm button, with an optional triangular arrow on one edge. The constructor
 * builds the content first. It then adds an arrow only when the step has a non-negative position:
 * the side picks the edge and the anchor picks where along that edge the arrow sits. Both buttons
 * hand control back to the TutorialManager singleton.
 */
package app.tutorial;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

public class TutorialBubble extends BorderPane
{

	private TutorialStep step = null;
	
	/**
	 * Fixed bubble width in px, also given to the top arrow strip so its left and right anchors
	 * line up with the bubble edges.
	 */
	private int width = 432;

	public TutorialBubble(TutorialStep step) 
	{
		this.step = step;
		
		setPrefWidth(width);
		setMaxWidth(width);
		setPrefHeight(150.0);
		setMaxHeight(150.0);
		setCenter(buildContent());
		
		// A step with a negative x or y gets no arrow; side 2 or any value other than 1, 3 and 4
		// also gets none.
		if (step.getPosition().getX() > -1 && step.getPosition().getY() > -1) 
		{
			switch(step.getSide()) {
				case 1:
					buildTopArrow();
					break;
				case 3:
					buildLeftArrow();
					break;
				case 4:
					buildRightArrow();
					break;
			}
		}
		
	}
	
	/**
	 * Triangle with its tip at (16, 12), pointing right, placed in a 150 px strip on the right
	 * edge. Anchor 10 puts it 30 px below the top, 11 centers it and 12 puts it 30 px above the
	 * bottom; any other anchor adds no arrow.
	 */
	private void buildRightArrow() 
	{
		Polygon arrow = new Polygon();
		arrow.setStyle("-fx-fill: #758797;");
		arrow.getPoints().addAll(0.0, 0.0, 0.0, 24.0, 16.0, 12.0);
		
		BorderPane pane = new BorderPane();
		pane.setPrefHeight(150.0);
		pane.setMaxHeight(150.0);
		
		setRight(pane);
		
		switch(step.getAnchor()) 
		{
			case 10:
				pane.setTop(arrow);
				BorderPane.setMargin(arrow, new Insets(30.0, 0, 0, 0));
				break;
			case 11:
				pane.setCenter(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 0, 0));
				break;
			case 12:
				pane.setBottom(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 30, 0));
				break;
		}
	}
	
	/**
	 * Mirror of buildRightArrow: the tip at (0, 12) points left from a strip on the left edge,
	 * with the same anchor rules.
	 */
	private void buildLeftArrow() 
	{
		Polygon arrow = new Polygon();
		arrow.setStyle("-fx-fill: #758797;");
		arrow.getPoints().addAll(16.0, 0.0, 16.0, 24.0, 0.0, 12.0);
		
		BorderPane pane = new BorderPane();
		pane.setPrefHeight(150.0);
		pane.setMaxHeight(150.0);
		
		setLeft(pane);
		
		switch(step.getAnchor()) 
		{
			case 10:
				pane.setTop(arrow);
				BorderPane.setMargin(arrow, new Insets(30.0, 0, 0, 0));
				break;
			case 11:
				pane.setCenter(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 0, 0));
				break;
			case 12:
				pane.setBottom(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 30, 0));
				break;
		}
	}
	
	/**
	 * Tip at (12, 0), pointing up, in a strip across the top. Anchor 10 places it 30 px from the
	 * left, 11 centers it and 12 places it 30 px from the right.
	 */
	private void buildTopArrow() 
	{
		Polygon arrow = new Polygon();
		arrow.setStyle("-fx-fill: #758797;");
		arrow.getPoints().addAll(0.0, 16.0, 24.0, 16.0, 12.0, 0.0);
		
		BorderPane pane = new BorderPane();
		pane.setPrefWidth(width);
		pane.setMaxWidth(width);
		
		setTop(pane);
		
		switch(step.getAnchor()) 
		{
			case 10:
				pane.setLeft(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 0, 30.0));
				break;
			case 11:
				pane.setCenter(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 0, 0, 0));
				break;
			case 12:
				pane.setRight(arrow);
				BorderPane.setMargin(arrow, new Insets(0, 30.0, 0, 0));
				break;
		}
	}	
	
	private BorderPane buildContent() 
	{
		BorderPane pane = new BorderPane();

		// Same fill as the arrows, so the bubble and its arrow read as one shape.
		pane.setStyle(
				"-fx-background-color: #758797; " + 
				"-fx-background-radius: 16px;"
				);
		
		VBox box = new VBox();
		
		pane.setTop(box);
		
		Label title = new Label(step.getTitle());
		title.setStyle(
				"-fx-text-fill: #ffffff; " + 
				"-fx-font-size: 20px; " + 
				"-fx-font-family: 'Roboto'; " +
				"-fx-font-weight: bold;"
			);
		
		title.setPadding(new Insets(10.0, 0.0, 0.0, 20.0));
		
		box.getChildren().add(title);
		
		Label desc = new Label(step.getDescription());
		desc.setStyle(
				"-fx-text-fill: #e8e8e8; " + 
				"-fx-font-size: 14px; " + 
				"-fx-font-family: 'Roboto';"
			);

		desc.setWrapText(true);
		desc.setPadding(new Insets(0.0, 20.0, 0.0, 20.0));
		
		box.getChildren().add(desc);
		
		BorderPane bottom = new BorderPane();
		
		HBox skipBox = new HBox();
		BorderPane.setMargin(skipBox, new Insets(2.0, 0, 0, 20.0));
		
		Label skip = new Label(Messages.getMessage("General.done") + "?");
		skip.setStyle(
			    "-fx-text-fill: #bbbbbb; " + 
			    "-fx-font-size: 12px; " + 
				"-fx-font-family: 'Roboto';"
			);
		skip.setPadding(new Insets(3.0, 0.0, 0.0, 0.0));
		
		Hyperlink link = new Hyperlink(Messages.getMessage("Tutorial.button_skip_tutorial"));
		
		link.setStyle(
		    "-fx-text-fill: #bbbbbb;"
		);
		
		// hide clears every step and hides the overlay, which ends the tutorial.
		link.setOnAction((evt) -> {
			
			TutorialManager.getInstance().hide();
			
		});
		
		skipBox.getChildren().addAll(skip, link);
		
		bottom.setLeft(skipBox);
		
		Button ok = new Button(Messages.getMessage("General.got_it"));
		ok.setStyle(
		    "-fx-background-color: #295571; " + 
		    "-fx-text-fill: #ffffff; " + 
		    "-fx-font-family: 'Roboto'; "
		);
		
		ok.setPadding(new Insets(6.0, 20.0, 6.0, 20.0));
		
		// show(null) reuses the overlay stored on the first call and moves to the next step, or
		// hides everything after the last one.
		ok.setOnAction((evt) -> {
			
			TutorialManager.getInstance().show(null);
			
		});
		
		bottom.setRight(ok);
		
		BorderPane.setMargin(ok, new Insets(0.0, 20.0, 10.0, 0.0));

		pane.setBottom(bottom);
		
		return pane;
	}

	
	
}
