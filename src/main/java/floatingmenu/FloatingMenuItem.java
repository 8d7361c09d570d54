package floatingmenu;

/**
 * The entry of a FloatingMenu that was selected; its id is the one given to addItem.
 */
public class FloatingMenuItem {
    private final int id;

    public FloatingMenuItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
