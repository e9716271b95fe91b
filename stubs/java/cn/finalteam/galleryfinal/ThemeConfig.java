package cn.finalteam.galleryfinal;

/**
 * Stand-in for the GalleryFinal photo picker. The platform's picker draws its own title bar, so
 * the colour is taken and not used.
 */
public class ThemeConfig {

    public static class Builder {

        public Builder setTitleBarBgColor(int color) {
            return this;
        }

        public ThemeConfig build() {
            return new ThemeConfig();
        }
    }
}
