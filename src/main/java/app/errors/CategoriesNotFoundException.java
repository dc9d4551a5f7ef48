package app.errors;

/**
 * @brief signals that no categories were found
 */
public class CategoriesNotFoundException extends Exception {
    public String message = "CategoriesNotFound";

    /**
     * Returns only the message field, so the printed form has no class name.
     */
    @Override
    public String toString() {
        return message;
    }
}
