/*
 * Offers chained setters that fill in one ButtonTheme created in the constructor; build hands that
 * theme back. Background visibility, text size and shouldApply cannot be set here and keep the
 * constructor defaults.
 */
package app.settings;

public class ButtonThemeBuilder {

    private ButtonTheme theme;

    public ButtonThemeBuilder(){
        theme = new ButtonTheme();
    }

    public ButtonThemeBuilder withBackgroundColor1(int backgroundColor1){
        theme.setBackgroundColor1(backgroundColor1);
        return this;
    }
    public ButtonThemeBuilder withBackgroundColor2(int backgroundColor2){
        theme.setBackgroundColor2(backgroundColor2);
        return this;
    }
    public ButtonThemeBuilder withBackgroundRoundedCorners(boolean enabled){
        theme.setBackgroundRoundedCorners(enabled);
        return this;
    }
    public ButtonThemeBuilder withTextFontFamily(String fontFamily){
        theme.setTextFontFamily(fontFamily);
        return this;
    }
    public ButtonThemeBuilder withTextColor(int textColor){
        theme.setTextColor(textColor);
        return this;
    }
    public ButtonThemeBuilder withTextAlignment(int alignment){
        theme.setTextAlignment(alignment);
        return this;
    }
    public ButtonThemeBuilder withTextPosition(int position){
        theme.setTextPosition(position);
        return this;
    }

    public ButtonThemeBuilder withTextVerticalOffset(double offset){
        theme.setTextVerticalOffset(offset);
        return this;
    }
    public ButtonThemeBuilder withTextHorizontalOffset(double offset){
        theme.setTextHorizontalOffset(offset);
        return this;
    }
    /**
     * Returns the same instance on each call, so any with call made after build also changes a
     * theme that was already returned.
     */
    public ButtonTheme build(){
        return theme;
    }
}
