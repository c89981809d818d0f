// Stand-in for the swipe-menu list library (not served by any registry), written from its callers.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu that a swiped row shows.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
