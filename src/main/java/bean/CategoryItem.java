/*
 * Immutable pair of a display name and an int resource id, both fixed at construction and only
 * read afterwards.
 */
package bean;

public class CategoryItem {

    private final String name;
    private final int iconRes;

    public CategoryItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
