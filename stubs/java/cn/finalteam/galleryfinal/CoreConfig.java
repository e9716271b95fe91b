package cn.finalteam.galleryfinal;

import android.content.Context;

/**
 * Stand-in for the GalleryFinal photo picker: the context the pickers start from.
 */
public class CoreConfig {

    final Context context;

    CoreConfig(Context context) {
        this.context = context;
    }

    public static class Builder {

        private final Context context;

        /**
         * The platform's picker shows the photos itself, so the loader and theme are not used.
         */
        public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
            this.context = context.getApplicationContext();
        }

        public Builder setFunctionConfig(FunctionConfig config) {
            return this;
        }

        public CoreConfig build() {
            return new CoreConfig(context);
        }
    }
}
