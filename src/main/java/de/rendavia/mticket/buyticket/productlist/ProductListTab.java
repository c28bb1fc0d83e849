/*
 * Two tabs of the product screen, each carrying its fixed pager position.
 */
package de.rendavia.mticket.buyticket.productlist;

public enum ProductListTab {
    PRODUCTS(0),
    FAVORITES(1);
    private final int position;

    ProductListTab(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

}
