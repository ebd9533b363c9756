/*
 * Draws an outline of a chosen colour and width around the opaque shapes in an image, writing into
 * the image in place. apply inspects each pixel that is not fully opaque and asks
 * nearestOpaqueDistance for the squared distance to the closest pixel above 0.4995 opacity. It
 * then blends, paints, fades or leaves the pixel by that distance. createPanel exposes the colour
 * and width and notifies the listener whenever either changes.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.Colors;
import app.util.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class StrokeAdjustment extends ImageAdjustment{

    public StrokeAdjustment(AdjustmentListener listener){

        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_STROKE";
        // "kC" is a packed ARGB int and "kP" is the stroke width in pixels.
        setValue("kC",1);
        setValue("kP",2);

    }

    @Override
    public void apply(WritableImage image, javafx.scene.image.Image output) {

        // Every read goes through template and every write through image's writer.
        Image template = ImageUtils.copyImage(image);
        int colourInt = (int)getValue("kC");
        // The second argument makes the colour keep the alpha byte of "kC".
        java.awt.Color awtColour = new java.awt.Color(colourInt,true);
        Color strokeColour = Colors.toFxColor(awtColour);
        int strokeWidth = (int)getValue("kP");

        // The loops cover output's dimensions, and each pixel read and written must lie inside
        // both images.
        int width = (int)output.getWidth();
        int height = (int)output.getHeight();

        for(int x = 0; x < width; x++){

            for(int y = 0; y < height; y++){

                Color pixelCol = template.getPixelReader().getColor(x,y);
                double currentOpacity = pixelCol.getOpacity();

                // Pixels that are already fully opaque are copied unchanged.
                if(currentOpacity < 1){

                    double nearestOpaquePixelSquare = nearestOpaqueDistance(template, x,y,strokeWidth);

                    // A negative result means nothing opaque enough lies within reach, so the
                    // pixel keeps its colour.
                    if(nearestOpaquePixelSquare < 0){

                        image.getPixelWriter().setColor(x,y,template.getPixelReader().getColor(x,y));

                    }else if(nearestOpaquePixelSquare < strokeWidth * strokeWidth){

                        Color targetCol = Colors.blend(pixelCol,strokeColour,currentOpacity);
                        image.getPixelWriter().setColor(x,y,Color.rgb((int)(255 * targetCol.getRed()),(int)(255 * targetCol.getGreen()),(int)(255 * targetCol.getBlue()),1));

                    }else{

                        // Pixels up to one unit beyond the width fade out. With width 2 and the
                        // nearest opaque pixel at offset (2, 1), the squared distance is 5, the
                        // distance about 2.236, and the alpha 1 − 0.236 ≈ 0.764.
                        double distance = Math.sqrt(nearestOpaquePixelSquare);
                        if(distance < strokeWidth + 1){

                            image.getPixelWriter().setColor(x,y,Color.rgb((int)(255 * strokeColour.getRed()),(int)(255 * strokeColour.getGreen()),(int)(255 * strokeColour.getBlue()),(1 - (distance - strokeWidth))));

                        }else{

                            image.getPixelWriter().setColor(x,y,template.getPixelReader().getColor(x,y));

                        }

                    }

                }else{

                    image.getPixelWriter().setColor(x,y,template.getPixelReader().getColor(x,y));

                }

            }

        }

    }

    /**
     * Returns the squared distance from (x, y) to the nearest mostly opaque pixel
     * within a square around it, or a negative value if there is none.
     */
    private double nearestOpaqueDistance(Image img, int x, int y, int dist){

        // Starts negative and far from zero. Math.abs makes the first hit always replace it, and
        // it stays negative when nothing is found.
        double closest = -1E06;
        // The side spans the width on each side of the pixel, so it is odd and the pixel sits at
        // the centre, then widened by 2 for the fade band: width 2 gives 5 + 2 = 7 and an offset of 3.
        int distMapSize = 2 * dist + 1;

        distMapSize += 2;
        int centreOffset = (distMapSize - 1) / 2;

        Color pixelCol;
        double distance;

        for(int trans_x = 0; trans_x < distMapSize; trans_x++){

            for(int trans_y = 0; trans_y < distMapSize; trans_y++){

                int sourceXCoord = x - centreOffset + trans_x;
                if(sourceXCoord < 0 || sourceXCoord >= img.getWidth()){

                    continue;

                }

                int sourceYCoord = y - centreOffset + trans_y;
                if(sourceYCoord < 0 || sourceYCoord >= img.getHeight()){

                    continue;

                }

                pixelCol = img.getPixelReader().getColor(sourceXCoord,sourceYCoord);
                if(pixelCol.getOpacity() > 0.4995){

                    // The squared Euclidean distance is compared as is, with no square root.
                    // Window corners can exceed the fade band: with width 2, offset (3, 3) gives
                    // 18, which apply then leaves untouched.
                    distance = (Math.abs(y - sourceYCoord)*Math.abs(y - sourceYCoord)) + (Math.abs(x - sourceXCoord)*Math.abs(x - sourceXCoord));
                    if(Math.abs(closest) > distance){

                        closest = distance;

                    }

                }

            }

        }

        return closest;

    }

    @Override
    public VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(1);
        panel.addLabel(1,Messages.getMessage("ImageAdjustmentStroke.prefix"),true);
        // Both controls write their value back and notify the listener, if present, so the owner
        // can reapply the adjustment.
        panel.addColorPicker(2,(Integer)getValue("kC"),i -> {

            setValue("kC",i);
            if(listener != null){
                listener.onAdjustmentChanged();
            }

        });

        // The slider limits the stroke width to 1–30.
        panel.addSlider(2,(int)getValue("kP"),1,30,1,i -> {

            setValue("kP", i);
            if(listener != null){
                listener.onAdjustmentChanged();
            }

        });
        panel.addLabel(3,"px",true);

        return panel;

    }

}
