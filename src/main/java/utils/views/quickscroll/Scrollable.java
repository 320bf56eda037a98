package utils.views.quickscroll;

/**
 * An adapter that QuickScroll can scroll: the indicator shows the letter whose character code is
 * the row's header id.
 */
public interface Scrollable {

    long getHeaderId(int position);
}
