package lex.smoothjazzmusic.biz;

/**
 * The styleable attribute arrays the project's custom views read, taken from the generated R.
 */
final class Styleables {

    private Styleables() {
    }

    /**
     * Attribute arrays by view; each is sorted by attribute id, and its index order is the one
     * the view reads (for AspectRatioImageView: 0 fit flags, 1 height ratio, 2 relative-to id,
     * 3 width ratio).
     */
    static final class Styleable {

        private Styleable() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
