/*
 * Supplies the light or dark color palette for a theme and remaps fixed ARGB colors onto it.
 * select picks the palette, and the resolve methods take a color written for the light look and
 * return the one to draw with the chosen palette.
 */
package ru.valvafen.app.data;

public final class AppPalettes {
    private static final AppearancePalette LIGHT = new AppearancePalette(false, 0xff252c38, 0xff5d687d, 0xffe9edf4, 0xffffffff, 0xffedf3ff, 0xffdce2ed);
    private static final AppearancePalette DARK = new AppearancePalette(true, 0xffedf2fa, 0xffa4b0c2, 0xff0e141e, 0xff192331, 0xff213859, 0xff354357);

    private AppPalettes() {
    }

    public static AppearancePalette select(AppTheme theme, boolean systemNight) {
        // && binds tighter than ||, so the result is dark for DARK, or for SYSTEM while the device
        // is in night mode.
        boolean dark = theme == AppTheme.DARK || theme == AppTheme.SYSTEM && systemNight;
        return dark ? DARK : LIGHT;
    }

    public static int resolveSurface(AppearancePalette palette, int source) {
        // Opaque white maps to the palette surface in both modes, not only in dark.
        if (source == 0xffffffff) {
            return palette.surface();
        }
        if (!palette.dark()) {
            return source;
        }
        switch (source) {
            case 0xffe5edff:
            case 0xffe8f0ff:
            case 0xffeaf1ff:
            case 0xffedf3ff:
                return palette.tint();
            case 0xfff5f7fa:
                return palette.paper();
            default:
                return source;
        }
    }

    public static int resolveText(AppearancePalette palette, int source) {
        if (!palette.dark()) {
            return source;
        }
        switch (source) {
            case 0xff005bff:
                return 0xff90b5ff;
            case 0xffc32d34:
                return 0xffff929c;
            default:
                return source;
        }
    }
}
