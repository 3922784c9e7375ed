/*
 * Three no-argument callbacks, update, render and reset, returning nothing.
 */
package unnamed;

public interface Updatable {
    void update();
    void render();
    void reset();
}
